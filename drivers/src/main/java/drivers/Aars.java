package drivers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks AARs and puts their classes.jar and libs/*.jar into a classes folder:
 *   args aarDir unpackDir classesDir
 * and, with more args, runs aapt for the app and every AAR (R for each package, the .ap_) and writes
 * Robolectric's com/android/tools/test_config.properties:
 *   ... manifest res assets genDir resources.ap_ testClassesDir frameworkApk package
 */
public class Aars {
    public static void main(String[] a) throws Exception {
        File unpack = new File(a[1]), classes = new File(a[2]);
        delete(unpack.toPath());
        List<File> libs = new ArrayList<>();
        File[] aars = new File(a[0]).listFiles((d, n) -> n.endsWith(".aar"));
        if (aars == null) aars = new File[0];
        Arrays.sort(aars);
        for (File aar : aars) {
            File dir = new File(unpack, aar.getName().replaceAll("\\.aar$", ""));
            unzip(aar, dir);
            List<File> jars = new ArrayList<>();
            jars.add(new File(dir, "classes.jar"));
            File[] more = new File(dir, "libs").listFiles((d, n) -> n.endsWith(".jar"));
            if (more != null) jars.addAll(Arrays.asList(more));
            for (File jar : jars) if (jar.isFile()) unzip(jar, classes);
            libs.add(dir);
        }
        if (a.length > 3) aapt(a, libs);
    }

    static void aapt(String[] a, List<File> libs) throws Exception {
        File manifest = new File(a[3]), res = new File(a[4]), assets = new File(a[5]), gen = new File(a[6]),
                ap = new File(a[7]);
        gen.mkdirs();
        ap.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-crunch", "-M", manifest.getPath(), "-I", a[9], "-J", gen.getPath(), "-F", ap.getPath(),
                "-S", res.getPath()));
        Set<String> packages = new LinkedHashSet<>();
        Pattern p = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");
        for (File lib : libs) {
            String[] r = new File(lib, "res").list();
            if (r != null && r.length > 0) {
                cmd.add("-S");
                cmd.add(new File(lib, "res").getPath());
            }
            Matcher m = p.matcher(new String(Files.readAllBytes(new File(lib, "AndroidManifest.xml").toPath()), "UTF-8"));
            if (m.find() && !m.group(1).equals(a[10])) packages.add(m.group(1));
        }
        if (assets.isDirectory()) {
            cmd.add("-A");
            cmd.add(assets.getPath());
        }
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        Process proc = new ProcessBuilder(cmd).inheritIO().start();
        if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed: " + cmd);
        Properties props = new Properties();
        props.setProperty("android_merged_manifest", manifest.getAbsolutePath());
        props.setProperty("android_merged_resources", res.getAbsolutePath());
        props.setProperty("android_merged_assets", assets.getAbsolutePath());
        props.setProperty("android_resource_apk", ap.getAbsolutePath());
        props.setProperty("android_custom_package", a[10]);
        File config = new File(a[8], "com/android/tools/test_config.properties");
        config.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(config)) {
            props.store(out, null);
        }
    }

    static void unzip(File zip, File to) throws IOException {
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : java.util.Collections.list(z.entries())) {
                File f = new File(to, e.getName());
                if (e.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                f.getParentFile().mkdirs();
                try (InputStream in = z.getInputStream(e)) {
                    Files.copy(in, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
        }
    }
}
