// Stand-in for the launcher's own backend (app-backend.example), from the data files it names:
//   POST /index.php?route=account/login/appLogin   form email, password   (data/users.json)
//   POST /index.php?route=account/login/getDefault form email             (data/users.json)
//   GET  /index.php?route=content/news&type=&lang=&category=, route=content/videos&type=&lang= (data/content.json)
//   GET  /content/news/<id>.html, /content/thumbs/<id>.jpg and <id>-<size>.jpg (pictures drawn at start)
//   GET  /backgrounds/<name> and <name>.thumb                              (data/backgrounds.json)
//   GET  /updates/launcher/latest.txt, /updates/launcher/<version>.apk, /updates/provisioning.apk,
//        /whats-new.html                                                   (data/updates.json)
package stubs.servers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Builds every picture and APK once in the constructor from the data files, then serve dispatches
 * by path, and /index.php by its route parameter, answering only from those maps and the loaded
 * JSON. Account routes always reply HTTP 200 and report failure in the body's error flag and
 * error_msg. News is sorted by ascending hoursAgo, newest first, and publishedAt is recomputed
 * from the current time on each request. Any background request name listed in thumbOnly gets 404
 * even though its picture was drawn. The update text names the release with the highest
 * versionCode, not the last one listed.
 */
final class AppBackend implements Req.Site {
    static final String BASE = "https://app-backend.example";
    /** Background pictures by name, and by name + ".thumb". */
    private final Map<String, byte[]> backgrounds = new HashMap<>();

    private final JSONObject users = Places.load("data/users.json");
    private final JSONObject content = Places.load("data/content.json");
    private final JSONObject updates = Places.load("data/updates.json");
    private final List<String> thumbOnly = new ArrayList<>();
    private final Map<String, byte[]> thumbs = new HashMap<>();
    private final Map<String, byte[]> apks = new HashMap<>();

    AppBackend() throws JSONException {
        JSONObject bg = Places.load("data/backgrounds.json");
        JSONArray names = bg.getJSONArray("names"), size = bg.getJSONArray("size"), thumb = bg.getJSONArray("thumb");
        for (int i = 0; i < names.length(); i++) {
            String name = names.getString(i);
            backgrounds.put(name, Images.draw(name, size.getInt(0), size.getInt(1)));
            backgrounds.put(name + ".thumb", Images.draw(name, thumb.getInt(0), thumb.getInt(1)));
        }
        for (int i = 0; i < bg.getJSONArray("thumbOnly").length(); i++) thumbOnly.add(bg.getJSONArray("thumbOnly").getString(i));

        JSONArray news = content.getJSONArray("news");
        for (int i = 0; i < news.length(); i++) {
            String id = news.getJSONObject(i).getString("id");
            if (news.getJSONObject(i).optBoolean("image", true)) thumbs.put(id + ".jpg", Images.draw(id + ".jpg", 320, 180));
        }
        JSONArray videos = content.getJSONArray("videos");
        for (int i = 0; i < videos.length(); i++) {
            JSONObject v = videos.getJSONObject(i);
            JSONArray sizes = v.getJSONArray("thumbs");
            for (int j = 0; j < sizes.length(); j++) {
                boolean standard = sizes.getString(j).equals("standard");
                String file = v.getString("id") + "-" + sizes.getString(j) + ".jpg";
                thumbs.put(file, Images.draw(v.getString("id") + ".jpg", standard ? 640 : 480, standard ? 480 : 360));
            }
        }

        JSONObject launcher = updates.getJSONObject("launcher");
        JSONArray releases = launcher.getJSONArray("releases");
        for (int i = 0; i < releases.length(); i++) {
            JSONObject rel = releases.getJSONObject(i);
            apks.put("launcher/" + rel.getString("versionName") + ".apk", Apk.build(launcher.getString("package"),
                    rel.getInt("versionCode"), rel.getString("versionName"), launcher.getString("label")));
        }
        JSONObject prov = updates.getJSONObject("provisioning");
        apks.put("provisioning.apk", Apk.build(prov.getString("package"), prov.getInt("versionCode"),
                prov.getString("versionName"), prov.getString("label")));
    }

