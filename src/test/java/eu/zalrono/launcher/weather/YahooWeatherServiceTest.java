/*
 * Tests that YahooWeatherService, started with a location preference, writes current conditions
 * and ten days of forecast into the "weather" preferences. It also checks that a weather card then
 * opens the stored page. start() writes the location and unit preferences, starts the service and
 * pumps the main looper through idle() until either the city key appears or error() finds a logged
 * error type. The static end deadline is shared by start() and idle(), so every test must go
 * through start() before reading results.
 */
package eu.zalrono.launcher.weather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import eu.zalrono.launcher.services.YahooWeatherService;
import eu.zalrono.launcher.ui.activity.WebActivity;
import eu.zalrono.launcher.ui.view.WeatherCardView;

/** YahooWeatherService fills the "weather" preferences through the yweathergetter4a replacement. */
@RunWith(RobolectricTestRunner.class)
public class YahooWeatherServiceTest {
    /**
     * Wall-clock deadline in milliseconds, set by start() and checked by idle().
     */
    private static long end;

    private static Context app() { return RuntimeEnvironment.getApplication(); }

    private static SharedPreferences weather() { return app().getSharedPreferences("weather", Context.MODE_PRIVATE); }

    /** Starts the service as the system does and runs the main looper until the library has answered. */
    private static void start(String location, boolean celsius) throws Exception {
        // commit() writes synchronously, so the values are in place before the service is created.
        // A null location turns autodetect on, which sends the service to the device's last known
        // location instead.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_location", location)
                .putBoolean("pref_location_autodetect", location == null).putBoolean("pref_celcius", celsius).commit();
        // Flags 0 and start id 1 are what the system passes on a plain first start.
        Robolectric.buildService(YahooWeatherService.class).create().startCommand(0, 1);
        // Allows 15 seconds for the library to answer; idle() fails the test once this has passed.
        end = System.currentTimeMillis() + 15000;
        while (!weather().contains("0WeatherCity") && error() == null) idle();
    }

    private static void idle() throws InterruptedException {
        assertTrue("no answer", System.currentTimeMillis() < end);
        // Runs whatever has been posted to the main looper. The sleep then gives other threads
        // time to post more before the next check.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    /** The ErrorType that the service logged, if any. */
    private static String error() {
        // Only a message made up entirely of letters, such as "NoLocationFound", counts as an
        // error type; any message containing a space, digit or punctuation is skipped.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("WeatherService")) if (l.msg.matches("[A-Za-z]+")) return l.msg;
        return null;
    }

    @Test
    public void placeNameGivesCurrentAndTenDays() throws Exception {
        start("Tokyo", true);
        assertEquals("Tokyo", weather().getString("0WeatherCity", ""));
        // Index 0 keys hold current conditions and indexes 1 to 10 hold the forecast days, so "1"
        // here is the first forecast day.
        assertEquals(11f, weather().getFloat("1WeatherTempHigh", 0), 0);
        assertEquals(2f, weather().getFloat("1WeatherTempLow", 0), 0);
        assertEquals(32, weather().getInt("1WeatherCode", 0));
        assertEquals("40", weather().getString("0WeatherHumidity", ""));
        // The date must be a two-digit day, a capitalised three-letter month and a four-digit
        // year, separated by single spaces.
        assertTrue(weather().getString("10WeatherDate", "").matches("\\d\\d [A-Z][a-z]{2} \\d{4}"));
        assertTrue(weather().getString("1Link", "").endsWith("/forecast/1118370.html"));
        // Centre on a weather card opens the stored page.
        WeatherCardView card = new WeatherCardView(app(), null, 0);
        card.requestFocus();
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(weather().getString("1Link", ""), page.getStringExtra("URL"));
    }

    @Test
    public void coordinatesInFahrenheit() throws Exception {
        start("40.71,-74.0", false);
        assertEquals("New York", weather().getString("0WeatherCity", ""));
        // With pref_celcius false, 5 °C is stored as 5 × 9 / 5 + 32 = 41.
        assertEquals(41f, weather().getFloat("1WeatherTempHigh", 0), 0);   // 5 C
    }

    @Test
    public void lastKnownLocation() throws Exception {
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.85);
        paris.setLongitude(2.35);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Autodetect reads this GPS fix, so the service should resolve it to the city near those
        // coordinates.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, paris);
        start(null, true);
        assertEquals("Paris", weather().getString("0WeatherCity", ""));
    }

    @Test
    public void noLastKnownLocation() throws Exception {
        start(null, true);
        // No preference location and no last known fix must end in this error, with nothing
        // written to the weather file.
        assertEquals("NoLocationFound", error());
        assertTrue(weather().getAll().isEmpty());
    }
}
