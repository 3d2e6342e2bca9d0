// Stand-in for the OpenWeatherMap daily forecast API (api.openweathermap.org, AppConfig.URL_OPEN_WEATHER):
// GET /data/2.5/forecast/daily?q=<place>|lat=..&lon=..&units=metric|imperial|standard&cnt=N&appid=KEY,
// answered in its daily shape from the places of data/places.json, in the units asked for.
package stubs.servers;

import org.json.JSONArray;
import org.json.JSONObject;

final class OpenWeatherMap implements Req.Site {
    @Override
    public void serve(Req r) throws Exception {
        if (!r.path.equals("/data/2.5/forecast/daily")) {
            r.json(404, new JSONObject().put("cod", "404").put("message", "Internal error"));
            return;
        }
        String appid = r.query.get("appid");
        if (appid == null || appid.trim().isEmpty()) {
            r.json(401, new JSONObject().put("cod", 401).put("message", "Invalid API key."));
            return;
        }
        JSONObject place;
        String q = r.query.get("q");
        if (r.query.containsKey("lat") || r.query.containsKey("lon")) {
            double lat, lon;
            try {
                lat = Double.parseDouble(r.query.get("lat"));
                lon = Double.parseDouble(r.query.get("lon"));
            } catch (RuntimeException e) {
                r.json(400, new JSONObject().put("cod", "400").put("message", "wrong latitude or longitude"));
                return;
            }
            place = Places.DATA.near(lat, lon);
        } else if (q == null || q.trim().isEmpty()) {
            r.json(400, new JSONObject().put("cod", "400").put("message", "Nothing to geocode"));
            return;
        } else {
            place = Places.DATA.byName(q);
        }
        if (place == null) {
            r.json(404, new JSONObject().put("cod", "404").put("message", "city not found"));
            return;
        }
        String units = r.query.containsKey("units") ? r.query.get("units") : "standard";
        if (!units.equals("metric") && !units.equals("imperial")) units = "standard";
        int cnt = 7;
        try {
            if (r.query.containsKey("cnt")) cnt = Integer.parseInt(r.query.get("cnt"));
        } catch (NumberFormatException ignored) {
        }
        cnt = Math.max(1, Math.min(cnt, Places.days(place)));

        JSONArray list = new JSONArray();
        for (int i = 0; i < cnt; i++) {
            JSONArray d = Places.day(place, i);
            double min = d.getDouble(0), max = d.getDouble(1);
            JSONObject cond = Places.DATA.condition(d.getInt(4));
            // The day, night, eve and morn values are fixed shares of the day's min-max span
            // rather than separate forecasts: min 10 °C and max 20 °C give day 17.5, night 11, eve
            // 16 and morn 12.5 before unit conversion.
            JSONObject temp = new JSONObject()
                    .put("day", t(min + 0.75 * (max - min), units))
                    .put("min", t(min, units))
                    .put("max", t(max, units))
                    .put("night", t(min + 0.1 * (max - min), units))
                    .put("eve", t(min + 0.6 * (max - min), units))
                    .put("morn", t(min + 0.25 * (max - min), units));
            double wind = d.getDouble(3) * (units.equals("imperial") ? 2.23694 : 1);
            // Each entry has only dt, temp, humidity, weather and speed; the real daily forecast
            // also carries fields such as pressure, deg, clouds, sunrise and sunset.
            list.put(new JSONObject()
                    .put("dt", Places.localMidnight(place, i) + 12 * 3600)
                    .put("temp", temp)
                    .put("humidity", d.getInt(2))
                    .put("weather", new JSONArray().put(new JSONObject()
                            .put("id", d.getInt(4))
                            .put("main", cond.getString("main"))
                            .put("description", cond.getString("description"))
                            .put("icon", cond.getString("icon") + "d")))
                    .put("speed", Places.round(wind, 2)));
        }
        JSONObject city = new JSONObject()
                .put("id", place.getLong("id"))
                .put("name", place.getString("name"))
                .put("coord", new JSONObject().put("lon", place.getDouble("lon")).put("lat", place.getDouble("lat")))
                .put("country", place.getString("country"))
                .put("timezone", place.getLong("tz"));
        r.json(200, new JSONObject().put("city", city).put("cod", "200").put("message", 0).put("cnt", cnt).put("list", list));
    }

    private static double t(double celsius, String units) {
        return Places.round(Places.temp(celsius, units), 2);
    }
}