    @Override
    public void serve(Req r) throws Exception {
        String rest;
        if (r.path.equals("/index.php")) {
            String route = String.valueOf(r.query.get("route"));
            switch (route) {
                case "account/login/appLogin":
                    login(r);
                    return;
                case "account/login/getDefault":
                    defaultRoom(r);
                    return;
                case "content/news":
                    r.json(200, news(r.query));
                    return;
                case "content/videos":
                    r.json(200, videos(r.query));
                    return;
                default:
                    r.json(404, error("Unknown route " + route));
                    return;
            }
        } else if ((rest = r.after("/backgrounds/")) != null) {
            byte[] img = thumbOnly.contains(rest) ? null : backgrounds.get(rest);
            if (img != null) {
                r.send(200, Images.type(rest.replace(".thumb", "")), img);
                return;
            }
        } else if ((rest = r.after("/content/thumbs/")) != null) {
            if (thumbs.containsKey(rest)) {
                r.send(200, "image/jpeg", thumbs.get(rest));
                return;
            }
        } else if ((rest = r.after("/content/news/")) != null) {
            JSONObject item = find(content.getJSONArray("news"), rest.replace(".html", ""));
            if (item != null && rest.endsWith(".html")) {
                r.text(200, "text/html", article(item));
                return;
            }
        } else if (r.path.equals("/updates/launcher/latest.txt")) {
            r.text(200, "text/plain", latest().getString("versionName") + "\n");
            return;
        } else if ((rest = r.after("/updates/")) != null && apks.containsKey(rest)) {
            r.send(200, "application/vnd.android.package-archive", apks.get(rest));
            return;
        } else if (r.path.equals("/whats-new.html")) {
            r.text(200, "text/html", whatsNew());
            return;
        }
        r.notFound();
    }

    // ---- accounts -----------------------------------------------------------------------------

    private JSONObject user(String email) throws JSONException {
        JSONArray list = users.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            if (email != null && list.getJSONObject(i).getString("email").equalsIgnoreCase(email.trim())) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject error(String msg) throws JSONException {
        return new JSONObject().put("error", true).put("error_msg", msg);
    }

    private void login(Req r) throws Exception {
        Map<String, String> form = r.form();
        String email = form.get("email"), password = form.get("password");
        if (!"POST".equals(r.method) || email == null || password == null || email.isEmpty() || password.isEmpty()) {
            r.json(200, error("Required parameters email or password is missing!"));
            return;
        }
        JSONObject u = user(email);
        if (u == null || !u.getString("password").equals(password)) {
            r.json(200, error("Login credentials are wrong. Please try again!"));
            return;
        }
        if (u.has("blocked")) {
            r.json(200, error(u.getString("blocked")));
            return;
        }
        r.json(200, new JSONObject().put("error", false).put("uid", u.getString("uid")).put("user", new JSONObject()
                .put("name", u.getString("name"))
                .put("email", u.getString("email"))
                .put("created_at", u.getString("created_at"))
                .put("default_service", u.optString("default_service", ""))));
    }

    private void defaultRoom(Req r) throws Exception {
        JSONObject u = user(r.form().get("email"));
        if (u == null) {
            r.json(200, error("Unknown user"));
        } else if (u.optString("default_service", "").isEmpty()) {
            r.json(200, error("No default room is set for this account"));
        } else {
            r.json(200, new JSONObject().put("error", false).put("default_service", u.getString("default_service")));
        }
    }

    // ---- content ------------------------------------------------------------------------------

    private static boolean matches(JSONObject item, Map<String, String> q) throws JSONException {
        String type = q.get("type"), lang = q.get("lang"), category = q.get("category");
        if (type != null && !type.isEmpty()) {
            boolean in = false;
            JSONArray editions = item.getJSONArray("editions");
            for (int i = 0; i < editions.length(); i++) in |= editions.getString(i).equals(type);
            if (!in) return false;
        }
        if (lang != null && !lang.isEmpty() && !item.getString("lang").equals(lang)) return false;
        return category == null || category.isEmpty() || !item.has("category") || item.getString("category").equals(category);
    }

    private JSONObject news(Map<String, String> q) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = content.getJSONArray("news");
        for (int i = 0; i < all.length(); i++) if (matches(all.getJSONObject(i), q)) found.add(all.getJSONObject(i));
        found.sort((a, b) -> Integer.compare(a.optInt("hoursAgo"), b.optInt("hoursAgo")));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray articles = new JSONArray();
        for (JSONObject n : found) {
            String id = n.getString("id");
            JSONObject a = new JSONObject()
                    .put("source", new JSONObject().put("name", n.getString("source")))
                    .put("title", n.getString("title"))
                    .put("description", n.getString("description"))
                    .put("url", BASE + "/content/news/" + id + ".html")
                    .put("publishedAt", iso.format(new Date(System.currentTimeMillis() - n.getInt("hoursAgo") * 3600_000L)));
            if (thumbs.containsKey(id + ".jpg")) a.put("urlToImage", BASE + "/content/thumbs/" + id + ".jpg");
            articles.put(a);
        }
        return new JSONObject().put("status", "ok").put("totalResults", articles.length()).put("articles", articles);
    }

