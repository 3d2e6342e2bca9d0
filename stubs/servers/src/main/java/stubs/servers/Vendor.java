// Stand-in for the vendor's licence server (vendor.example): /drm/launcher.php?mac=.. always refuses ("0").
package stubs.servers;

final class Vendor implements Req.Site {
    @Override
    public void serve(Req r) throws Exception {
        if (r.path.equals("/drm/launcher.php")) {
            System.out.println("[stubs] licence check refused for mac=" + r.query.get("mac"));
            r.text(200, "text/plain", "0");
            return;
        }
        r.notFound();
    }
}
