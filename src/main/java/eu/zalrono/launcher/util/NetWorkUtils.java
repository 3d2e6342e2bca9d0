/*
 * Reports the active network's kind as one of three int codes, and the wifi signal as a level from
 * 0 to 4, for choosing the title bar icons.
 */
package eu.zalrono.launcher.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Network state for the title bar icons.
 */
public class NetWorkUtils {

    public static final int STATE_NONE = 0;
    public static final int STATE_WIFI = 1;
    public static final int STATE_ETHERNET = 2;

    /**
     * 0 when not connected, 1 on wifi, 2 on ethernet.
     */
    public static int getCurrentNetWrokState(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        // No active network, or one that is not yet connected, gives STATE_NONE.
        if (info == null || !info.isConnected()) {
            return STATE_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return STATE_WIFI;
        }
        if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return STATE_ETHERNET;
        }
        // Any other connected kind, such as mobile data, also reports STATE_NONE.
        return STATE_NONE;
    }

    /**
     * Wifi signal level 0..4 (img_wifi_0 .. img_wifi_4).
     */
    public static int getWifiStrength(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int rssi = wifiManager.getConnectionInfo().getRssi();
        // Asking for five levels buckets the RSSI into 0 to 4. The value is read even when wifi is
        // not the active network.
        return WifiManager.calculateSignalLevel(rssi, 5);
    }
}
