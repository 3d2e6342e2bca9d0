/*
 * Shows one weather card whose layout is chosen after construction. The constructor only makes the
 * card clickable and focusable. A caller must then call inflateView or inflateAlternateView, which
 * inflate the regular or the today layout and bind the child views; until then every setter
 * dereferences null fields. The setters write text and a logo bitmap into those children. Pressing
 * DPAD_CENTER while the card is focused reads a link from the weather shared preferences and, if
 * one is stored, opens it in WebActivity.
 */
package eu.zalrono.launcher.ui.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v17.leanback.widget.BaseCardView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.ui.activity.WebActivity;

public class WeatherCardView extends BaseCardView
{

    private TextView _day;
    private TextView _date;
    private TextView _high;
    private TextView _low;
    private ImageView _imageView;
    private ImageView _logoImageView;
    private TextView _humidity;
    private TextView _wind;
    private boolean mAttachedToWindow;
    private RelativeLayout _container;
    /**
     * Kept for the preference read and the activity start in launchURL.
     */
    private Context mContext;
    private View view = this;

    public WeatherCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        buildCardView();
    }

    private void launchURL()
    {
        final SharedPreferences weatherCached = mContext.getSharedPreferences("weather", Context.MODE_PRIVATE);
        // A missing key gives the empty string, which counts as no link and starts nothing.
        String URL = weatherCached.getString("1Link","");

        if(! URL.equals(""))
        {
            Intent intent = new Intent(mContext, WebActivity.class);
            intent.putExtra("URL", URL);
            // Starting an activity from a context that is not an Activity needs this flag, and the
            // view's context is not checked.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }

    }



    /**
     * Unlike the other cards, this inflates nothing; the content comes later from inflateView or
     * inflateAlternateView.
     */
    protected void buildCardView()
    {
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first key-down of DPAD_CENTER while this card itself holds focus opens the link;
        // the event then goes on as usual.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
            switch (event.getKeyCode())
            {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if(isFocused())
                        launchURL();
                    break;
                default:
                    break;
            }
        return super.dispatchKeyEvent(event);
    }

    public void inflateAlternateView()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.weather_card_view_today, this);
        initViews();
    }

    public void inflateView()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.weather_card_view, this);
        initViews();
    }

    /**
     * Public, but it assumes a weather layout is already inflated: it sets alpha on the day label
     * and the logo at once, so both layouts must contain those ids.
     */
    public void initViews()
    {
        this._day = (TextView) this.findViewById(R.id.day);
        // Dims the day label to 60% and, below, the logo to 90%, fixed each time the views are
        // bound.
        this._day.setAlpha(0.6F);

        this._date = (TextView) this.findViewById(R.id.date);
        this._high = (TextView) this.findViewById(R.id.high);
        this._low = (TextView) this.findViewById(R.id.low);
        this._imageView = (ImageView) this.findViewById(R.id.card_image);
        this._logoImageView = (ImageView)this.findViewById(R.id.logo_image);
        this._logoImageView.setAlpha(0.9F);

        this._humidity = (TextView) this.findViewById(R.id.humidity);
        this._wind = (TextView) this.findViewById(R.id.wind);
        this._container = (RelativeLayout) this.findViewById(R.id.chicken);
    }


    public void setDateText(String date)
    {
        this._date.setText(date);
    }

    public void setDayText(String day)
    {
        this._day.setText(day);
    }

    public void setHumidity(String humidity)
    {
        this._humidity.setText(humidity);
    }

    public void setLogoImageBitMap(Bitmap bmp)
    {
        this._logoImageView.setImageBitmap(bmp);
    }

    public void setTempHigh(String tempHigh)
    {
        this._high.setText(tempHigh);
    }

    public void setTempLow(String tempLow)
    {
        this._low.setText(tempLow);
    }

    public void setWind(String wind)
    {
        this._wind.setText(wind);
    }

}
