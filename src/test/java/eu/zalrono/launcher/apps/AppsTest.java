/*
 * Robolectric tests drive the launcher's home screen through the shared Home helpers. Each test
 * builds MainActivity, clicks a card or button, then checks the next started Intent and the "apps"
 * and "settings" shared preferences. setUp makes AsyncTasks run inline and installs one launchable
 * package, so each test sees that package on the fake package manager. Per-package launch counts
 * live in "apps", and rows are read back after buildRows or a fresh home(). The manage and install
 * flows chain a long click or a dialog, then a permission answer, before the results are checked.
 */
package eu.zalrono.launcher.apps;

import static eu.zalrono.launcher.apps.Home.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.Presenter;
import android.widget.FrameLayout;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.model.App;
import eu.zalrono.launcher.ui.activity.AllAppsActivity;
import eu.zalrono.launcher.ui.activity.AppManageActivity;
import eu.zalrono.launcher.ui.activity.MainActivity;
import eu.zalrono.launcher.ui.fragment.AllAppsFragment;
import eu.zalrono.launcher.ui.presenter.AppCardPresenter;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Launch and count, clear counts, all apps, manage an app, install a missing app. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {
    /**
     * Package name of the one app installed in setUp; it is also among the seeded favourites,
     * which is why it shows in the favourite row.
     */
    static final String CHROME = "com.android.chrome";

    @Before
    public void setUp() {
        // Must come before any activity is built, so AsyncTasks started during setup run inline
        // and only their results wait for idle().
        syncTasks();
        install(CHROME, "Chrome");
    }

    @Test
    public void launchFromFavouritesCountsAndMostUsedFollows() {
        MainActivity a = home();
        // With no launch counts stored yet, no most-used row is built at all, so the lookup gives
        // null.
        assertNull(row(a, R.string.most_used));
        click(a, card(row(a, R.string.favourite).getAdapter(), CHROME));

        // next() skips permission-request intents, so this is the launch intent itself.
        Intent launched = next();
        assertEquals(CHROME, launched.getComponent().getPackageName());
        // One click stores a count of 1 under the package name in the "apps" preferences.
        assertEquals(1, prefs("apps").getInt(CHROME, 0));
        // Rebuilds the rows so the most-used row reflects the new count before it is read.
        fragment(a).buildRows();
        ListRow used = row(a, R.string.most_used);
        assertNotNull(card(used.getAdapter(), CHROME));
        // Besides the used apps, the row carries an extra card with package "apps.clear.stat", the
        // card the next test clicks.
        assertNotNull(card(used.getAdapter(), "apps.clear.stat"));
    }

    @Test
    public void clearAppsUseClearsCountsAndRebuildsRows() {
        // A count stored before home() makes the most-used row exist from the start.
        prefs("apps").edit().putInt(CHROME, 4).commit();
        MainActivity a = home();
        // The test calls no rebuild after this click, so the emptied counts and the missing row
        // show that the clear card rebuilds the rows itself.
        click(a, card(row(a, R.string.most_used).getAdapter(), "apps.clear.stat"));
        assertTrue(prefs("apps").getAll().isEmpty());
        assertNull(row(a, R.string.most_used));
    }

    @Test
    public void mostUsedIsSortedAndCutAtSix() {
        // Eight packages get counts 3, 6, ..., 24, so pkg.n8 has the highest count and pkg.n1 the
        // lowest.
        for (int i = 1; i <= 8; i++) {
            install("pkg.n" + i, "N" + i);
            prefs("apps").edit().putInt("pkg.n" + i, i * 3).commit();
        }
        MainActivity a = home();
        ListRow used = row(a, R.string.most_used);
        // Six apps kept plus the clear card gives 7; pkg.n1 and pkg.n2, with counts 3 and 6, drop
        // out.
        assertEquals(7, used.getAdapter().size());
        for (int i = 0; i < 6; i++) {
            // Order is descending by count: index 0 is pkg.n8 (24), index 5 is pkg.n3 (9).
            assertEquals("pkg.n" + (8 - i), ((App) used.getAdapter().get(i)).GetPackage());
        }
        // The clear card follows the six apps.
        assertEquals("apps.clear.stat", ((App) used.getAdapter().get(6)).GetPackage());
    }

    @Test
    public void favouritesAreSeededOnceAndShowInstalledOnly() {
        MainActivity a = home();
        Set<String> seeded = prefs("settings").getStringSet("FavouriteApps", null);
        // The seeded set holds 20 packages, whether or not they are installed.
        assertEquals(20, seeded.size());
        assertTrue(seeded.containsAll(Arrays.asList(CHROME, "com.android.settings", "com.google.android.katniss")));
        // DefaultsAdded records that seeding has run.
        assertTrue(prefs("settings").getBoolean("DefaultsAdded", false));
        // Only the one installed favourite gets a card; the other 19 seeded packages are left out.
        assertEquals(1, row(a, R.string.favourite).getAdapter().size());

        // An empty set is not taken as missing: after the rebuild it stays empty, so seeding does
        // not run again, and the favourite row is dropped.
        prefs("settings").edit().putStringSet("FavouriteApps", new HashSet<String>()).commit();
        fragment(a).buildRows();
        assertTrue(prefs("settings").getStringSet("FavouriteApps", null).isEmpty());
        assertNull(row(a, R.string.favourite));
    }

    @Test
    public void allAppsButtonOpensGridWhoseClickLaunchesAndCounts() {
        MainActivity a = home();
        click(a, R.id.AppsMenu);
        Intent open = next();
        assertEquals(AllAppsActivity.class.getName(), open.getComponent().getClassName());

        // The captured intent is replayed by hand to build the grid activity, because Robolectric
        // records started activities without creating them.
        AllAppsActivity all = Robolectric.buildActivity(AllAppsActivity.class, open).setup().get();
        idle();
        AllAppsFragment grid = (AllAppsFragment) all.getFragmentManager().findFragmentById(R.id.all_apps_fragment);
        App chrome = card(grid.getAdapter(), CHROME);
        // Calls the grid's click listener directly with null view holder and row, as Home.click
        // does for the home screen.
        grid.getOnItemViewClickedListener().onItemClicked(null, chrome, null, null);
        assertEquals(CHROME, next().getComponent().getPackageName());
        // A launch from the grid is counted the same way as one from the home screen.
        assertEquals(1, prefs("apps").getInt(CHROME, 0));
    }

    /**
     * Opens the manage screen as a user would: binds the card presenter to a bare FrameLayout,
     * long-clicks the bound view, checks that the started intent targets AppManageActivity and
     * builds that activity from it.
     */
    private AppManageActivity manage(MainActivity a, App app) {
        AppCardPresenter presenter = new AppCardPresenter();
        Presenter.ViewHolder vh = presenter.onCreateViewHolder(new FrameLayout(a));
        presenter.onBindViewHolder(vh, app);
        // performLongClick returns true only when a long-click listener handled it, so this also
        // checks that the presenter set one.
        assertTrue(vh.view.performLongClick());
        Intent intent = next();
        assertEquals(AppManageActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AppManageActivity.class, intent).setup().get();
    }

    @Test
    public void manageAppFavouriteBootAppAndUninstall() {
        MainActivity a = home();
        App chrome = card(row(a, R.string.favourite).getAdapter(), CHROME);

        AppManageActivity m = manage(a, chrome);
        // On an app already in the set, the favourite toggle removes it, finishes the manage
        // screen and updates the home rows, so the favourite row vanishes with no manual rebuild.
        click(m, R.id.manage_favourite);
        assertFalse(prefs("settings").getStringSet("FavouriteApps", null).contains(CHROME));
        assertTrue(m.isFinishing());
        assertNull(row(a, R.string.favourite));

        // The boot button toggles: the first press stores the package as BootApp, and after the
        // second, getString falls back to its "null" default again.
        click(manage(a, chrome), R.id.manage_boot);
        assertEquals(CHROME, prefs("settings").getString("BootApp", "null"));
        click(manage(a, chrome), R.id.manage_boot);
        assertEquals("null", prefs("settings").getString("BootApp", "null"));

        m = manage(a, chrome);
        click(m, R.id.manage_open);
        assertEquals(CHROME, next().getComponent().getPackageName());

        m = manage(a, chrome);
        click(m, R.id.manage_uninstall);
        // Uninstall is started for a result, so it is read from this activity's shadow rather than
        // through next().
        Intent uninstall = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:" + CHROME, uninstall.getDataString());
        // Handing RESULT_OK back makes the manage screen finish.
        shadowOf(m).receiveResult(uninstall, android.app.Activity.RESULT_OK, null);
        assertTrue(m.isFinishing());
    }

    @Test
    public void manageAppNotInstalledOffersFavouritesOnly() {
        MainActivity a = home();
        AppManageActivity m = manage(a, new App("com.netflix.mediaclient", "Install", false, null));
        // For a package that is not installed, only the favourite action stays visible.
        assertFalse(shown(m.findViewById(R.id.manage_open)));
        assertFalse(shown(m.findViewById(R.id.manage_boot)));
        assertFalse(shown(m.findViewById(R.id.manage_uninstall)));
        click(m, R.id.manage_favourite);
        // The toggle adds a package missing from the set even though it is not installed.
        assertTrue(prefs("settings").getStringSet("FavouriteApps", null).contains("com.netflix.mediaclient"));
    }

    /**
     * Clicking an uninstalled card shows a dialog; accepting it requests a runtime permission with
     * request code 20, which the test grants by calling onRequestPermissionsResult itself, then
     * drains the looper so the download result arrives.
     */
    private void askToInstall(MainActivity a, App app) {
        click(a, app);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(20, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(20, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
    }

    @Test
    public void missingVendorAppIsDownloadedAndHandedToTheInstaller() {
        MainActivity a = home();
        // The vendor row titled by R.string.xds_live lists this package although it is not
        // installed.
        App missing = card(row(a, R.string.xds_live).getAdapter(), "aei.easylife.easylifetv");
        assertFalse(missing.IsInstalled());
        askToInstall(a, missing);
        Intent installer = next();
        // The downloaded file is handed on with a VIEW intent of the package-archive MIME type.
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The file is saved in the cache dir under the package name plus ".apk" and is not empty.
        assertTrue(new File(a.getCacheDir(), "aei.easylife.easylifetv.apk").length() > 0);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadToasts() {
        MainActivity a = home();
        askToInstall(a, new App("com.unknown.tvapp", "Install", false, null));
        // When the download fails, no installer is started and a "Download failed" toast is shown.
        assertNull(next());
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
    }
}
