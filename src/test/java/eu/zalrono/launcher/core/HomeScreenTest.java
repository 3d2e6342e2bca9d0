/*
 * Robolectric tests of MainActivity's home screen built from state seeded in setUp: three
 * installed packages, launch counts in the "apps" preferences (one of them for a package that is
 * not installed), the canned news and video feeds, and a day-0 weather entry. The rows are read by
 * title through Core.rows, and list items are turned into comparable strings by labels. Clicks go
 * straight to the browse fragment's item listener, and their effects are read back as recorded
 * activity starts and toasts.
 */
package eu.zalrono.launcher.core;

import static eu.zalrono.launcher.apps.Home.fragment;
import static eu.zalrono.launcher.core.Core.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.Presenter;
import android.widget.FrameLayout;
import android.widget.TextClock;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.apps.Home;
import eu.zalrono.launcher.model.App;
import eu.zalrono.launcher.model.Input;
import eu.zalrono.launcher.model.Video;
import eu.zalrono.launcher.ui.activity.MainActivity;
import eu.zalrono.launcher.ui.activity.WebActivity;
import eu.zalrono.launcher.ui.presenter.AppCardPresenter;

/** Home screen, opening a highlight, opening an input. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class HomeScreenTest {

    @Before
    public void setUp() throws Exception {
        // Chrome and Play Store are expected to be the only favourites; the third package shows up
        // only under most used.
        install("com.android.chrome", "Chrome");
        install("com.android.vending", "Play Store");
        install("org.example.other", "Other");
        // Counts are vending 2, other 7 and gone.pkg 9. The expected most-used order is other (7),
        // then vending (2); gone.pkg is dropped because it is not installed, despite having the
        // highest count.
        app().getSharedPreferences("apps", Context.MODE_PRIVATE).edit()
                .putInt("com.android.vending", 2).putInt("org.example.other", 7).putInt("gone.pkg", 9).commit();
        write("news.json", NEWS);
        write("youtube.json", VIDEOS);
        // Stored under the day-0 key prefix, which the title widget reads as "21.0 ℃" and
        // "Berlin".
        app().getSharedPreferences("weather", Context.MODE_PRIVATE).edit().putFloat("0WeatherTemp", 21f)
                .putString("0WeatherCity", "Berlin").putString("0WeatherIconCode", "wi_day_sunny").commit();
    }

    private static List<String> labels(ObjectAdapter items) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Object o = items.get(i);
            // App items map to their package and Video items to their label; anything else is cast
            // to Input, so any other type throws ClassCastException.
            out.add(o instanceof App ? ((App) o).GetPackage() : o instanceof Video ? ((Video) o).GetLabel() : ((Input) o).GetLabel());
        }
        return out;
    }

    @Test
    public void homeShowsTitleBarAndRows() {
        MainActivity a = home();
        Map<String, ObjectAdapter> rows = rows(a);

        // The row titles appear in the failure message if the count is not 4.
        assertEquals(new ArrayList<>(rows.keySet()).toString(), 4, rows.size());
        List<String> fav = labels(rows.get(a.getString(R.string.favourite)));
        assertTrue(fav.toString(), fav.contains("com.android.chrome") && fav.contains("com.android.vending") && fav.size() == 2);
        // These packages were not installed in setUp, yet they are listed, in this order.
        assertEquals("[aei.easylife.easylifetv, aei.easylife.xdsgettingstarted]", labels(rows.get(a.getString(R.string.xds_live))).toString());
        // most used first; the uninstalled one is left out; the clear tile last
        assertEquals("[org.example.other, com.android.vending, apps.clear.stat]", labels(rows.get(a.getString(R.string.most_used))).toString());
        List<String> hl = labels(rows.get(a.getString(R.string.highlights)));
        assertTrue(hl.toString(), hl.containsAll(java.util.Arrays.asList("N1", "N2", "V1", "V2")));

        assertTrue(a.findViewById(R.id.clock) instanceof TextClock);
        // The float 21f is formatted as "21.0", then a space and the degree Celsius sign U+2103.
        assertEquals("21.0 \u2103", ((TextView) a.findViewById(R.id.weather_temp)).getText().toString());
        assertEquals("Berlin", ((TextView) a.findViewById(R.id.weather_location)).getText().toString());
        assertNotNull(a.findViewById(R.id.img_wifi));
        assertNotNull(a.findViewById(R.id.XDSMenu));
        assertNotNull(a.findViewById(R.id.AppsMenu));

        // Home pressed while the home screen shows hands it the intent again and starts nothing anew
        Intent pressed = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // The activity receives the same Home intent again through newIntent, and Home.next()
        // being null shows that no further activity start was recorded.
        Robolectric.buildActivity(MainActivity.class, pressed).setup().newIntent(pressed);
        assertNull(Home.next());
    }

    @Test
    public void recycledAppCardTakesTheLookOfItsNewApp() {
        AppCardPresenter presenter = new AppCardPresenter();
        // One view holder is bound, unbound and bound again, as in a recycled row.
        Presenter.ViewHolder card = presenter.onCreateViewHolder(new FrameLayout(app()));
        App missing = new App("com.netflix.mediaclient", "Install", false, null);
        missing.SetColour(Color.WHITE);
        presenter.onBindViewHolder(card, missing);
        presenter.onUnbindViewHolder(card);
        App installed = new App("com.android.chrome", "Chrome", true, null);
        installed.SetColour(Color.BLACK);
        presenter.onBindViewHolder(card, installed);
        // After the rebind the image alpha must be 1 and the title white, so nothing left from the
        // first bind may decide the card's look.
        assertEquals(1f, card.view.findViewById(R.id.card_image).getAlpha(), 0);
        assertEquals(Color.WHITE, ((TextView) card.view.findViewById(R.id.title_text)).getCurrentTextColor());
    }

    @Test
    public void highlightAndInputCardsOpen() {
        // Turned on before home() so the inputs row exists.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_show_inputs", true).commit();
        MainActivity a = home();
        Map<String, ObjectAdapter> rows = rows(a);
        ObjectAdapter hl = rows.get(a.getString(R.string.highlights));
        Video news = null, video = null;
        // News and video stay null if their labels are missing, and the click calls below would
        // then receive null items.
        for (int i = 0; i < hl.size(); i++) {
            Video v = (Video) hl.get(i);
            if (v.GetLabel().equals("N1")) news = v;
            if (v.GetLabel().equals("V1")) video = v;
        }

        // Only the item is passed to the listener; a news item starts WebActivity with the article
        // link as its "URL" extra.
        fragment(a).getOnItemViewClickedListener().onItemClicked(null, news, null, null);
        Intent web = shadowOf(app()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://app-backend.example/content/news/1.html", web.getStringExtra("URL"));

        // nothing handles the video link
        fragment(a).getOnItemViewClickedListener().onItemClicked(null, video, null, null);
        // With no handler for the view intent, the click shows the nonoyoutube toast instead of
        // starting anything.
        assertEquals(app().getString(R.string.nonoyoutube), ShadowToast.getTextOfLatestToast());
        // The video id v1 is appended to the watch link; a resolver for exactly this intent makes
        // the next click start an activity with this data.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://youtube.com/watch?v=v1"));
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "org.example.player";
        player.activityInfo.name = "org.example.player.Play";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(view, player);
        fragment(a).getOnItemViewClickedListener().onItemClicked(null, video, null, null);
        assertEquals(view.getData(), shadowOf(app()).getNextStartedActivity().getData());

        // Takes the first entry of the inputs row.
        Input tv = (Input) rows.get(a.getString(R.string.category_label_inputs)).get(0);
        fragment(a).getOnItemViewClickedListener().onItemClicked(null, tv, null, null);
        assertEquals("com.xiaomi.mitv.tvplayer", shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());

        // With checking on, starting an unresolved activity throws, and the launcher is expected
        // to turn that into this toast.
        shadowOf(app()).checkActivities(true);
        fragment(a).getOnItemViewClickedListener().onItemClicked(null, tv, null, null);
        assertEquals("(A)TV activity not found", ShadowToast.getTextOfLatestToast());
    }
}
