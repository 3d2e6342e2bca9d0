/*
 * Binds App models to AppCardView cards and opens AppManageActivity on a long press. Banner apps
 * fill the card with their image. Other apps get a logo, a title and a background in the app's
 * colour, with black or white title text chosen by isBrightColor. Apps that are not installed are
 * dimmed, relabelled from the getAppName table and given the version "Not Installed", and those
 * values are what the long-press intent carries. mContext comes from onCreateViewHolder, so a view
 * has to be created before its long-click handler can run.
 */
package eu.zalrono.launcher.ui.presenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v17.leanback.widget.Presenter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.model.App;
import eu.zalrono.launcher.ui.activity.AppManageActivity;
import eu.zalrono.launcher.ui.view.AppCardView;
import eu.zalrono.launcher.util.Tools;

import java.util.HashMap;

public class AppCardPresenter extends Presenter {
    private Context mContext;
    private Drawable mDefaultCardImage;
    private int CARD_WIDTH = 320;
    private int CARD_HEIGHT = 200;

    /**
     * Perceived brightness is the square root of the squared channels weighted .241, .691 and
     * .068, with 200 as the cut-off. White gives 255 (bright), pure green (0,255,0) gives 211
     * (bright) and pure red gives 125 (dark). A value equal to android.R.color.transparent returns
     * true at once.
     */
    public static boolean isBrightColor(int color) {
        if (android.R.color.transparent == color)
            return true;

        boolean rtnValue = false;
        int[] rgb = { Color.red(color), Color.green(color), Color.blue(color) };
        int brightness = (int) Math.sqrt(rgb[0] * rgb[0] * .241 + rgb[1]
                * rgb[1] * .691 + rgb[2] * rgb[2] * .068);

        if (brightness >= 200)
            rtnValue = true; // Bright
        else
            rtnValue = false; // Dark

        return rtnValue;
    }

    /**
     * Builds a new package-to-display-name map on every call. A package that is not in the map
     * makes get return null.
     */
    public HashMap<String, String> getAppName() {
        HashMap<String, String> appName = new HashMap<>();
        appName.put("com.facebook.katana", "Facebook");
        appName.put("com.netflix.mediaclient", "Netflix");
        appName.put("com.plex.android", "Plex");
        appName.put("com.google.android.youtube.tv", "YouTube TV");
        appName.put("bbc.iplayer.android", "BBC iPlayer");
        appName.put("com.spotify.tv.android", "Spotify");
        appName.put("aei.easylife.easylifetv", "Easylife TV");
        appName.put("com.accuweather.android", "AccuWeather");

        return appName;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final Object item) {
        final AppCardView icv = (AppCardView) viewHolder.view;
        final App app = (App) item;

        // Banner images are centre-cropped to fill the card and the title is cleared. Icons are
        // shown whole as the logo above the label.
        if (app.UsesBanner()) {
            icv.setMainImageScaleType(ImageView.ScaleType.CENTER_CROP);
            icv.setMainImage(app.GetIcon());
            icv.setTitleText("");
        } else {
            icv.setMainImageScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icv.setLogoImage(app.GetIcon());
            icv.setTitleText(app.GetLabel());

            // The view with id chicken takes the app's colour and serves as the card background
            // behind the logo.
            icv.findViewById(R.id.chicken).setBackgroundColor(app.GetColour());

            // Dark title text on bright backgrounds; otherwise the layout's white.
            final TextView title = (TextView) icv.findViewById(R.id.title_text);
            if (isBrightColor(app.GetColour())) {
                title.setTextColor(Color.parseColor("#000000"));
            } else {
                title.setTextColor(Color.parseColor("#FFFFFF"));
            }
        }

        if (!(app.IsInstalled())) {
            icv.setOpacity(0.2f);
            // SetLabel and SetVersion change the App object itself, so later readers of this item,
            // including the captured values below, see the mapped name and "Not Installed".
            app.SetLabel(getAppName().get(app.GetPackage()));
            app.SetVersion("Not Installed");

            // The apps.clear.stat entry is less faded (0.5) and drawn on a transparent card rather
            // than a coloured one.
            if (app.GetPackage().equals("apps.clear.stat")) {
                icv.setOpacity(0.5f);
                icv.setBackgroundColor(Color.TRANSPARENT);
                icv.findViewById(R.id.chicken).setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            icv.setOpacity(1f);
        }

        // Copied into finals so the anonymous long-click listener can use them. They hold the
        // label and version after the not-installed changes above.
        final String LocalName = app.GetLabel();
        final String LocalPackage = app.GetPackage();
        final String LocalVersion = app.GetVersion();
        final Boolean LocalInstalled = app.IsInstalled();

        viewHolder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // apps.all and apps.clear.stat get no management screen. Returning false leaves
                // the long press unconsumed, and the same happens when Tools.notKK() is false.
                if (!LocalPackage.equals("apps.all") && !LocalPackage.equals("apps.clear.stat")) {
                    if (Tools.notKK()) {
                        Intent intent = new Intent(mContext, AppManageActivity.class);

                        intent.putExtra("package", LocalPackage);
                        intent.putExtra("name", LocalName);
                        intent.putExtra("version", LocalVersion);
                        intent.putExtra("system-app", false);

                        // The installed extra is only added, set to false, for apps that are not
                        // installed.
                        if (!LocalInstalled) {
                            intent.putExtra("installed", false);
                        }

                        mContext.startActivity(intent);
                        return true;

                    } else {
                        return false;
                    }

                } else {
                    return false;
                }

            }
        });
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        mContext = parent.getContext();

        AppCardView cardView = new AppCardView(mContext, null, 0);

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setCardType(AppCardView.CARD_TYPE_MAIN_ONLY);

        // Long clicks are enabled on the containing view as well as being handled on each card.
        parent.setLongClickable(true);

        return new Presenter.ViewHolder(cardView);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        AppCardView cardView = (AppCardView) viewHolder.view;
        // Remove references to images so that the garbage collector can free up memory
        cardView.setMainImage(null);
        cardView.setLogoImage(null);
    }
}
