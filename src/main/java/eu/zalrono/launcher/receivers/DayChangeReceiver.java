package eu.zalrono.launcher.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Turns date, time and time zone changes into MainActivity's "TimeChange" broadcast, which
 * schedules the midnight refresh again.
 */
public class DayChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("### DEBUG DayChangeReceiver", "onReceive " + intent.getAction());

        Intent localIntent = new Intent("eu.zalrono.home.ui.activity.MainActivity");
        localIntent.putExtra("TimeChange", true);
        context.sendBroadcast(localIntent);
    }
}
