/*
 * Binds Input items to InputCardView cards. Banner inputs show their own image, cropped to fill
 * the card, with no title. Other inputs show the shared com_input logo and their label over a
 * fixed blue background. mContext is set in onCreateViewHolder and read during binding to load
 * that logo, so binding relies on a view having been created first.
 */
package eu.zalrono.launcher.ui.presenter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v17.leanback.widget.Presenter;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;
import android.widget.ImageView;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.model.Input;
import eu.zalrono.launcher.ui.view.InputCardView;

public class InputCardPresenter extends Presenter {
    private Drawable mDefaultCardImage;
    private Context mContext;

    private int CARD_WIDTH = 320;
    private int CARD_HEIGHT = 200;

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        InputCardView icv = (InputCardView) viewHolder.view;
        // Every item bound here is cast to Input, so the adapter must hold only Input objects.
        Input input = (Input) item;

        if (input.UsesBanner()) {
            icv.setMainImageScaleType(ImageView.ScaleType.CENTER_CROP);
            icv.setMainImage(input.GetIcon());
            icv.setTitleText("");
        } else {
            icv.setMainImageScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icv.setLogoImage(ContextCompat.getDrawable(mContext, R.drawable.com_input));
            icv.setTitleText(input.GetLabel());
            // 0xFF0561C0 is an opaque colour, applied to both the card and its chicken view so
            // that no other background shows through.
            icv.setBackgroundColor(0xFF0561C0);
            icv.findViewById(R.id.chicken).setBackgroundColor(0xFF0561C0);
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        mContext = parent.getContext();
        InputCardView cardView = new InputCardView(mContext, null, 0);

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setCardType(InputCardView.CARD_TYPE_MAIN_ONLY);

        // Turns on long clicks for the containing view.
        parent.setLongClickable(true);

        return new ViewHolder(cardView);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        InputCardView cardView = (InputCardView) viewHolder.view;
        // Remove references to images so that the garbage collector can free up memory
        cardView.setMainImage(null);
        cardView.setLogoImage(null);
    }
}
