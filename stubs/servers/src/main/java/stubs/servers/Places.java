// Stand-in weather data shared by the forecast stand-in (api.openweathermap.org) and the Yahoo-style
// source (yweather.example): places, their days from data/places.json, unit conversion, local dates.
package stubs.servers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Places {
    static final Places DATA = new Places();

    final List<JSONObject> places = new ArrayList<>();
    final JSONObject conditions;

    private Places() {
        JSONObject json = load("data/places.json");
        JSONArray arr = json.optJSONArray("places");
        for (int i = 0; i < arr.length(); i++) places.add(arr.optJSONObject(i));
        conditions = json.optJSONObject("conditions");
    }

    static JSONObject load(String resource) {
        try {
            return new JSONObject(read(resource));
        } catch (JSONException e) {
            throw new IllegalStateException(resource + ": " + e.getMessage(), e);
        }
    }

    static String read(String resource) {
        try (InputStream in = Places.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) throw new IllegalStateException("missing resource " + resource);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "Seoul", "seoul,kr" (name, optionally a comma and the country code); null when unknown. */
    JSONObject byName(String q) throws JSONException {
        if (q == null) return null;
        String[] parts = q.trim().split("\\s*,\\s*");
        for (JSONObject p : places) {
            if (!p.getString("name").equalsIgnoreCase(parts[0])) continue;
            if (parts.length > 1 && !p.getString("country").equalsIgnoreCase(parts[parts.length - 1])) continue;
            return p;
        }
        return null;
    }

    JSONObject byWoeid(long woeid) throws JSONException {
        for (JSONObject p : places) if (p.getLong("woeid") == woeid) return p;
        return null;
    }

    /** The nearest place within 75 km of the coordinates, or null. */
    JSONObject near(double lat, double lon) throws JSONException {
        JSONObject best = null;
        double bestKm = 75;
        for (JSONObject p : places) {
            double km = km(lat, lon, p.getDouble("lat"), p.getDouble("lon"));
            if (km <= bestKm) {
                bestKm = km;
                best = p;
            }
        }
        return best;
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static int days(JSONObject place) throws JSONException {
        return place.getJSONArray("days").length();
    }

    /** Day i of a place: [min C, max C, humidity %, wind m/s, condition id]. */
    static JSONArray day(JSONObject place, int i) throws JSONException {
        return place.getJSONArray("days").getJSONArray(i);
    }

    JSONObject condition(int id) throws JSONException {
        return conditions.getJSONObject(String.valueOf(id));
    }

    /** Celsius to the unit a request asked for: "c"/"metric", "f"/"imperial", "k"/"standard". */
    static double temp(double celsius, String unit) {
        switch (unit) {
            case "f":
            case "imperial":
                return celsius * 9 / 5 + 32;
            case "k":
            case "standard":
                return celsius + 273.15;
            default:
                return celsius;
        }
    }

    static double round(double v, int decimals) {
        double f = Math.pow(10, decimals);
        return Math.round(v * f) / f;
    }

    /** Local time of a place now, in seconds since the epoch shifted by its offset (read as UTC). */
    static long localNow(JSONObject place) throws JSONException {
        return System.currentTimeMillis() / 1000 + place.getLong("tz");
    }

    /** Epoch seconds of 00:00 local time on day i from today (local). */
    static long localMidnight(JSONObject place, int i) throws JSONException {
        long local = localNow(place);
        return (local - Math.floorMod(local, 86400)) + i * 86400L - place.getLong("tz");
    }

    /** Temperature now from today's min and max: lowest at 05:00, highest at 15:00 local time. */
    static double tempNow(JSONObject place) throws JSONException {
        JSONArray d = day(place, 0);
        double hour = Math.floorMod(localNow(place), 86400) / 3600.0;
        double x = Math.floorMod((long) ((hour - 5) * 60), 24 * 60) / 60.0;
        double f = x <= 10 ? (1 - Math.cos(Math.PI * x / 10)) / 2 : (1 + Math.cos(Math.PI * (x - 10) / 14)) / 2;
        return d.getDouble(0) + f * (d.getDouble(1) - d.getDouble(0));
    }

    static boolean isNight(JSONObject place) throws JSONException {
        double hour = Math.floorMod(localNow(place), 86400) / 3600.0;
        return hour < 7 || hour >= 19;
    }

    static String fmt(String pattern, long epochSeconds, long tz) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone(java.time.ZoneOffset.ofTotalSeconds((int) tz)));
        return f.format(new java.util.Date(epochSeconds * 1000));
    }
}
