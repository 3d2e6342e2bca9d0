package eu.zalrono.launcher.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Turns connectivity changes into the broadcast that MainActivity ("NetworkChange") and
 * CustomTitleView ("NetworkChanged") listen for.
 */
public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("### DEBUG NetworkReceiver", "onReceive " + intent.getAction());

        Intent localIntent = new Intent("eu.zalrono.home.ui.activity.MainActivity");
        localIntent.putExtra("NetworkChange", true);
        localIntent.putExtra("NetworkChanged", true);
        context.sendBroadcast(localIntent);
    }
}
