package eu.zalrono.launcher.data;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.List;

/**
 * Finds the device's location once: the newest last known location of the enabled providers, or
 * else the first update from them within LOCATION_TIMEOUT. The result goes to LocationResult.
 */
public class UserLocationUtils {

    public static final long LOCATION_TIMEOUT = 20000;

    public enum UserLocationErrorType {
        FIND_LOCATION_NOT_PERMITTED,
        LOCATION_SERVICE_IS_NOT_AVAILABLE,
        LOCATION_NOT_FOUND
    }

    public interface LocationResult {
        void gotLocation(Location location, UserLocationErrorType errorType);
    }

    private LocationManager mLocationManager;
    private LocationResult mLocationResult;
    private Handler mTimeoutHandler;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mTimeoutHandler.removeCallbacks(mTimeout);
            mLocationManager.removeUpdates(this);
            mLocationResult.gotLocation(location, null);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            Log.d("### DEBUG UserLocationUtils", "no location within timeout");
            mLocationManager.removeUpdates(mLocationListener);
            mLocationResult.gotLocation(null, UserLocationErrorType.LOCATION_NOT_FOUND);
        }
    };

    @SuppressLint("MissingPermission")
    public void findUserLocation(Context context, LocationResult result) {
        mLocationResult = result;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            result.gotLocation(null, UserLocationErrorType.FIND_LOCATION_NOT_PERMITTED);
            return;
        }

        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);

        if (providers.isEmpty()) {
            result.gotLocation(null, UserLocationErrorType.LOCATION_SERVICE_IS_NOT_AVAILABLE);
            return;
        }

        Location best = null;
        for (String provider : providers) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }

        if (best != null) {
            result.gotLocation(best, null);
            return;
        }

        mTimeoutHandler = new Handler(Looper.getMainLooper());
        for (String provider : providers) {
            mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener, Looper.getMainLooper());
        }
        mTimeoutHandler.postDelayed(mTimeout, LOCATION_TIMEOUT);
    }
}
