/*
 * Robolectric tests of the boot path and the self-update check. boot() stores a last boot a day
 * ago, so the first MainActivity treats the start as a fresh device boot: it starts FixyService,
 * hands off to BootActivity and comes back with the "start" extra. The returned home screen then
 * shows a countdown dialog for the stored BootApp. Update tests set the model to XDS4K, set the
 * launcher's own versionName and read per-package state files from a stub directory to see which
 * version got installed. One test swaps in a delayed AsyncTask executor to show the check does not
 * block the main thread.
 */
package eu.zalrono.launcher.apps;

import static eu.zalrono.launcher.apps.Home.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.text.SpannedString;
import android.widget.TextView;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.data.AppConfig;
import eu.zalrono.launcher.services.FixyService;
import eu.zalrono.launcher.tasks.InstallSystemApp;
import eu.zalrono.launcher.ui.activity.BootActivity;
import eu.zalrono.launcher.ui.activity.LoginActivity;
import eu.zalrono.launcher.ui.activity.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Boot flow with the boot app's countdown, updates on the XDS models. */
@RunWith(RobolectricTestRunner.class)
public class BootUpdateTest {
    static final String CHROME = "com.android.chrome";

    @Before
    public void setUp() {
        syncTasks();
        install(CHROME, "Chrome");
        // With BootApp set, each home screen started with "start" can show the countdown dialog.
        prefs("settings").edit().putString("BootApp", CHROME).commit();
    }

