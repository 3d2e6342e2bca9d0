// Stand-in for the vendor's servers: vendor.example (HTTPS) runs the licence check /drm/launcher.php?mac=..,
// which always refuses ("0"); www.vendor.example (plain HTTP) has the update pages /updates/<name>/ of
// the vendor apps in data/apps.json, each naming its version and its APK on the app store stand-in.
package stubs.servers;

import org.json.JSONObject;

final class Vendor implements Req.Site {
    @Override
    public void serve(Req r) throws Exception {
        if (r.host.equals("vendor.example") && r.path.equals("/drm/launcher.php")) {
            System.out.println("[stubs] licence check refused for mac=" + r.query.get("mac"));
            r.text(200, "text/plain", "0");
            return;
        }
        String name = r.host.equals("www.vendor.example") ? r.after("/updates/") : null;
        if (name != null) {
            name = name.replaceAll("/$", "");
            for (JSONObject app : AppStore.APPS.values()) {
                if (!name.equals(app.optString("vendor"))) continue;
                String apk = "https://apps.example/tvapps/" + app.getString("package") + ".apk";
                r.text(200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                        + Req.html(app.getString("label")) + "</title></head><body><h1>" + Req.html(app.getString("label"))
                        + "</h1><p>Latest version: " + Req.html(app.getString("versionName")) + "</p><p><a href=\""
                        + apk + "\">Download</a></p></body></html>\n");
                return;
            }
        }
        r.notFound();
    }
}
