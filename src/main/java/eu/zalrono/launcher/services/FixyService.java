package eu.zalrono.launcher.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

/**
 * Started by MainActivity once after a device boot. Nothing in the launcher names a fix for it to
 * apply, so it only records the start and ends itself.
 */
public class FixyService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("### DEBUG FixyService", "onStartCommand after boot");
        stopSelf(startId);
        return Service.START_NOT_STICKY;
    }
}
