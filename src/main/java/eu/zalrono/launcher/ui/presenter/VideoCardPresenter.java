/*
 * Binds Video items to 550 by 310 VideoCardView cards that show the video's label, a badge logo
 * and a thumbnail. Glide fetches the thumbnail from the video URL as a bitmap, and the card's
 * progress bar is hidden once the bitmap is ready. mContext comes from onCreateViewHolder and is
 * used to load the badge during binding.
 */
package eu.zalrono.launcher.ui.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v17.leanback.widget.Presenter;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import eu.zalrono.launcher.model.Video;
import eu.zalrono.launcher.ui.view.VideoCardView;

public class VideoCardPresenter extends Presenter {
    private Context mContext;

    private int CARD_WIDTH = 550;
    private int CARD_HEIGHT = 310;

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {

        // Non-Video items leave the card unbound.
        if (item instanceof Video) {
            Video vid = (Video) item;
            final VideoCardView Card = (VideoCardView) viewHolder.view;
            Card.setTitleText(vid.GetLabel());
            Card.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT);
            // GetBadge is used as a drawable resource id and resolved with mContext.
            Card.setLogoImage(ContextCompat.getDrawable(mContext, vid.GetBadge()));

            // Disk caching is off, so a thumbnail that is not held in memory is fetched again.
            // ARGB_8888 decoding keeps full colour depth, and centerCrop fills the card.
            Glide.with(Card.getMainImageView().getContext())
                    .load(vid.GetURL())
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .centerCrop()
                    .listener(new RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // Returning false after hiding the bar lets Glide still place the
                            // bitmap into the main image view.
                            Card.getProgressBar().setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(Card.getMainImageView());

        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        mContext = parent.getContext();
        VideoCardView cardView = new VideoCardView(mContext, null, 0);

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setCardType(VideoCardView.CARD_TYPE_MAIN_ONLY);

        // Unlike the app and input presenters, this one turns off long clicks on the containing
        // view.
        parent.setLongClickable(false);

        return new ViewHolder(cardView);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        VideoCardView cardView = (VideoCardView) viewHolder.view;
        // Remove references to images so that the garbage collector can free up memory
        cardView.setMainImage(null);
        cardView.setLogoImage(null);

    }

}
