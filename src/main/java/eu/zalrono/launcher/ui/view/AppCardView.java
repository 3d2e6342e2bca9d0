/*
 * Builds a clickable, focusable leanback card from the app_card_view layout and keeps references
 * to its main image, logo, title and the RelativeLayout that sizes the main image. The constructor
 * inflates the layout once, and the setters then write drawables, text, scale type, opacity and
 * size into those children. Attach and detach track whether the card is in a window: a main image
 * at zero alpha fades in only while attached, and any running fade is cancelled on detach.
 */
package eu.zalrono.launcher.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v17.leanback.widget.BaseCardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.zalrono.launcher.R;

public class AppCardView extends BaseCardView
{

    private ImageView _imageView;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow; fadeIn does nothing while it is
     * false.
     */
    private boolean mAttachedToWindow;
    private RelativeLayout _container;
    private ImageView _logoImageView;
    private TextView _titleView;

    public AppCardView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        buildCardView();
    }

    private void fadeIn()
    {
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

        // Inflates with this card as root, so the lookups below search the new children; every
        // setter relies on these fields being set here.
        LayoutInflater.from(getContext()).inflate(R.layout.app_card_view, this);
        this._imageView = (ImageView) this.findViewById(R.id.card_image);
        this._logoImageView = (ImageView)this.findViewById(R.id.logo_image);
        this._titleView = (TextView)this.findViewById(R.id.title_text);
        this._container = (RelativeLayout) this.findViewById(R.id.chicken);
    }

    /**
     * Returning false lets alpha changes be drawn directly, without an off-screen layer.
     */
    public boolean hasOverlappingRendering()
    {
        return false;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        mAttachedToWindow = true;
        // Only an alpha of exactly 0, e.g. after setOpacity(0), starts a fade; any other alpha is
        // left as set.
        if(_imageView.getAlpha() == 0) {
            fadeIn();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        mAttachedToWindow = false;
        // Stops a fade still running; alpha stays wherever the animation stopped.
        _imageView.animate().cancel();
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
        // Resizes the container, not the image, reusing the params the container got when it was
        // inflated.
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

    public void setOpacity(float value) {
        this._imageView.setAlpha(value);
    }

    public void setTitleText(CharSequence titleText)
    {
        if(this._titleView != null && this._imageView != null)
            this._titleView.setText(titleText);
    }

}
