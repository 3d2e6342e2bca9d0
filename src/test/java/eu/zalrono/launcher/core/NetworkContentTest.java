/*
 * Robolectric tests cover the title bar's network icons, DataService's content refresh, the
 * day-change and midnight timers, and how VideoProvider parses whole, broken or partial feeds.
 * network swaps the active network seen by ConnectivityManager, and signal sets what the shadow
 * WifiManager reports as signal level. mainBroadcasts filters every broadcast recorded since the
 * test began, by MainActivity's action and a boolean extra, so counts include all earlier matches.
 */
package eu.zalrono.launcher.core;

import static eu.zalrono.launcher.core.Core.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.model.Video;
import eu.zalrono.launcher.model.VideoProvider;
import eu.zalrono.launcher.services.DataService;
import eu.zalrono.launcher.ui.activity.MainActivity;
import eu.zalrono.launcher.util.Tools;

/** Content refresh and network icons, with their branches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class NetworkContentTest {

    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network at all.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Robolectric's WifiManager.calculateSignalLevel answers from this share, not from the rssi. */
    private static void signal(int level) {
        // A level from 0 to 4 becomes a share: 3 gives 0.75, which is expected to show the
        // img_wifi_3 icon.
        ShadowWifiManager.setSignalLevelInPercent(level / 4f);
    }

    private static List<Intent> mainBroadcasts(String extra) {
        List<Intent> out = new ArrayList<>();
        for (Intent i : shadowOf(app()).getBroadcastIntents())
            if ("eu.zalrono.home.ui.activity.MainActivity".equals(i.getAction()) && i.getBooleanExtra(extra, false)) out.add(i);
        return out;
    }

    @Test
    public void connectivityChangeSetsTitleBarIcons() {
        network(ConnectivityManager.TYPE_ETHERNET);
        MainActivity a = home();
        ImageView wifi = a.findViewById(R.id.img_wifi), eth = a.findViewById(R.id.img_ethernet);
        // With ethernet active, its icon is drawn at alpha 200.
        assertEquals(200, eth.getImageAlpha());

        network(ConnectivityManager.TYPE_WIFI);
        signal(3);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The connectivity change leads to exactly one NetworkChanged broadcast.
        assertEquals(1, mainBroadcasts("NetworkChanged").size());
        assertEquals(R.drawable.img_wifi_3, shadowOf(wifi.getDrawable()).getCreatedFromResId());
        // When wifi becomes active, the ethernet icon is dimmed to 70.
        assertEquals(70, eth.getImageAlpha());

        network(-1);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // With no network, the wifi icon falls back to level 0 at alpha 180.
        assertEquals(R.drawable.img_wifi_0, shadowOf(wifi.getDrawable()).getCreatedFromResId());
        assertEquals(180, wifi.getImageAlpha());
    }

    @Test
    public void contentRefreshWritesFilesAndRebuildsRows() throws Exception {
        install("com.android.chrome", "Chrome");
        MainActivity a = home();
        // No feed files are written in this test, so the highlights row is absent at first.
        assertNull(rows(a).get(a.getString(R.string.highlights)));

        DataService s = Robolectric.buildService(DataService.class).create().get();
        // Runs one start with a null intent and start id 1.
        s.onStartCommand(null, 0, 1);
        // Waits for two RefreshApps broadcasts, then idles once more so the activity has handled
        // the last of them before the rows are read.
        await(() -> mainBroadcasts("RefreshApps").size() == 2);
        shadowOf(Looper.getMainLooper()).idle();

        VideoProvider p = new VideoProvider(app());
        assertFalse(p.GetNewsList().isEmpty());
        assertFalse(p.GetVideoList().isEmpty());
        // The highlights row holds every news and video item the provider now reads from the
        // written files.
        assertEquals(p.GetNewsList().size() + p.GetVideoList().size(), rows(a).get(a.getString(R.string.highlights)).size());
    }

    @Test
    public void dayChangeAndMidnightRefresh() {
        MainActivity a = home();
        // Drains the services started while home() ran, so the checks below see only starts that
        // come later.
        while (shadowOf(app()).getNextStartedService() != null) { }
        app().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // A time-zone change sends one TimeChange broadcast and starts no service.
        assertEquals(1, mainBroadcasts("TimeChange").size());
        assertNull(shadowOf(app()).getNextStartedService());

        // one minute past midnight, plus slack for the real time the test has taken
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Tools.getMillisecondsTillNextMidnight() + 120000));
        List<String> started = new ArrayList<>();
        // Collects the short class names of all services started by then.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) started.add(i.getComponent().getShortClassName());
        assertTrue(started.toString(), started.contains(".services.DataService") && started.contains(".services.WeatherService"));
    }

    @Test
    public void brokenOrThinListsGiveWhatTheyHold() throws Exception {
        VideoProvider p = new VideoProvider(app());
        // With no news.json, the list is empty.
        assertTrue(p.GetNewsList().isEmpty());
        // Truncated JSON also gives an empty list instead of an exception.
        write("news.json", "{\"status\":\"ok\",\"articles\":[{\"title\":");
        assertTrue(p.GetNewsList().isEmpty());
        write("news.json", NEWS);
        // The second article has no urlToImage, so its URL is null.
        assertNull(p.GetNewsList().get(1).GetURL());
        // Adds v3 with no thumbnails and v4 with a "high" one. The result has two items, so
        // parsing stops at v3 and v4 is never reached.
        write("youtube.json", VIDEOS.replace("]}", ",{\"id\":\"v3\",\"snippet\":{\"title\":\"V3\"}},"
                + "{\"id\":\"v4\",\"snippet\":{\"title\":\"V4\",\"thumbnails\":{\"high\":{\"url\":\"u\"}}}}]}"));
        List<Video> v = p.GetVideoList();
        // the fallback to "high" works; an item with no thumbnail ends the list
        assertEquals(2, v.size());
        assertEquals("https://x/v2h.jpg", v.get(1).GetURL());
        // Deleting the file brings the video list back to empty.
        assertTrue(new File(app().getFilesDir(), "youtube.json").delete());
        assertTrue(p.GetVideoList().isEmpty());
    }
}
