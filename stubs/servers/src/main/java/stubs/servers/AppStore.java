// Stand-in for the app store (apps.example): GET /tvapps/<package>.apk serves an APK (see Apk) for each
// vendor package listed in data/apps.json, 404 for any other package.
package stubs.servers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each APK is built once at construction and looked up by the request's file name minus its .apk
 * suffix.
 */
final class AppStore implements Req.Site {
    private static final Map<String, JSONObject> APPS = new LinkedHashMap<>();

    static {
        JSONArray arr = Places.load("data/apps.json").optJSONArray("apps");
        for (int i = 0; i < arr.length(); i++) APPS.put(arr.optJSONObject(i).optString("package"), arr.optJSONObject(i));
    }

    private final Map<String, byte[]> apks = new LinkedHashMap<>();

    AppStore() throws JSONException {
        for (JSONObject app : APPS.values()) {
            apks.put(app.getString("package"), Apk.build(app.getString("package"), app.getInt("versionCode"),
                    app.getString("versionName"), app.getString("label")));
        }
    }

    @Override
    public void serve(Req r) throws Exception {
        String file = r.after("/tvapps/");
        byte[] apk = file != null && file.endsWith(".apk") ? apks.get(file.substring(0, file.length() - 4)) : null;
        if (apk == null) {
            r.notFound();
            return;
        }
        r.send(200, "application/vnd.android.package-archive", apk);
    }
}
