// Stand-in APK files served by the update server and the app store stand-ins: a small valid zip with an
// AndroidManifest.xml entry (package, versionCode, versionName, label) that stubs/bin/pm checks and reads.
package stubs.servers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Apk {
    static byte[] build(String pkg, int versionCode, String versionName, String label) {
        String manifest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
                + "    package=\"" + pkg + "\"\n"
                + "    android:versionCode=\"" + versionCode + "\"\n"
                + "    android:versionName=\"" + versionName + "\">\n"
                + "    <application android:label=\"" + Req.html(label) + "\"/>\n"
                + "</manifest>\n";
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buf)) {
            put(zip, "AndroidManifest.xml", manifest.getBytes(StandardCharsets.UTF_8));
            // A dex header with no classes: the magic and version a package installer looks for first.
            byte[] dex = new byte[0x70];
            System.arraycopy("dex\n035\0".getBytes(StandardCharsets.ISO_8859_1), 0, dex, 0, 8);
            dex[0x20] = 0x70;
            dex[0x24] = 0x70;
            dex[0x28] = 0x78;
            dex[0x29] = 0x56;
            dex[0x2a] = 0x34;
            dex[0x2b] = 0x12;
            put(zip, "classes.dex", dex);
            put(zip, "META-INF/MANIFEST.MF", ("Manifest-Version: 1.0\nCreated-By: stubs.servers.Apk\n")
                    .getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return buf.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }
}