    private JSONObject videos(Map<String, String> q) throws JSONException {
        JSONArray items = new JSONArray();
        JSONArray all = content.getJSONArray("videos");
        for (int i = 0; i < all.length(); i++) {
            JSONObject v = all.getJSONObject(i);
            if (!matches(v, q)) continue;
            JSONObject thumbnails = new JSONObject();
            JSONArray sizes = v.getJSONArray("thumbs");
            for (int j = 0; j < sizes.length(); j++) {
                boolean standard = sizes.getString(j).equals("standard");
                thumbnails.put(sizes.getString(j), new JSONObject()
                        .put("url", BASE + "/content/thumbs/" + v.getString("id") + "-" + sizes.getString(j) + ".jpg")
                        .put("width", standard ? 640 : 480).put("height", standard ? 480 : 360));
            }
            items.put(new JSONObject().put("kind", "youtube#video").put("id", v.getString("id"))
                    .put("snippet", new JSONObject().put("title", v.getString("title")).put("thumbnails", thumbnails)));
        }
        return new JSONObject().put("kind", "youtube#videoListResponse")
                .put("pageInfo", new JSONObject().put("totalResults", items.length())).put("items", items);
    }

    private static JSONObject find(JSONArray arr, String id) throws JSONException {
        for (int i = 0; i < arr.length(); i++) if (arr.getJSONObject(i).getString("id").equals(id)) return arr.getJSONObject(i);
        return null;
    }

    private String article(JSONObject n) throws JSONException {
        String img = thumbs.containsKey(n.getString("id") + ".jpg")
                ? "<img src=\"/content/thumbs/" + n.getString("id") + ".jpg\" alt=\"\">" : "";
        return "<!DOCTYPE html><html lang=\"" + n.getString("lang") + "\"><head><meta charset=\"utf-8\"><title>"
                + Req.html(n.getString("title")) + "</title></head><body><h1>" + Req.html(n.getString("title"))
                + "</h1><p><em>" + Req.html(n.getString("source")) + "</em></p>" + img + "<p>"
                + Req.html(n.getString("description")) + "</p></body></html>\n";
    }

    // ---- updates ------------------------------------------------------------------------------

    private JSONObject latest() throws JSONException {
        JSONArray releases = updates.getJSONObject("launcher").getJSONArray("releases");
        JSONObject best = releases.getJSONObject(0);
        for (int i = 1; i < releases.length(); i++) {
            if (releases.getJSONObject(i).getInt("versionCode") > best.getInt("versionCode")) best = releases.getJSONObject(i);
        }
        return best;
    }

    private String whatsNew() throws JSONException {
        JSONArray releases = updates.getJSONObject("launcher").getJSONArray("releases");
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>What's new</title>"
                + "</head><body><h1>What's new in " + Req.html(updates.getJSONObject("launcher").getString("label")) + "</h1>");
        for (int i = releases.length() - 1; i >= 0; i--) {
            JSONObject rel = releases.getJSONObject(i);
            b.append("<h2>").append(Req.html(rel.getString("versionName"))).append("</h2><ul>");
            JSONArray changes = rel.getJSONArray("changes");
            for (int j = 0; j < changes.length(); j++) b.append("<li>").append(Req.html(changes.getString(j))).append("</li>");
            b.append("</ul>");
        }
        return b.append("</body></html>\n").toString();
    }
}
