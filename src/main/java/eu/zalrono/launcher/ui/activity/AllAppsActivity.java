/*
 * Shows the all-apps layout, whose fragment does the listing; the activity itself keeps no state.
 */
package eu.zalrono.launcher.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import eu.zalrono.launcher.R;

/**
 * Hosts AllAppsFragment's grid of every launchable app.
 */
public class AllAppsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_apps);
    }
}
