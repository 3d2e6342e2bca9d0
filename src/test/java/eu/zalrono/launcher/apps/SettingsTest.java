/*
 * Robolectric tests of ConfigActivity's preference screens and of what the home-screen buttons
 * open: the background image chooser, the what's new page and search. screen() opens
 * ConfigActivity directly on one inner fragment via EXTRA_SHOW_FRAGMENT, and prefFragment reads
 * back the fragment shown on top. Results are checked through started intents, the "settings"
 * preferences, files in app storage, toasts and the home-screen rows.
 */
package eu.zalrono.launcher.apps;

import static eu.zalrono.launcher.apps.Home.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.data.ImageAdapter25;
import eu.zalrono.launcher.ui.activity.BackgroundImageActivity;
import eu.zalrono.launcher.ui.activity.ConfigActivity;
import eu.zalrono.launcher.ui.activity.MainActivity;
import eu.zalrono.launcher.ui.activity.WebActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Settings, background image, what's new, search. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        // No package is installed here, so tests that need one install it themselves, and search
        // finds no assistant unless one is added.
        syncTasks();
    }

    static ConfigActivity settings(Intent intent) {
        ConfigActivity c = Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
        // Drains the main looper so work queued during setup runs before the screen is inspected.
        idle();
        return c;
    }

    /**
     * Builds the binary name of a nested class, ConfigActivity$Name, which the activity checks
     * against its headers.
     */
    static ConfigActivity screen(String fragment) {
        return settings(new Intent(app(), ConfigActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ConfigActivity.class.getName() + "$" + fragment));
    }

    @Test
    public void settingsButtonHeadersScreensAndRefreshBroadcast() {
        install("com.android.chrome", "Chrome");
        MainActivity a = home();
        click(a, R.id.XDSMenu);
        ConfigActivity c = settings(next());
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        c.onBuildHeaders(headers);
        // Exactly seven headers are built.
        assertEquals(7, headers.size());
        for (PreferenceActivity.Header h : headers) {
            c.onHeaderClick(h, 0); // isValidFragment is asked
            // Each header must show the fragment class it names.
            assertEquals(h.fragment, prefFragment(c).getClass().getName());
            assertNotNull(prefFragment(c).getPreferenceScreen());
        }

        // About leads on to the support screen
        ConfigActivity about = screen("AboutPreferenceFragment");
        // pref_support swaps the support fragment into the same activity in place of About.
        clickPref(prefFragment(about), "pref_support");
        assertTrue(prefFragment(about) instanceof ConfigActivity.SupportPreferenceFragment);

        // Unticking "Show favourites" reaches MainActivity's receiver, which drops the row
        assertNotNull(row(a, R.string.favourite));
        // This ConfigActivity is separate from a; the change still reaches MainActivity through
        // its receiver and drops the row with no rebuild by the test.
        clickPref(prefFragment(screen("AppearancePreferenceFragment")), "pref_show_fav");
        assertNull(row(a, R.string.favourite));
    }

    /**
     * A fragment name that no header names is rejected with IllegalArgumentException while the
     * activity is built.
     */
    @Test(expected = IllegalArgumentException.class)
    public void fragmentNamedByNoHeaderIsRefused() {
        screen("WeatherPreferenceFragment_2");
    }

    @Test
    public void backgroundImageIsDownloadedStoredAndShown() throws Exception {
        MainActivity a = home();
        clickPref(prefFragment(screen("AppearancePreferenceFragment")), "pref_background_image");
        Intent open = next();
        assertEquals(BackgroundImageActivity.class.getName(), open.getComponent().getClassName());

        BackgroundImageActivity b = Robolectric.buildActivity(BackgroundImageActivity.class, open).setup().get();
        GridView grid = b.findViewById(R.id.background_grid);
        // With no custom images stored, the grid holds 22 cells.
        assertEquals(22, grid.getAdapter().getCount());
        // Choosing position 1 downloads the image, stores its file name as BackgroundImage, saves
        // the file in filesDir and finishes the chooser.
        grid.performItemClick(null, 1, 0);
        idle();
        assertEquals("wallhaven-579673.jpg", prefs("settings").getString("BackgroundImage", ""));
        assertTrue(new File(a.getFilesDir(), "wallhaven-579673.jpg").length() > 0);
        assertTrue(b.isFinishing());

        // The background object is compared by identity, so updateSettings must replace it, not
        // just change it.
        Object before = fragment(a).mDefaultBackground;
        a.updateSettings(); // what MainActivity's onResume does on the way back
        assertNotSame(before, fragment(a).mDefaultBackground);

        // a stored custom image is chosen without a download
        assertTrue(new File(a.getFilesDir(), "custom1.png").createNewFile());
        b = Robolectric.buildActivity(BackgroundImageActivity.class, open).setup().get();
        grid = b.findViewById(R.id.background_grid);
        // One stored custom file adds one cell, giving 23.
        assertEquals(23, grid.getAdapter().getCount());
        // Position 21 is the custom file; the choice is stored with no idle(), so no download is
        // awaited.
        grid.performItemClick(null, 21, 0);
        assertEquals("custom1.png", prefs("settings").getString("BackgroundImage", ""));
    }

    @Test
    public void recycledBackgroundCellIsBoundForItsNewPlace() {
        ImageAdapter25 adapter = new ImageAdapter25(app());
        // The last cell hides its progress view; reusing that same view for position 0 must show
        // progress again, so getView resets it for each position.
        View add = adapter.getView(adapter.getCount() - 1, null, null);
        assertEquals(View.GONE, add.findViewById(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, adapter.getView(0, add, null).findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void backgroundThatFailsToDownloadToasts() {
        BackgroundImageActivity b = Robolectric.buildActivity(BackgroundImageActivity.class).setup().get();
        ((GridView) b.findViewById(R.id.background_grid)).performItemClick(null, 20, 0);
        idle();
        assertEquals(b.getString(R.string.background_failed), ShadowToast.getTextOfLatestToast());
        // A failure leaves BackgroundImage unset and the chooser open.
        assertEquals("", prefs("settings").getString("BackgroundImage", ""));
        assertFalse(b.isFinishing());
    }

    @Test
    public void whatsNewOpensTheWebPage() {
        MainActivity a = home();
        click(a, R.id.whats_new);
        Intent web = next();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        WebActivity w = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        // The WebView is the first child of the content view; its shadow records the last loaded
        // URL.
        WebView view = (WebView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(a.getString(R.string.whats_new_url), shadowOf(view).getLastLoadedUrl());
        // The version label opens the same WebActivity.
        click(a, R.id.version);
        assertEquals(WebActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void searchStartsTheAssistant() {
        // Installs a package whose activity answers ACTION_ASSIST, so search resolves to it.
        install("com.google.android.katniss", "Katniss", Intent.ACTION_ASSIST);
        MainActivity a = home();
        click(a, R.id.XDSSearch);
        Intent assist = next();
        assertEquals(Intent.ACTION_ASSIST, assist.getAction());
        assertEquals("com.google.android.katniss", assist.getComponent().getPackageName());
    }

    @Test
    public void searchWithNoAssistantToasts() {
        MainActivity a = home();
        click(a, R.id.XDSSearch);
        assertNull(next());
        // With no ASSIST handler, search starts nothing and shows the "Activity not found!" toast.
        assertEquals("Activity not found!", ShadowToast.getTextOfLatestToast());
    }
}
