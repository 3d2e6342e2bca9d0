/*
 * Builds a clickable, focusable leanback card from the card_video_view layout and hands callers
 * its main image and progress bar, alongside setters for images, title, scale type and container
 * size. Attach and detach track window state. A main image at zero alpha fades in on attach, and
 * detach cancels any fade and restores full opacity, so a card detached mid-fade is opaque when
 * shown again.
 */
package eu.zalrono.launcher.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v17.leanback.widget.BaseCardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.zalrono.launcher.R;

public class VideoCardView extends BaseCardView
{

    private ImageView _imageView;
    private boolean mAttachedToWindow;
    private RelativeLayout _container;
    private ImageView _logoImageView;
    private TextView _titleView;
    /**
     * Holds the value last passed to setType; starts at 0.
     */
    private Integer _type = 0;

    public VideoCardView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        buildCardView();
    }

    private void fadeIn()
    {
        // Resetting to 0 first makes every fade start from fully transparent, and if the card is
        // not attached the image stays hidden until onAttachedToWindow sees alpha 0 and calls this
        // again.
        _imageView.setAlpha(0f);
        if (mAttachedToWindow)
        {
            _imageView.animate().alpha(1f).setDuration(_imageView.getResources().getInteger(android.R.integer.config_shortAnimTime));
        }
    }

    protected void buildCardView()
    {
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);

        LayoutInflater.from(getContext()).inflate(R.layout.card_video_view, this);
        this._imageView = (ImageView) this.findViewById(R.id.card_image);
        this._logoImageView = (ImageView)this.findViewById(R.id.logo_image);
        this._titleView = (TextView)this.findViewById(R.id.title_text);
        this._container = (RelativeLayout) this.findViewById(R.id.chicken);
    }

    public final ImageView getMainImageView() {
        return _imageView;
    }

    /**
     * Looked up on every call instead of cached; returns null if the layout has no view with this
     * id.
     */
    public final ProgressBar getProgressBar() {
        return (ProgressBar) findViewById(R.id.progress);
    }

    public boolean hasOverlappingRendering()
    {
        return false;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        mAttachedToWindow = true;
        // E.g. alpha 0 after a detach is impossible here, since detach sets 1, so only an image
        // never shown or set to 0 fades in.
        if(_imageView.getAlpha() == 0) {
            fadeIn();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        mAttachedToWindow = false;
        _imageView.animate().cancel();
        // E.g. a card detached at alpha 0.4 comes back at 1, and because the alpha is no longer 0,
        // attaching does not fade it a second time.
        _imageView.setAlpha(1f);
        super.onDetachedFromWindow();
    }

    public void setLogoImage(Drawable drawable)
    {
        this._logoImageView.setImageDrawable(drawable);
    }

    public void setMainImage(Drawable drawable)
    {
        this._imageView.setImageDrawable(drawable);
    }

    public void setMainImageDimensions(int width, int height)
    {
        ViewGroup.LayoutParams lp = this._container.getLayoutParams();
        lp.width = width;
        lp.height = height;
        this._container.setLayoutParams(lp);
    }

    public void setMainImageScaleType(ImageView.ScaleType scaleType)
    {
        if(this._imageView != null)
        {
            this._imageView.setScaleType(scaleType);
        }
    }

    public void setTitleText(CharSequence titleText)
    {
        if(this._titleView != null && this._imageView != null)
            this._titleView.setText(titleText);
    }

    public void setType(Integer type) {
        _type = type;
    }


}
