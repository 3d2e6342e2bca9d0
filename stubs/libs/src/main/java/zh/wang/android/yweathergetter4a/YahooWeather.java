// Replacement for the yweathergetter4a library (not served by any registry), written from its callers in
// this launcher (services.YahooWeatherService, ConfigActivity). It asks the Yahoo-style weather source at
// https://yweather.example (its stand-in is stubs/servers YWeather) for a place's weather, found by the
// device's last known location (GPS), a place name or coordinates, on a background thread, and answers
// YahooWeatherInfoListener.gotWeatherInfo on the main thread.
//   GET /forecastrss?location=<name> | lat=..&lon=.. | woeid=N, &u=c|f   (404: place not found)
//   GET /places?q=<name> | lat=..&lon=..                                  (WOEID search mode)
package zh.wang.android.yweathergetter4a;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class YahooWeather {
    private static final String TAG = "YahooWeather";
    private static final String BASE_URL = "https://yweather.example";

    public enum UNIT { CELSIUS, FAHRENHEIT }

    /**
     * How a query names its place to the source: GPS and PLACE_NAME send the coordinates or the name as they
     * are; WOEID first looks up the place's WOEID (by name or coordinates) and asks for that place.
     */
    public enum SEARCH_MODE { GPS, PLACE_NAME, WOEID }

    public enum ErrorType { NoLocationFound, PlaceNotFound, ConnectionFailed, ParsingFailed }

    private static YahooWeather sInstance;

    private UNIT mUnit = UNIT.CELSIUS;
    private SEARCH_MODE mSearchMode = SEARCH_MODE.PLACE_NAME;

    public static synchronized YahooWeather getInstance() {
        if (sInstance == null) {
            sInstance = new YahooWeather();
        }
        return sInstance;
    }

    public void setUnit(UNIT unit) {
        mUnit = unit;
    }

    public void setSearchMode(SEARCH_MODE searchMode) {
        mSearchMode = searchMode;
    }

    /** The callers set this, but none reads a condition icon, so no icon is ever downloaded. */
    public void setNeedDownloadIcons(boolean needDownloadIcons) {
    }

    /** By the newest last known location of the device's location providers; NoLocationFound without one. */
    public void queryYahooWeatherByGPS(Context context, YahooWeatherInfoListener listener) {
        Location best = null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            for (String provider : manager.getProviders(true)) {
                try {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                } catch (SecurityException e) {
                    Log.d(TAG, "no permission for " + provider);
                }
            }
        }
        if (best == null) {
            deliver(listener, null, ErrorType.NoLocationFound);
            return;
        }
        queryYahooWeatherByLatLon(context, best.getLatitude(), best.getLongitude(), listener);
    }

    public void queryYahooWeatherByLatLon(Context context, double lat, double lon, YahooWeatherInfoListener listener) {
        query("lat=" + lat + "&lon=" + lon, listener);
    }

    public void queryYahooWeatherByPlaceName(Context context, String placeName, YahooWeatherInfoListener listener) {
        query("location=" + encode(placeName), listener);
    }

    private void query(final String where, final YahooWeatherInfoListener listener) {
        final String unit = mUnit == UNIT.FAHRENHEIT ? "f" : "c";
        final boolean byWoeid = mSearchMode == SEARCH_MODE.WOEID;
        new Thread(new Runnable() {
            @Override
            public void run() {
                WeatherInfo info = null;
                ErrorType error = null;
                try {
                    String place = where;
                    if (byWoeid) {
                        JSONArray places = new JSONObject(new String(get("/places?" + where.replace("location=", "q=")), "UTF-8"))
                                .getJSONArray("places");
                        if (places.length() == 0) {
                            throw new Failure(ErrorType.PlaceNotFound);
                        }
                        place = "woeid=" + places.getJSONObject(0).getLong("woeid");
                    }
                    info = WeatherInfo.parse(new JSONObject(new String(get("/forecastrss?" + place + "&u=" + unit), "UTF-8")));
                } catch (Failure e) {
                    error = e.type;
                } catch (JSONException e) {
                    Log.d(TAG, "parsing failed: " + e.getMessage());
                    error = ErrorType.ParsingFailed;
                } catch (IOException e) {
                    Log.d(TAG, "connection failed: " + e);
                    error = ErrorType.ConnectionFailed;
                }
                deliver(listener, info, error);
            }
        }, TAG).start();
    }

    /** Body of a GET on the source; PlaceNotFound on 404. */
    private static byte[] get(String path) throws IOException, Failure {
        URL url = new URL(BASE_URL + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new Failure(ErrorType.PlaceNotFound);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private static void deliver(final YahooWeatherInfoListener listener, final WeatherInfo info, final ErrorType error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.gotWeatherInfo(info, error);
            }
        });
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Failure extends Exception {
        final ErrorType type;

        Failure(ErrorType type) {
            super(type.toString());
            this.type = type;
        }
    }
}
