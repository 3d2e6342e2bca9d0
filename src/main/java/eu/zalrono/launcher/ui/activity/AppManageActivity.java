/*
 * Lets the user act on one app whose package, name, version and installed flag arrive as intent
 * extras. It reads the "FavouriteApps" set and the "BootApp" string from the "settings"
 * preferences once, and labels the buttons from them. Each button then writes the opposite state,
 * launches the app or starts the system uninstaller. Favourite changes and uninstalls send a
 * broadcast asking for the rows to be rebuilt. Each action ends by finishing the activity (the
 * uninstall one only when the uninstaller returns), so the states read at creation cannot go
 * stale.
 */
package eu.zalrono.launcher.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.util.Tools;

import java.util.HashSet;
import java.util.Set;

/**
 * Opened by a long press on an app card: open the app, add it to or remove it from the favourites,
 * make it or stop it being the app started at boot, uninstall it. An app that is not installed can
 * only be taken off or put on the favourites, or stop being the app started at boot.
 */
public class AppManageActivity extends Activity {

    /**
     * Package of the app being managed; every button uses it.
     */
    private String mPackage;
    private SharedPreferences sharedPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_manage);

        Intent intent = getIntent();
        mPackage = intent.getStringExtra("package");
        // A missing extra counts as installed, so callers only need to send it for apps that are
        // gone.
        boolean installed = intent.getBooleanExtra("installed", true);
        sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);

        ((TextView) findViewById(R.id.manage_name)).setText(intent.getStringExtra("name"));
        ((TextView) findViewById(R.id.manage_version)).setText(mPackage + "  " + intent.getStringExtra("version"));

        if (installed) {
            // Any failure to get the icon, such as the package no longer existing, leaves the
            // layout's image as it is.
            try {
                ((ImageView) findViewById(R.id.manage_icon)).setImageDrawable(getPackageManager().getApplicationIcon(mPackage));
            } catch (Exception e) {
                // no icon
            }
        }

        Button open = (Button) findViewById(R.id.manage_open);
        Button favourite = (Button) findViewById(R.id.manage_favourite);
        Button boot = (Button) findViewById(R.id.manage_boot);
        Button uninstall = (Button) findViewById(R.id.manage_uninstall);

        // A missing key reads as an empty set, so the app then counts as not a favourite.
        final boolean isFavourite = sharedPref.getStringSet("FavouriteApps", new HashSet<String>()).contains(mPackage);
        // Comparing against the default "null" means that, with no boot app stored, no package
        // matches.
        final boolean isBootApp = sharedPref.getString("BootApp", "null").equals(mPackage);

        favourite.setText(isFavourite ? R.string.manage_remove_favourite : R.string.manage_add_favourite);
        boot.setText(isBootApp ? R.string.manage_unset_boot : R.string.manage_set_boot);

        // For an app that is gone, only the favourite toggle stays, plus the boot button when
        // there is still a boot setting to clear.
        if (!installed) {
            open.setVisibility(View.GONE);
            boot.setVisibility(isBootApp ? View.VISIBLE : View.GONE);
            uninstall.setVisibility(View.GONE);
        }

        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before Lollipop the leanback intent is not asked for. When neither launch intent
                // exists, the activity just closes without starting anything.
                Intent i = Tools.notKK() ? getPackageManager().getLeanbackLaunchIntentForPackage(mPackage) : null;
                if (i == null) {
                    i = getPackageManager().getLaunchIntentForPackage(mPackage);
                }
                if (i != null) {
                    // NEW_TASK starts the app in its own task rather than on top of the manage
                    // screen's task.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
                finish();
            }
        });

        favourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Work on a copy; the set returned by getStringSet must not be modified
                Set<String> favouriteApps = new HashSet<String>(sharedPref.getStringSet("FavouriteApps", new HashSet<String>()));
                if (isFavourite) {
                    favouriteApps.remove(mPackage);
                } else {
                    favouriteApps.add(mPackage);
                }
                // commit writes synchronously, so the store is updated before the rebuild
                // broadcast goes out.
                sharedPref.edit().putStringSet("FavouriteApps", favouriteApps).commit();

                rebuildRows();
                finish();
            }
        });

        boot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // MainActivity reads "null" (the default) as no boot app
                if (isBootApp) {
                    // Removing the key makes later reads fall back to the "null" default instead
                    // of storing an empty package.
                    sharedPref.edit().remove("BootApp").commit();
                } else {
                    sharedPref.edit().putString("BootApp", mPackage).commit();
                }
                finish();
            }
        });

        uninstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 1 is passed, but onActivityResult does not look at it.
                Intent i = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + mPackage));
                // EXTRA_RETURN_RESULT asks the uninstaller to report back, which brings control to
                // onActivityResult.
                i.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                startActivityForResult(i, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rows are rebuilt whatever the result code, so a cancelled uninstall still triggers a
        // rebuild.
        rebuildRows();
        finish();
    }

    private void rebuildRows() {
        // The action is a plain string, sent with the BuildRows extra; any receiver registered for
        // that action gets it.
        Intent mainIntent = new Intent("eu.zalrono.home.ui.activity.MainActivity");
        mainIntent.putExtra("BuildRows", true);
        sendBroadcast(mainIntent);
    }
}
