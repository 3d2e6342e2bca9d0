// Stand-in for the media server (media-backend.example) of the older background grid (ImageAdapter25):
// GET /backgrounds/<name> serves the same pictures as the app backend (data/backgrounds.json).
package stubs.servers;

final class MediaBackend implements Req.Site {
    @Override
    public void serve(Req r) throws Exception {
        String name = r.after("/backgrounds/");
        byte[] img = name == null ? null : AppBackend.BACKGROUNDS.get(name);
        if (img == null) {
            r.notFound();
            return;
        }
        r.send(200, Images.type(name.replace(".thumb", "")), img);
    }
}
