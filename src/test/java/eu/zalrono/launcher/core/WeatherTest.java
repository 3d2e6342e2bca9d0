/*
 * Robolectric tests follow WeatherService from its location preferences to the "weather"
 * preferences, which use keys prefixed by day index 0 to 9, and on to MainActivity's widget and
 * weather row. start commits the location, unit and row preferences and runs one start command.
 * locations turns on GPS in the shadow LocationManager. runStartedWeatherServices plays the
 * system's part for services the activity asked for, then moves the clock past
 * UserLocationUtils.LOCATION_TIMEOUT so pending location timeouts fire. The tests cover a place
 * name, coordinates with imperial units, an unknown place, the location permission, no location at
 * all, and an unmapped condition.
 */
package eu.zalrono.launcher.core;

import static eu.zalrono.launcher.core.Core.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.data.UserLocationUtils;
import eu.zalrono.launcher.services.WeatherService;
import eu.zalrono.launcher.ui.activity.MainActivity;

/** Forecast service, title widget, weather row, and their branches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class WeatherTest {

    private static SharedPreferences weather() { return app().getSharedPreferences("weather", Context.MODE_PRIVATE); }

    private static WeatherService start(String location, boolean celsius) {
        // A null location is stored as null and turns autodetection on; any other value, even "",
        // turns it off.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_location", location)
                .putBoolean("pref_location_autodetect", location == null).putBoolean("pref_celcius", celsius)
                .putBoolean("pref_weather_rows", true).commit();
        WeatherService s = Robolectric.buildService(WeatherService.class).create().get();
        // Runs one start with a null intent and start id 1.
        s.onStartCommand(null, 0, 1);
        return s;
    }

    private static LocationManager locations() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    @Test
    public void placeNameForecastReachesWidgetAndRow() throws Exception {
        start("Berlin", true);
        // Waits for the day-9 icon key, the last of the ten days, before reading day 0.
        await(() -> weather().contains("9WeatherIconCode"));
        assertEquals("Berlin", weather().getString("0WeatherCity", ""));
        assertEquals(2.75f, weather().getFloat("0WeatherTemp", 99), 0);   // min -1, max 4
        assertEquals("wi_cloudy", weather().getString("0WeatherIconCode", ""));

        MainActivity a = home();
        assertEquals("2.75 \u2103", ((TextView) a.findViewById(R.id.weather_temp)).getText().toString());
        assertEquals("Berlin", ((TextView) a.findViewById(R.id.weather_location)).getText().toString());
        // One item per stored day, 0 to 9.
        assertEquals(10, rows(a).get(a.getString(R.string.pref_rows_weather)).size());
    }

    @Test
    public void coordinatesAndImperial() throws Exception {
        // Coordinates are given as "latitude,longitude", with Celsius off.
        start("51.5074,-0.1278", false);
        await(() -> weather().contains("0WeatherCity"));
        assertEquals("London", weather().getString("0WeatherCity", ""));
        // 8 °C becomes 8 × 9/5 + 32 = 46.4 °F.
        assertEquals(46.4f, weather().getFloat("0WeatherTemp", 0), 0);   // 8 C
    }

    @Test
    public void unknownPlaceToasts() throws Exception {
        start("Atlantis", true);
        String msg = app().getString(R.string.validating_weather_invalid);
        await(() -> msg.equals(ShadowToast.getTextOfLatestToast()));
        // An unknown place shows the toast and stores nothing.
        assertTrue(weather().getAll().isEmpty());
    }

    private static String widget(MainActivity a) {
        // Joins the widget's temperature and location texts with a space, so the whole widget can
        // be compared at once.
        return ((TextView) a.findViewById(R.id.weather_temp)).getText() + " " + ((TextView) a.findViewById(R.id.weather_location)).getText();
    }

    /** The services that the activity asked for, as the system starts them. */
    private static void runStartedWeatherServices() {
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(WeatherService.class.getName())) {
                // Each WeatherService start is run with its own intent; starts of other services
                // are consumed and ignored.
                Robolectric.buildService(WeatherService.class, i).create().startCommand(0, 1);
            }
        }
        // One millisecond past the timeout makes any pending location timeout fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UserLocationUtils.LOCATION_TIMEOUT + 1));
    }

    @Test
    public void homeAsksForLocationAndFetchesForTheDetectedPlaceOnceGranted() throws Exception {
        Location seoul = new Location(LocationManager.GPS_PROVIDER);
        seoul.setLatitude(37.56);
        seoul.setLongitude(126.97);
        seoul.setTime(System.currentTimeMillis());
        // A fresh GPS fix is set, so detection has a location once permission is granted.
        shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, seoul);
        MainActivity a = home();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // The activity asks for fine location with request code 5.
        assertEquals(5, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        String shown = widget(a);

        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Every permission is answered as denied.
        a.onRequestPermissionsResult(5, asked.requestedPermissions, denied);
        runStartedWeatherServices();
        // Pausing and resuming checks that a resume after a denial does not fetch or toast.
        a.onPause();
        a.onResume();
        runStartedWeatherServices();
        assertTrue(weather().getAll().isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(shown, widget(a));

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // An all-zero array means PERMISSION_GRANTED for each permission, matching the grant just
        // made.
        a.onRequestPermissionsResult(5, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        runStartedWeatherServices();
        await(() -> weather().contains("0WeatherCity"));
        // The stored city comes from the detected coordinates.
        assertEquals("Seoul", weather().getString("0WeatherCity", ""));
    }

    @Test
    public void noLocationToasts() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations();
        start(null, true);
        // No last known location is set, so autodetection times out and shows the no_location
        // toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UserLocationUtils.LOCATION_TIMEOUT + 1));
        assertEquals(app().getString(R.string.no_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void conditionMissingFromIconsStoresNothing() throws Exception {
        // An empty location with autodetection off; the service is used only to call storeWeather
        // directly.
        WeatherService s = start("", true);
        // Condition id 999 has no icon mapping, and the result of storeWeather shows that nothing
        // is stored for the day, not even the city.
        s.storeWeather(new JSONObject("{\"cod\":\"200\",\"city\":{\"name\":\"X\"},\"list\":[{\"temp\":{\"day\":1,\"min\":0,\"max\":2},"
                + "\"humidity\":5,\"speed\":1,\"weather\":[{\"id\":999,\"main\":\"Odd\"}]}]}"));
        assertFalse(weather().contains("0WeatherCity"));
    }
}
