// Stand-in for the Yahoo-style weather source (yweather.example) that the yweathergetter4a replacement in
// stubs/libs queries. Same places as the forecast stand-in (data/places.json). Endpoints:
//   GET /places?q=<name> | ?lat=..&lon=..            -> {"places":[{woeid,name,region,country,lat,lon}]}
//   GET /forecastrss?location=<name> | lat=..&lon=.. | woeid=N, &u=c|f
//       -> {location, current_observation{pubDate,wind,atmosphere,condition}, forecasts[10], title, link}
//       404 {"error":{"code":404,"description":"location not found"}} for an unknown place
//   GET /forecast/<woeid>.html (the "link" page)
package stubs.servers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

final class YWeather implements Req.Site {
    static final String BASE = "https://yweather.example";

    @Override
    public void serve(Req r) throws Exception {
        // Requests are answered without any authorization check, unlike the Yahoo Weather API,
        // which required OAuth-signed requests.
        if (r.path.equals("/places")) {
            JSONArray found = new JSONArray();
            JSONObject p = find(r.query);
            if (p != null) {
                found.put(new JSONObject().put("woeid", p.getLong("woeid")).put("name", p.getString("name"))
                        .put("region", p.getString("region")).put("country", p.getString("country"))
                        .put("lat", p.getDouble("lat")).put("lon", p.getDouble("lon")));
            }
            r.json(200, new JSONObject().put("places", found));
        } else if (r.path.equals("/forecastrss")) {
            if (!r.query.containsKey("location") && !r.query.containsKey("woeid") && !r.query.containsKey("lat")) {
                r.json(400, error(400, "location, woeid or lat and lon required"));
                return;
            }
            JSONObject p = find(r.query);
            if (p == null) {
                r.json(404, error(404, "location not found"));
                return;
            }
            // Any value of u other than f, including none, gives Celsius here, whereas Yahoo's
            // forecastrss used Fahrenheit when u was left out.
            r.json(200, forecast(p, "f".equalsIgnoreCase(r.query.get("u")) ? "f" : "c"));
        } else if (r.after("/forecast/") != null && r.path.endsWith(".html")) {
            String id = r.after("/forecast/").replace(".html", "");
            JSONObject p = id.matches("\\d+") ? Places.DATA.byWoeid(Long.parseLong(id)) : null;
            if (p == null) {
                r.notFound();
                return;
            }
            r.text(200, "text/html", page(p));
        } else {
            r.notFound();
        }
    }

    private static JSONObject find(Map<String, String> q) throws JSONException {
        try {
            if (q.containsKey("woeid")) return Places.DATA.byWoeid(Long.parseLong(q.get("woeid")));
            if (q.containsKey("lat"))
                return Places.DATA.near(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
        } catch (RuntimeException e) {
            return null;
        }
        return Places.DATA.byName(q.containsKey("q") ? q.get("q") : q.get("location"));
    }

    private static JSONObject error(int code, String text) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("description", text));
    }

    private static JSONObject forecast(JSONObject p, String u) throws JSONException {
        long tz = p.getLong("tz");
        long now = System.currentTimeMillis() / 1000;
        JSONArray today = Places.day(p, 0);
        JSONObject cond = Places.DATA.condition(today.getInt(4));
        boolean night = Places.isNight(p);
        int code = night && cond.has("yahooNight") ? cond.getInt("yahooNight") : cond.getInt("yahoo");
        String text = night && cond.has("textNight") ? cond.getString("textNight") : cond.getString("text");
        double wind = today.getDouble(3) * (u.equals("f") ? 2.23694 : 3.6);

        JSONArray forecasts = new JSONArray();
        for (int i = 0; i < 10; i++) {
            JSONArray d = Places.day(p, i);
            JSONObject c = Places.DATA.condition(d.getInt(4));
            long date = Places.localMidnight(p, i);
            forecasts.put(new JSONObject()
                    .put("day", Places.fmt("EEE", date, tz))
                    .put("date", date)
                    .put("low", Math.round(Places.temp(d.getDouble(0), u)))
                    .put("high", Math.round(Places.temp(d.getDouble(1), u)))
                    .put("text", c.getString("text"))
                    .put("code", c.getInt("yahoo")));
        }
        String where = p.getString("name") + ", " + p.getString("country");
        return new JSONObject()
                .put("location", new JSONObject().put("woeid", p.getLong("woeid")).put("city", p.getString("name"))
                        .put("region", p.getString("region")).put("country", p.getString("country"))
                        .put("lat", p.getDouble("lat")).put("long", p.getDouble("lon")).put("timezone_offset", tz))
                .put("current_observation", new JSONObject()
                        .put("pubDate", now)
                        .put("wind", new JSONObject().put("speed", Places.round(wind, 1)))
                        .put("atmosphere", new JSONObject().put("humidity", today.getInt(2)))
                        .put("condition", new JSONObject().put("text", text).put("code", code)
                                .put("temperature", Math.round(Places.temp(Places.tempNow(p), u)))))
                .put("forecasts", forecasts)
                .put("units", new JSONObject().put("temperature", u.toUpperCase()).put("speed", u.equals("f") ? "mph" : "km/h"))
                .put("title", "Conditions for " + where + " at " + Places.fmt("hh:mm a", now, tz))
                .put("link", BASE + "/forecast/" + p.getLong("woeid") + ".html");
    }

    private static String page(JSONObject p) throws JSONException {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(Req.html(p.getString("name"))).append(" forecast</title></head><body><h1>")
                .append(Req.html(p.getString("name") + ", " + p.getString("country"))).append("</h1><table>");
        for (int i = 0; i < 10; i++) {
            JSONArray d = Places.day(p, i);
            b.append("<tr><td>").append(Places.fmt("EEE d MMM", Places.localMidnight(p, i), p.getLong("tz")))
                    .append("</td><td>").append(Req.html(Places.DATA.condition(d.getInt(4)).getString("text")))
                    .append("</td><td>").append(d.getInt(0)).append(" / ").append(d.getInt(1)).append(" &deg;C</td></tr>");
        }
        return b.append("</table></body></html>\n").toString();
    }
}
