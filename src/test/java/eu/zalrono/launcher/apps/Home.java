package eu.zalrono.launcher.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.view.View;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.model.App;
import eu.zalrono.launcher.ui.activity.MainActivity;
import eu.zalrono.launcher.ui.fragment.MainFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystem;

/**
 * Shared steps of the tests: the host's packages, the home screen, its rows. The activities are
 * instrumented (robolectric.properties) so that MainActivity's boot check reads Robolectric's clock, as the
 * test does here, and not the host's wall clock beside a frozen SystemClock.
 */
public class Home {
    public static Application app() { return RuntimeEnvironment.getApplication(); }

    public static SharedPreferences prefs(String name) { return app().getSharedPreferences(name, Context.MODE_PRIVATE); }

    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** AsyncTasks run at once on the caller's thread; their results still pass through the main looper. */
    public static void syncTasks() { ShadowPausedAsyncTask.overrideExecutor(Runnable::run); }

    /** An installed package with one activity for MAIN/LAUNCHER/LEANBACK_LAUNCHER (or the given action). */
    public static void install(String pkg, String label, String action) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = "1.0";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(pi);
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        f.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(cn, f);
    }

    public static void install(String pkg, String label) { install(pkg, label, Intent.ACTION_MAIN); }

    /** The home screen as started when the device did not just boot. */
    public static MainActivity home() {
        return home(new Intent(app(), MainActivity.class));
    }

    public static MainActivity home(Intent intent) {
        prefs("settings").edit().putLong("LastBoot", ShadowSystem.currentTimeMillis() - SystemClock.elapsedRealtime()).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return a;
    }

    public static MainFragment fragment(Activity a) {
        return (MainFragment) a.getFragmentManager().findFragmentById(R.id.main_browse_fragment);
    }

    public static ListRow row(MainActivity a, int title) {
        ObjectAdapter rows = fragment(a).getAdapter();
        for (int i = 0; i < rows.size(); i++) {
            ListRow r = (ListRow) rows.get(i);
            if (r.getHeaderItem().getName().equals(a.getString(title))) return r;
        }
        return null;
    }

    public static App card(ObjectAdapter adapter, String pkg) {
        for (int i = 0; i < adapter.size(); i++) {
            App app = (App) adapter.get(i);
            if (app.GetPackage().equals(pkg)) return app;
        }
        return null;
    }

    public static void click(MainActivity a, Object item) {
        fragment(a).getOnItemViewClickedListener().onItemClicked(null, item, null, null);
        idle();
    }

    /** The next activity started, past the system's permission screens (answered by onRequestPermissionsResult). */
    public static Intent next() {
        Intent i = shadowOf(app()).getNextStartedActivity();
        return i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()) ? next() : i;
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** Clicks the preference as the list does (listeners, fragment= and intent= included). */
    public static void clickPref(PreferenceFragment f, String key) {
        PreferenceScreen s = f.getPreferenceScreen();
        for (int i = 0; i < s.getRootAdapter().getCount(); i++) {
            if (s.getRootAdapter().getItem(i) == f.findPreference(key)) {
                s.onItemClick(null, null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** The preference screen the settings activity shows now. */
    public static PreferenceFragment prefFragment(Activity a) {
        a.getFragmentManager().executePendingTransactions();
        java.util.List<android.app.Fragment> shown = a.getFragmentManager().getFragments();
        return (PreferenceFragment) shown.get(shown.size() - 1);
    }

    static boolean shown(View v) { return v.getVisibility() == View.VISIBLE; }
}
