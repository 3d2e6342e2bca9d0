/*
 * Runs the launcher inside Robolectric on a simulated TV. It registers a few installed apps and a
 * last known network location, then follows the launcher's launch intent through each activity it
 * starts. It grants the permission the final activity asks for. For a while it then starts every
 * requested service and lets the main looper catch up with the wall clock. Afterwards it prints
 * the weather text and each row's card labels, and renders the window into a PNG.
 */
package eu.zalrono.launcher;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v17.leanback.app.BrowseFragment;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command's host (README), not a test (surefire runs it only when asked: -Dtest=Start).
 * A TV with a few apps installed starts MainActivity from the launcher's launch intent and starts the
 * activities and services it asks for, as the system does; then the rows and cards of the home screen
 * are printed and its picture is written to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Wall-clock time at which Robolectric's elapsedRealtime was zero; tick uses it to measure how
     * far the looper's clock lags behind real time.
     */
    private final long bootedAt = System.currentTimeMillis() - SystemClock.elapsedRealtime();

    /** The device's clock runs: Robolectric's SystemClock follows the wall clock. */
    private void tick() {
        // For example, if 1500 ms of real time passed since elapsedRealtime last advanced, the
        // looper idles 1500 ms and runs every task due in that span. A negative lag is clamped to
        // 0.
        long lag = System.currentTimeMillis() - bootedAt - SystemClock.elapsedRealtime();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, lag)));
    }

    @Test
    public void start() throws Exception {
        for (String p : new String[] {"com.android.vending", "com.google.android.youtube.tv", "com.android.chrome", "com.google.android.music"}) {
            install(p);
        }
        // The TV's network location (Berlin).
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.40);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        Activity top = null;
        ActivityController<? extends Activity> home = null;
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Follows at most eight activity starts, and only while the next started intent names a
        // component in this app. Each pass builds and sets up that activity, so the one it
        // launches can be read next.
        for (int i = 0; i < 8 && next != null && next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName()); i++) {
            tick();
            // setup drives the activity through create, start, post-create, resume and visible.
            home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            top = home.get();
            next = shadowOf(app).getNextStartedActivity();
        }
        // The user allows what the home screen asks for at its start (the location, for the weather).
        ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
        if (asked != null) {
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            // new int[n] is all zeros, and 0 is PERMISSION_GRANTED, so every requested permission
            // reads as granted.
            top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        }
        // Polls for up to 20 seconds of real time.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) { // services, and the answers of the stand-in servers
            // Each requested service is created and given one start command with flags 0 and start
            // id 1. Services that those services start are picked up on the next pass.
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> c = Class.forName(s.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(c, s).create().startCommand(0, 1);
            }
            tick();
            // Once news.json exists in the files dir, at most 3 more seconds are waited, so the
            // loop usually ends early.
            if (new File(app.getFilesDir(), "news.json").exists() && end - System.currentTimeMillis() > 3000) {
                end = System.currentTimeMillis() + 3000;
            }
            // Sleeping gives background threads real time to finish their work between passes.
            Thread.sleep(100);
        }
        home.pause().resume(); // the user comes back to the home screen, which shows the stored weather
        tick();
        System.out.println("Weather: " + ((TextView) top.findViewById(R.id.weather_temp)).getText() + " "
                + ((TextView) top.findViewById(R.id.weather_location)).getText());
        Fragment f = top.getFragmentManager().findFragmentById(R.id.main_browse_fragment);
        // The cast expects a BrowseFragment whose rows are all ListRows.
        ObjectAdapter rows = ((BrowseFragment) f).getAdapter();
        for (int r = 0; r < rows.size(); r++) {
            ListRow row = (ListRow) rows.get(r);
            StringBuilder line = new StringBuilder(row.getHeaderItem().getName() + ":");
            for (int c = 0; c < row.getAdapter().size(); c++) {
                Object card = row.getAdapter().get(c);
                try {
                    // Cards with a public GetLabel method print its result; others print their
                    // toString.
                    line.append(" [").append(card.getClass().getMethod("GetLabel").invoke(card)).append(']');
                } catch (NoSuchMethodException e) {
                    line.append(" [").append(card).append(']');
                }
            }
            System.out.println(line);
        }
        View screen = top.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, so target must already exist there.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + new File("target/home.png").getAbsolutePath());
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // installPackage only registers the package. The launcher activity is added separately
        // below so that intent queries find it.
        shadowOf(app.getPackageManager()).installPackage(info);
        // Each app gets one activity, named by the package plus ".Main".
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Both launcher categories are added, so the app appears in queries for normal launcher
        // activities and for leanback ones.
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }
}
