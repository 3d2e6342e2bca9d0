/*
 * Renders App and Video items as leanback ImageCardViews of 313 by 176 pixels. App cards show the
 * app icon directly. Video cards have their image loaded from the video URL through Glide, and
 * unbinding cancels any load still pending. The card background colours are static fields,
 * refreshed from resources in every onCreateViewHolder and applied through
 * updateCardBackgroundColor whenever a card's selection changes.
 */
package eu.zalrono.launcher.ui.presenter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.Presenter;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.model.App;
import eu.zalrono.launcher.model.Video;

public class CardPresenter extends Presenter {
    private static final String TAG = "CardPresenter";

    /**
     * Static, so every CardPresenter instance shares these values, and each onCreateViewHolder
     * overwrites them.
     */
    private static int sSelectedBackgroundColor;
    private static int sDefaultBackgroundColor;

    private Drawable mDefaultCardImage;
    private Context mContext;

    private static final int CARD_WIDTH = 313;
    private static final int CARD_HEIGHT = 176;

    /**
     * Colours both the card and its info_field child in the colour that matches the selection
     * state.
     */
    private static void updateCardBackgroundColor(ImageCardView view, boolean selected) {
        int color = selected ? sSelectedBackgroundColor : sDefaultBackgroundColor;

        // Both background colors should be set because the view's background is temporarily visible
        // during animations.
        view.setBackgroundColor(color);
        view.findViewById(R.id.info_field).setBackgroundColor(color);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {

        // Items that are neither App nor Video are left unbound.
        if (item instanceof App) {
            App app = (App) item;
            ImageCardView icv = (ImageCardView) viewHolder.view;
            icv.setTitleText(app.GetLabel());

            if (app.UsesBanner()) {
                icv.setMainImageScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                icv.setMainImageScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            // The scale type is chosen before the image is set: banners are cropped to fill the
            // card, and icons are kept whole inside it.
            icv.setMainImage(app.GetIcon());
            icv.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT);

            Log.d(TAG, "onBindViewHolder");
        } else if (item instanceof Video) {
            Video vid = (Video) item;
            ImageCardView icv = (ImageCardView) viewHolder.view;
            icv.setTitleText(vid.GetLabel());
            icv.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT);

            if (item instanceof Video) {

                // Glide loads from the video URL using the image view's context, cross-fades the
                // image into place and crops it to fill the card.
                Glide.with(icv.getMainImageView().getContext())
                        .load(vid.GetURL())
                        .crossFade()
                        .centerCrop()
                        .into(icv.getMainImageView());
            }

            Log.d(TAG, "onBindViewHolder");
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Log.d(TAG, "onCreateViewHolder");

        mContext = parent.getContext();
        // Both colours read R.color.primary_color, so selected and unselected cards look the same.
        sDefaultBackgroundColor = parent.getResources().getColor(R.color.primary_color); //background main
        sSelectedBackgroundColor = parent.getResources().getColor(R.color.primary_color); //card selected
        mDefaultCardImage = parent.getResources().getDrawable(R.drawable.com_trans);

        // Overriding setSelected recolours the card each time its selection state changes, before
        // the normal selected handling runs.
        ImageCardView cardView = new ImageCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                updateCardBackgroundColor(this, selected);
                super.setSelected(selected);
            }
        };

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        // Gives a new card the unselected colour before it is ever selected.
        updateCardBackgroundColor(cardView, false);

        return new ViewHolder(cardView);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        Log.d(TAG, "onUnbindViewHolder");
        ImageCardView cardView = (ImageCardView) viewHolder.view;

        // Cancel a thumbnail still loading, and remove references to images so that the garbage
        // collector can free up memory
        Glide.clear(cardView.getMainImageView());
        cardView.setBadgeImage(null);
        cardView.setMainImage(null);
    }
}
