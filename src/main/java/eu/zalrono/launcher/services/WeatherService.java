/*
 * Fetches a weather forecast over HTTP with Volley and caches it in the "weather"
 * SharedPreferences file, with one set of keys per day. onStartCommand first checks the weather
 * preferences. It skips the fetch if that file was written less than 15 minutes ago, picks metric
 * or imperial units, and then either asks UserLocationUtils for the device location (answered
 * through gotLocation) or reads a fixed location preference. Both routes end in getWeatherResults,
 * whose success callback hands a "200" reply to storeWeather. storeWeather maps each condition id
 * to an icon name through the icons.json asset, commits the data and may then send a refresh
 * broadcast.
 */
package eu.zalrono.launcher.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.data.AppConfig;
import eu.zalrono.launcher.data.AppController;
import eu.zalrono.launcher.data.UserLocationUtils;
import eu.zalrono.launcher.util.Tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherService extends Service implements UserLocationUtils.LocationResult {
    /**
     * Handle to the "weather" preferences file, reassigned on each storeWeather call.
     */
    private SharedPreferences SharedPref;
    /**
     * Set to the service itself in onStartCommand; gotLocation, loadJSONFromAsset and storeWeather
     * read it, so they rely on onStartCommand having run first.
     */
    private Context mContext;
    private static double currentLat = 0;
    private static double currentLon = 0;
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;

    /**
     * Appended as the appid query parameter of every request URL.
     */
    private static String APP_ID = "YOUR_OPENWEATHER_APP_ID";

    /**
     * Holds "metric" or "imperial", set in onStartCommand before any request and reused by
     * gotLocation when the location arrives later.
     */
    private String unit;

    /**
     * Example: 20 °C gives 9 × 20 / 5 + 32 = 68 °F.
     */
    private float convertCelciusToFahrenheit(float celsius) {
        return (((9f * celsius) / 5f) + 32f);
    }

    /**
     * Inverse of the method above: 68 °F gives 5 × (68 − 32) / 9 = 20 °C.
     */
    private float convertFahrenheitToCelcius(float f) {
        return (5f * (f - 32f)) / 9f;
    }

    private void getWeatherResults(final String q, String units, boolean useCords, String lat, String lon) {
        // Both URLs are built on every call, so q must be non-null even in coordinate mode because
        // URLEncoder.encode is applied to it; lat and lon are appended unencoded, and in name mode
        // they are null and the coordinate URL is discarded.
        String url_q = AppConfig.URL_OPEN_WEATHER + "?q=" + URLEncoder.encode(q) + "&units=" + units + "&appid=" + APP_ID + "&cnt=10";
        String url_lat_lon = AppConfig.URL_OPEN_WEATHER + "?lat=" + lat + "&lon=" + lon + "&units=" + units + "&appid=" + APP_ID + "&cnt=10";

        // useCords selects the lat/lon query; otherwise the place name in q is what the server
        // receives.
        String url = useCords ? url_lat_lon : url_q;

        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    // The body's own "cod" field is compared as a string; any value other than
                    // "404" or "200" leaves the cache untouched and shows no message.
                    String code = jObj.getString("cod");

                    if (code.equals("404")) {
                        String msg = getResources().getString(R.string.validating_weather_invalid);
                        Tools.showShortToast(getApplicationContext(), msg);
                    }

                    // A "200" body must contain the "list" array and "city" object that
                    // storeWeather reads.
                    if (code.equals("200")) {
                        // forecast response success
                        // store it into shared pref.
                        storeWeather(jObj);
                    }

                } catch (JSONException e) {
                    // A malformed body is logged and reported in a toast; nothing is stored.
                    e.printStackTrace();
                    String msg = "Json error: " + e.getMessage();
                    Tools.showShortToast(getApplicationContext(), msg);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                // Only failures that carry a response with a body are examined; errors without a
                // networkResponse pass silently.
                if (networkResponse != null && networkResponse.data != null) {
                    int statusCode = networkResponse.statusCode;
                    switch (statusCode) {
                        // An HTTP 404 shows the same invalid-location toast as a "404" inside the
                        // body; every other status is ignored.
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            // weather with city name not found.
                            String msg = getResources().getString(R.string.validating_weather_invalid);
                            Tools.showShortToast(getApplicationContext(), msg);
                            break;
                        default:
                            break;
                    }
                }
            }


        }) {

        };

        // The request runs asynchronously on the queue held by AppController under the tag
        // "req_weather"; the listeners above run later, after onStartCommand has returned.
        AppController.getInstance().addToRequestQueue(strReq, "req_weather");
    }

    /**
     * Converts the coordinates with String.valueOf, so 48.2 becomes "48.2", and forces coordinate
     * mode; PLACE_NAME still reaches getWeatherResults as q and must not be null.
     */
    private void searchByCord(String PLACE_NAME, Double lat, Double lon, String units) {
        String latString = String.valueOf(lat);
        String lonString = String.valueOf(lon);

        Log.d("### DEBUG WeatherService searchByCord", latString);
        Log.d("### DEBUG WeatherService searchByCord", lonString);

        getWeatherResults(PLACE_NAME, units, true, latString, lonString);
    }

    /**
     * Name mode passes lat and lon as null because only the q URL is used.
     */
    private void searchByPlaceName(String PLACE_NAME, String units) {
        Log.d("### DEBUG WeatherService searchByPlaceName", PLACE_NAME);
        Log.d("### DEBUG WeatherService searchByPlaceName", units);

        getWeatherResults(PLACE_NAME, units, false, null, null);
    }

    @Override
    public void gotLocation(Location location, UserLocationUtils.UserLocationErrorType errorType) {
        // A null location means the lookup failed, and errorType says why.
        if (location == null) {

            // Missing permission or a disabled location service is only logged; any other failure
            // also shows the no-location toast through mContext.
            if (errorType == UserLocationUtils.UserLocationErrorType.FIND_LOCATION_NOT_PERMITTED || errorType == UserLocationUtils.UserLocationErrorType.LOCATION_SERVICE_IS_NOT_AVAILABLE) {
                Log.d("### DEBUG WeatherService", "gotLocation ERROR: NoLocationPermissionOrFunction");
            } else {
                Log.d("### DEBUG WeatherService", "gotLocation ERROR: NoLocationFound");
                Tools.showShortToast(mContext, mContext.getResources().getString(R.string.no_location));
            }
            Log.d("### DEBUG WeatherService", "gotLocation ERROR");

        } else {
            Log.d("### DEBUG WeatherService", "gotLocation OK");
            // The literal "pref_location" becomes q but is not sent, because coordinate mode uses
            // only lat and lon.
            searchByCord("pref_location", location.getLatitude(), location.getLongitude(), unit);
        }
    }

    /**
     * Reads the whole icons.json asset into a buffer sized by available() and decodes it as UTF-8;
     * returns null if opening or reading throws IOException.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = mContext.getAssets().open("icons.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        mContext = this;


        // With readAgain false, the defaults from R.xml.pref_weather are applied once, and later
        // calls leave existing values untouched.
        PreferenceManager.setDefaultValues(mContext, R.xml.pref_weather, false);


        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(mContext);

        // The refresh runs if either weather preference is on; both default to true when unset.
        if (prefManager.getBoolean("pref_weather", true) == true || prefManager.getBoolean("pref_weather_rows", true) == true) {


            // 15 min.
            long grace_period = 1000 * 60 * 15;

            // stays 0 if the cached weather file doesn't exist, which forces a check
            long last_check_time = 0;

            String filename = "weather";

            // The modification time of the "weather" preferences file, rewritten by storeWeather's
            // commit, serves as the time of the last successful fetch; a failed fetch leaves it
            // unchanged, so the next start tries again.
            File checkFile = new File("/data/data/eu.zalrono.launcher/shared_prefs/" + filename + ".xml");

            if (checkFile.exists()) {
                last_check_time = checkFile.lastModified();
            }

            long currentTime = System.currentTimeMillis();

            // Example: a file written 10 minutes ago gives timediff 600000, below the 900000 ms
            // grace period, so the service returns without a request; with no file, timediff is
            // the whole current time and a fetch always follows.
            long timediff = currentTime - last_check_time;

            Log.d("### DEBUG WeatherService ### timediff ###", String.valueOf(timediff));

            // server call here : timediff >= 15 min.

            if (timediff < grace_period) {
                return Service.START_STICKY;
            }

            Log.d("### DEBUG WeatherService", "### timediff > 15 min, DO CHECK ###");

            // pref_celcius defaults to true, so units are metric unless it is switched off.
            Boolean useCelsius = prefManager.getBoolean("pref_celcius", true);


            if (useCelsius) {
                unit = "metric";
            } else {
                unit = "imperial";
            }

            // Enable auto location for weather
            if (prefManager.getBoolean("pref_location_autodetect", true) == true) {
                // Auto-detect, on by default, hands this service to UserLocationUtils as the
                // callback; the request is made later from gotLocation, not here.
                Log.d("### DEBUG WeatherService onStartCommand: Auto location ON, pref_location value", prefManager.getString("pref_location", ""));
                Context context = getApplicationContext();
                UserLocationUtils locationUtils = new UserLocationUtils();
                locationUtils.findUserLocation(context, this);

            } else {
                // not location services, check if the location preference has a set of lat long persisted.
                String[] location = prefManager.getString("pref_location", "").split(",");
                // location preference does not has lat long set with it, check if it is a place name
                if (!(location.length > 1 && Tools.isValidDouble(location[0]) && Tools.isValidDouble(location[1]))) {
                    // try to search by name
                    final String place_name = prefManager.getString("pref_location", "");
                    // Reached when pref_location is not "lat,lon": for example "48.2,16.3" splits
                    // into two valid doubles and goes to searchByCord below, while a city name or
                    // an empty string is sent as q.
                    searchByPlaceName(place_name, unit);

                } else {
                    // we have lat and long, search by the lat long
                    searchByCord("", Double.parseDouble(location[0]), Double.parseDouble(location[1]), unit);
                }

            }


        }


        // START_STICKY asks the system to recreate the service after it is killed; it is returned
        // on both the skipped and the fetching paths.
        return Service.START_STICKY;
    }



    /**
     * Writes one group of keys per forecast entry, prefixed by its index, such as "0WeatherTemp"
     * and "1WeatherTemp"; all edits are committed together after the loop, so a JSONException on
     * any entry discards the whole batch.
     */
    public void storeWeather(JSONObject jObj) {

        if (jObj != null) {
            SharedPref = getSharedPreferences("weather", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = SharedPref.edit();
            try {
                JSONArray forecasts = jObj.getJSONArray("list");
                JSONObject cityInfo = jObj.getJSONObject("city");

                // Entry i is dated i days after the current device date, regardless of any
                // timestamp in the response.
                for (int i = 0; i < forecasts.length(); i++) {
                    JSONObject jObjForecast = (JSONObject) forecasts.get(i);

                    // temp
                    JSONObject jObjTemp = (JSONObject) jObjForecast.get("temp");
                    // Temperatures keep their fractional part. Wind speed below is truncated by
                    // getInt before becoming a String.
                    float temp_day = (float) jObjTemp.getDouble("day");
                    float temp_high = (float) jObjTemp.getDouble("max");
                    float temp_low = (float) jObjTemp.getDouble("min");
                    edit.putFloat(i + "WeatherTemp", temp_day);
                    edit.putFloat(i + "WeatherTempHigh", temp_high);
                    edit.putFloat(i + "WeatherTempLow", temp_low);

                    // humidity,wind
                    int humidity = jObjForecast.getInt("humidity");
                    int windSpeed = jObjForecast.getInt("speed");
                    edit.putString(i + "WeatherHumidity", String.valueOf(humidity));
                    edit.putString(i + "WeatherWind", String.valueOf(windSpeed));

                    Date dt = new Date();

                    // human readable date
                    if (i == 0) {
                        // todays, dont add any days
                        edit.putString(i + "WeatherDate", dt.toString());

                    } else {
                        // add i days to date for forecast for tomorrow and onwards
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(dt);
                        cal.add(Calendar.DAY_OF_MONTH, i);
                        // Date.toString() has the form "EEE MMM dd HH:mm:ss zzz yyyy", so the
                        // first ten characters keep weekday, month and day; entry 0 keeps the full
                        // string including time and year.
                        String newdate = cal.getTime().toString().substring(0, 10);
                        edit.putString(i + "WeatherDate", newdate);
                    }


                    JSONArray jArrWeather = jObjForecast.getJSONArray("weather");
                    // Only the first condition in each entry's "weather" array is stored.
                    JSONObject jObjCurrentWeather = jArrWeather.getJSONObject(0);
                    String currentCondition = jObjCurrentWeather.getString("main");
                    /** store icon here */
                    int weather_id = jObjCurrentWeather.getInt("id");

                    // icons.json is read and parsed again for every entry; an id missing from it
                    // makes getJSONObject throw, which skips the commit.
                    JSONObject jObjMainIcon = new JSONObject(loadJSONFromAsset());
                    JSONObject jObjIcon = jObjMainIcon.getJSONObject(String.valueOf(weather_id));
                    String iconName = jObjIcon.getString("icon");

                    edit.putString(i + "WeatherState", currentCondition);
                    edit.putString(i + "WeatherIconCode", iconName);
                    // WeatherState and WeatherTitle both receive the same condition text.
                    edit.putString(i + "WeatherTitle", currentCondition);
                    // The city name from the response is repeated under every index.
                    edit.putString(i + "WeatherCity", (String) cityInfo.get("name"));
                }

                edit.commit();

            } catch (JSONException e) {
                e.printStackTrace();
            }


            // Runs even after a JSONException, so a broadcast can follow an unchanged cache; here
            // pref_weather_rows defaults to false when unset.
            SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(mContext);
            if (prefManager.getBoolean("pref_weather_rows", false) == true) {
                Log.d("### DEBUG WeatherService", "storeWeather sent RefreshBroadcast");
                Tools.incrementBroadcastCount(mContext);
                Tools.createRefreshBroadcast(mContext);
            }

        }
    }


}
