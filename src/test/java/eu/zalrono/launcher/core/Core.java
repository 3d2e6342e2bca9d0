/*
 * Static helpers shared by the core package's tests: access to the Robolectric application, a
 * polling wait that pumps the main looper, app installs and seeded files, a start of MainActivity
 * with the Home intent, and a view of its rows keyed by title. NEWS and VIDEOS are canned feeds
 * that tests write to news.json and youtube.json before the activity or VideoProvider reads them.
 */
package eu.zalrono.launcher.core;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ObjectAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import eu.zalrono.launcher.apps.Home;
import eu.zalrono.launcher.ui.activity.MainActivity;

/** Shared steps of the tests in this package. */
final class Core {
    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Runs the main looper until cond holds (network answers arrive on background threads). */
    static void await(Callable<Boolean> cond) throws Exception {
        // The 15 s limit is checked only after a false poll, and fail throws an AssertionError.
        // Idling between polls lets tasks posted by background threads run on the main thread.
        long end = System.currentTimeMillis() + 15000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void install(String pkg, String label) { Home.install(pkg, label); }

    static void write(String name, String text) throws Exception {
        // Creates or overwrites the named file in the app's files directory, with the text encoded
        // as UTF-8.
        FileOutputStream out = new FileOutputStream(new File(app().getFilesDir(), name));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** Starts MainActivity from the Home intent, as when the device did not just boot. */
    static MainActivity home() {
        return Home.home(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
    }

    /** Row title -> its items. */
    static Map<String, ObjectAdapter> rows(MainActivity a) {
        // A LinkedHashMap keeps the adapter's row order. If two rows share a title, the later
        // row's items replace the earlier ones at the first row's position.
        Map<String, ObjectAdapter> rows = new LinkedHashMap<>();
        ObjectAdapter adapter = Home.fragment(a).getAdapter();
        for (int i = 0; i < adapter.size(); i++) {
            // Every row item must be a ListRow, or the cast throws ClassCastException.
            ListRow row = (ListRow) adapter.get(i);
            rows.put(row.getHeaderItem().getName(), row.getAdapter());
        }
        return rows;
    }

    /**
     * Two articles; the second has no urlToImage, which NetworkContentTest expects to read back as
     * a null GetURL.
     */
    static final String NEWS = "{\"status\":\"ok\",\"articles\":["
            + "{\"title\":\"N1\",\"url\":\"https://app-backend.example/content/news/1.html\",\"urlToImage\":\"https://app-backend.example/content/thumbs/1.jpg\"},"
            + "{\"title\":\"N2\",\"url\":\"https://app-backend.example/content/news/2.html\"}]}";
    /**
     * v1 has only a "standard" thumbnail and v2 only a "high" one, so both thumbnail lookups are
     * exercised.
     */
    static final String VIDEOS = "{\"items\":["
            + "{\"id\":\"v1\",\"snippet\":{\"title\":\"V1\",\"thumbnails\":{\"standard\":{\"url\":\"https://x/v1s.jpg\"}}}},"
            + "{\"id\":\"v2\",\"snippet\":{\"title\":\"V2\",\"thumbnails\":{\"high\":{\"url\":\"https://x/v2h.jpg\"}}}}]}";

    private Core() {}
}