    /** First start after a device boot, up to MainActivity brought back with "start". */
    static void boot() {
        prefs("settings").edit().putLong("LastBoot", -DateUtils.DAY_IN_MILLIS).commit(); // the previous boot, a day ago
        // This first instance builds no main fragment and forwards to BootActivity instead.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNull(fragment(first));
        List<String> services = new ArrayList<>();
        // Drains every started service intent; FixyService must be among them, in any order.
        for (Intent s; (s = shadowOf(app()).getNextStartedService()) != null; ) services.add(s.getComponent().getClassName());
        assertTrue(services.contains(FixyService.class.getName()));

        Intent boot = next();
        assertEquals(BootActivity.class.getName(), boot.getComponent().getClassName());
        BootActivity b = Robolectric.buildActivity(BootActivity.class, boot).setup().get();
        // BootActivity finishes at once after starting MainActivity with start=true.
        assertTrue(b.isFinishing());
        Intent back = next();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("start", false));
        MainActivity home = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        idle();
        assertNotNull(fragment(home));
    }

    /**
     * Returns the latest dialog after checking its title is "Starting " plus the app label read
     * from the package manager.
     */
    static AlertDialog countdown() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Starting Chrome", shadowOf(d).getTitle().toString());
        return d;
    }

    @Test
    public void bootOffersTheBootAppAndLaunchNowStartsIt() {
        // A Spanned label instead of a String means the title must go through
        // CharSequence.toString and still read "Starting Chrome".
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(CHROME).applicationInfo.nonLocalizedLabel =
                new SpannedString("Chrome"); // a label given as styled text
        boot();
        countdown().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(CHROME, next().getComponent().getPackageName());
        // Launching the boot app from the countdown raises LaunchCount in "settings" to 1.
        assertEquals(1, prefs("settings").getInt("LaunchCount", 0));
    }

    @Test
    public void cancelKeepsTheBootAppAndDisableClearsIt() {
        boot();
        // The negative button launches nothing and keeps BootApp, so the next start prompts again.
        countdown().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(next());
        assertEquals(CHROME, prefs("settings").getString("BootApp", ""));

        home(new Intent(app(), MainActivity.class).putExtra("start", true));
        // The positive button launches nothing and leaves BootApp as an empty string rather than
        // removing it.
        countdown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(next());
        assertEquals("", prefs("settings").getString("BootApp", "null"));

        // An unchanged dialog count proves that a third start with an empty BootApp shows no
        // countdown.
        int dialogs = ShadowDialog.getShownDialogs().size();
        home(new Intent(app(), MainActivity.class).putExtra("start", true));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void xdsModelWithBroadcastAtBootPressesBroadcastInstead() {
        ShadowBuild.setModel("XDS4K");
        // On the XDS4K model with pref_broadcast_boot set, a start opens LoginActivity and no
        // dialog, even with BootApp set.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_broadcast_boot", true).commit();
        home(new Intent(app(), MainActivity.class).putExtra("start", true));
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    /**
     * State file for one package in the directory named by PM_STATE, else TMPDIR (or /tmp) plus
     * "stubs-pm"; tests delete it first and read it afterwards to see what was installed.
     */
    static File pmState(String pkg) {
        String state = System.getenv("PM_STATE");
        if (state == null) state = (System.getenv("TMPDIR") == null ? "/tmp" : System.getenv("TMPDIR")) + "/stubs-pm";
        return new File(state, pkg);
    }

    static String read(File f) throws Exception {
        // Decodes with the platform default charset; the result is only searched with contains for
        // version strings.
        return new String(Files.readAllBytes(f.toPath()));
    }

    /** Sets the launcher's own version name. */
    static void installedVersion(String version) {
        // Edits the shadow's package record in place, so the next PackageManager lookup of the
        // launcher sees this versionName.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = version;
    }

    @Test
    public void xdsModelShowsTheUpdateAndInstallsIt() throws Exception {
        ShadowBuild.setModel("XDS4K");
        // Deleting the state file first means any later content comes only from this install.
        pmState("eu.zalrono.launcher").delete();
        installedVersion("2.0.10"); // older than 2.1.0, part by part
        MainActivity a = home();
        TextView update = a.findViewById(R.id.update);
        // The banner shows because the check found a version newer than the installed one.
        assertTrue(shown(update));
        update.performClick();
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(new File(a.getFilesDir(), "Install.apk").length() > 0); // no other app can write there
        // Nothing is written to the shared Download folder.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Download/Install.apk").exists());
        // The stub state now records 2.1.0, the version that was installed.
        assertTrue(read(pmState("eu.zalrono.launcher")).contains("2.1.0"));
    }

    @Test
    public void updateCheckWaitsForTheServerOffTheMainThread() throws Exception {
        ShadowBuild.setModel("XDS4K");
        CountDownLatch answered = new CountDownLatch(1);
        // Each task runs on its own thread only after the latch opens or 10 seconds pass; an
        // interrupt drops the task.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try {
                answered.await(10, TimeUnit.SECONDS); // the update server is slow
            } catch (InterruptedException e) {
                return;
            }
            task.run();
        }).start());
        MainActivity a = home();
        Preference update = prefFragment(SettingsTest.screen("SupportPreferenceFragment")).findPreference("force_update");
        // Neither the banner nor the summary is set yet, so home() and the support screen returned
        // without waiting for the server.
        assertFalse(shown(a.findViewById(R.id.update)));
        assertNull(update.getSummary());

        answered.countDown();
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds, draining the main looper each round so results posted from
        // the background thread get delivered.
        while (!shown(a.findViewById(R.id.update)) || update.getSummary() == null) {
            assertTrue(System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        assertTrue(update.getSummary().toString().contains("2.1.0"));
    }

    @Test
    public void noUpdateWhenNotNewerOrUnreadable() {
        ShadowBuild.setModel("XDS4K");
        // An installed version equal to the latest shows no banner.
        installedVersion("2.1.0");
        assertFalse(shown(home().findViewById(R.id.update)));

        installedVersion("2.0.0");
        String url = AppConfig.URL_LATEST_VERSION;
        // Pointing the static URL at a file the server lacks makes the latest version unreadable;
        // finally restores it so later tests in the same JVM see the original.
        AppConfig.URL_LATEST_VERSION = url.replace("latest.txt", "none.txt");
        try {
            assertFalse(shown(home().findViewById(R.id.update)));
        } finally {
            AppConfig.URL_LATEST_VERSION = url;
        }
    }

    @Test
    public void failedUpdateDownloadToastsAndRunsNoCommand() {
        MainActivity a = home();
        File marker = new File(a.getCacheDir(), "ran");
        InstallSystemApp installer = new InstallSystemApp();
        // The second argument is the name used in the failure toast, here giving "Installing
        // Update failed".
        installer.setContext(a, "Update");
        // Arguments are the download URL, here for a version whose download fails, and a command
        // that would create the marker; the missing marker shows the command does not run after a
        // failed download.
        installer.execute(a.getString(R.string.update_location) + "0.0.1.apk", "touch " + marker);
        idle();
        assertEquals("Installing Update failed", ShadowToast.getTextOfLatestToast());
        assertFalse(marker.exists());
    }

    @Test
    public void supportScreenShowsVersionsInstallsAndRevealsDeveloperMenu() throws Exception {
        ShadowBuild.setModel("XDS4K");
        pmState("eu.zalrono.launcher").delete();
        pmState("eu.zalrono.xds3288").delete();
        installedVersion("2.0.10");
        PreferenceFragment f = prefFragment(SettingsTest.screen("SupportPreferenceFragment"));
        String summary = f.findPreference("force_update").getSummary().toString();
        // Passing summary as the message shows the actual text if either version is missing.
        assertTrue(summary, summary.contains("2.0.10") && summary.contains("2.1.0"));
        clickPref(f, "force_update");
        assertTrue(read(pmState("eu.zalrono.launcher")).contains("2.1.0"));

        // Seven clicks on developer_info do not yet reveal provisioning_fix; the eighth does.
        for (int i = 0; i < 7; i++) clickPref(f, "developer_info");
        assertNull(f.findPreference("provisioning_fix"));
        clickPref(f, "developer_info");
        clickPref(f, "provisioning_fix");
        // The provisioning_fix preference installs eu.zalrono.xds3288, shown by its state file now
        // existing.
        assertTrue(pmState("eu.zalrono.xds3288").exists());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
