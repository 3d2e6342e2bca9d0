/*
 * Checks that MainActivity starts at the xhdpi qualifier's 320 dpi, and that after a "density"
 * preference of "160", the next start shows 160 dpi with a density factor of 160/160 = 1.
 */
package eu.zalrono.launcher.core;

import static eu.zalrono.launcher.core.Core.*;
import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.zalrono.launcher.ui.activity.MainActivity;

/** A density setting restarts MainActivity, which applies it through Tools.setDensity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ToolsTest {

    @Test
    public void densitySettingAppliesToMainActivity() {
        assertEquals(320, home().getResources().getDisplayMetrics().densityDpi);
        // The value is stored as a string, not an int.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("density", "160").commit();
        MainActivity a = home();
        assertEquals(160, a.getResources().getDisplayMetrics().densityDpi);
        assertEquals(1f, a.getResources().getDisplayMetrics().density, 0);
    }
}
