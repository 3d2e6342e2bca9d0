/*
 * Builds Leanback cards that each show one day of weather. The values come from the "weather"
 * shared preferences, while the bound Weather item supplies only its day number and icon code.
 * onCreateViewHolder runs first: it stores the context, spaces the row's grid and picks the
 * temperature unit that onBindViewHolder later appends. Binding uses a detailed layout with
 * humidity and wind for day 1 and a compact one for later days, whose weekday and month names are
 * found by searching the stored date text. Unbinding clears the card's child views, so the next
 * bind starts from an empty card.
 */
package eu.zalrono.launcher.ui.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v17.leanback.widget.BaseCardView;
import android.support.v17.leanback.widget.HorizontalGridView;
import android.support.v17.leanback.widget.Presenter;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.model.Weather;
import eu.zalrono.launcher.ui.view.WeatherCardView;
import eu.zalrono.launcher.util.Tools;

import java.util.Locale;

public class WeatherCardPresenter extends Presenter {
    private Context mContext;
    private WeatherCardView cardView;
    private HorizontalGridView horizontalGridView;
    private String unit;
    private ImageView yahoo;
    private LinearLayout headerLayout;
    private boolean yahooAdded;

    /**
     * Resolves a string resource by its name at run time, so the name passed in must match a
     * string resource declared in this package; the weather code is turned into icon text this
     * way.
     */
    private String getStringResourceByName(String aString) {
        String packageName = mContext.getPackageName();
        int resId = mContext.getResources().getIdentifier(aString, "string", packageName);
        return mContext.getString(resId);
    }

    /**
     * Judges lightness by a weighted root-mean-square of the red, green and blue channels,
     * ignoring alpha; the weights add up to 1, so white scores 255. Fully transparent (0) counts
     * as bright without any calculation.
     */
    public static  boolean isBrightColor(int color) {
        boolean isBright = true;
        if (Color.TRANSPARENT == color) {
            return true;
        }

        // Perceived brightness from weighted RGB components
        int[] rgb = {Color.red(color), Color.green(color), Color.blue(color)};

        // Worked numbers: pure red gives sqrt(255² × .241) ≈ 125, below 200, so it is dark; pure
        // green gives ≈ 211, so it is bright.
        int brightness = (int) Math.sqrt(
                rgb[0] * rgb[0] * .241 +
                        rgb[1] * rgb[1] * .691 +
                        rgb[2] * rgb[2] * .068);

        if (brightness < 200) {
            isBright = false;
        }

        return isBright;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {
        // Items of any other type are skipped and the card is left untouched.
        if (o instanceof Weather) {
            Weather weather = (Weather) o;
            int day = weather.mDay;
            String date = "";
            String humidity = "";
            String wind = "";
            String tempHigh;
            String tempLow;
            String dayString = "";
            // Keys are a forecast index followed by a field name, e.g. "0WeatherHumidity" for
            // today or "2WeatherDate" for day 3.
            SharedPreferences mPrefs = mContext.getSharedPreferences("weather", Context.MODE_PRIVATE);

            if (day == 1) {
                dayString = mContext.getString(R.string.today);
                // The percent sign is appended unconditionally, so a missing value shows as
                // "N/A%".
                humidity = mPrefs.getString("0WeatherHumidity", "N/A") + "%";
                wind = mPrefs.getString("0WeatherWind", "N/A");
                tempLow = String.valueOf(mPrefs.getFloat("0WeatherTempLow", 0));
                tempHigh = String.valueOf(mPrefs.getFloat("0WeatherTempHigh", 0));
                Log.d("WeatherCardPresenter", "TODAY WEATHER " + humidity + " " + wind + " " + tempHigh);
            } else {
                // Day numbers start at 1 for today while stored keys start at 0, so day 3 reads
                // keys prefixed "2".
                int forecastIndex = day - 1;
                dayString = mPrefs.getString(forecastIndex + "WeatherDate", "N/A");
                String[] daysOfWeek = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
                String matchedDay = "";
                // Takes the first abbreviation found anywhere in the stored date; with no match,
                // matchedDay stays empty, no case below applies and the raw stored text (or "N/A")
                // is displayed.
                for (int i = 0; i < daysOfWeek.length; i++) {
                    String x = daysOfWeek[i];
                    if (dayString.contains(x)) {
                        matchedDay = x;
                        break;
                    }
                }
                switch (matchedDay) {
                    case "Mon":
                        dayString = mContext.getString(R.string.monday);
                        break;
                    case "Tue":
                        dayString = mContext.getString(R.string.tuesday);
                        break;
                    case "Wed":
                        dayString = mContext.getString(R.string.wednesday);
                        break;
                    case "Thu":
                        dayString = mContext.getString(R.string.thursday);
                        break;
                    case "Fri":
                        dayString = mContext.getString(R.string.friday);
                        break;
                    case "Sat":
                        dayString = mContext.getString(R.string.saturday);
                        break;
                    case "Sun":
                        dayString = mContext.getString(R.string.sunday);
                        break;
                }

                Log.d("WeatherCardPresenter", "DAY: " + dayString);
                try {
                    Locale locale = mContext.getResources().getConfiguration().locale;
                    String loadedDate = mPrefs.getString(forecastIndex + "WeatherDate", "N/A");

                    String month = "";
                    String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
                    // Same substring search as for weekdays; with no match month stays empty and
                    // the shown date ends in a trailing space.
                    for (int i = 0; i < months.length; i++) {
                        String x = months[i];
                        if (loadedDate.contains(x)) {
                            month = x;
                            break;
                        }
                    }
                    switch (month) {
                        case "Jan":
                            month = mContext.getString(R.string.Jan);
                            break;
                        case "Feb":
                            month = mContext.getString(R.string.Feb);
                            break;
                        case "Mar":
                            month = mContext.getString(R.string.Mar);
                            break;
                        case "Apr":
                            month = mContext.getString(R.string.Apr);
                            break;
                        case "May":
                            month = mContext.getString(R.string.May);
                            break;
                            case "Jun":
                            month = mContext.getString(R.string.Jun);
                            break;
                        case "Jul":
                            month = mContext.getString(R.string.Jul);
                            break;
                        case "Aug":
                            month = mContext.getString(R.string.Aug);
                            break;
                        case "Sep":
                            month = mContext.getString(R.string.Sep);
                            break;
                        case  "Oct":
                            month = mContext.getString(R.string.Oct);
                            break;
                        case "Nov":
                            month = mContext.getString(R.string.Nov);
                            break;
                        case "Dec":
                            month = mContext.getString(R.string.Dec);
                            break;
                    }

                    // Keeps the last three characters with surrounding spaces removed: a stored
                    // value ending in " 14" yields "14", which then becomes "14" plus the
                    // localized month name. A value shorter than three characters throws here; the
                    // catch below then leaves date empty.
                    date = loadedDate.substring(loadedDate.length() - 3).trim();


                    date = date + " " + month;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Missing temperatures default to 0 and print as "0.0"; String.valueOf keeps the
                // float's decimal part, so 21.5 becomes "21.5" before the unit is appended.
                tempLow = String.valueOf(mPrefs.getFloat(forecastIndex + "WeatherTempLow", 0));
                tempHigh = String.valueOf(mPrefs.getFloat(forecastIndex + "WeatherTempHigh", 0));

            }


            WeatherCardView cardView = (WeatherCardView) viewHolder.view;

            // Only day 1 gets the alternate layout together with humidity and wind; for other days
            // those strings stay empty and are not used.
            if (day == 1) {
                cardView.inflateAlternateView();
                cardView.setHumidity(humidity);
                cardView.setWind(wind);
            } else {
                cardView.inflateView();
            }

            cardView.setDayText(dayString);
            cardView.setDateText(date);
            String code = weather.getCode();
            // The item's code names a string resource whose text is rendered into the icon bitmap.
            Bitmap icon = Tools.createWeatherIcon(mContext, getStringResourceByName(code));
            cardView.setLogoImageBitMap(icon);
            cardView.setTempHigh(tempHigh + unit);
            cardView.setTempLow(tempLow + unit);
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The context is kept for onBindViewHolder, so binding relies on this method having run at
        // least once on this presenter.
        mContext = parent.getContext();


        WeatherCardView cardView = new WeatherCardView(parent.getContext(), null, 0) {
            @Override
            public void setSelected(boolean selected) {
                super.setSelected(selected);
            }
        };

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);

        cardView.setCardType(BaseCardView.CARD_TYPE_MAIN_ONLY);

        cardView.setClickable(true);
        parent.setLongClickable(true);

        // The grid is looked up from the parent passed in; its 40-pixel item margin sets the gap
        // between cards.
        horizontalGridView = (HorizontalGridView) parent.findViewById(R.id.row_content);
        horizontalGridView.setItemMargin(40);

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean defaultValue = true;
        // The unit is reread each time a card is created and kept in one shared field, so every
        // later bind uses the most recently read setting; without the key, Celsius is chosen.
        boolean celsius = mPrefs.getBoolean("pref_celcius", defaultValue);

        if (celsius) {
            unit = "°C";
        } else {
            unit = "°F";
        }

        return new ViewHolder(cardView);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        WeatherCardView cardView = (WeatherCardView) viewHolder.view;
        // Clears the children added during binding, so each new bind starts from an empty card
        // before inflateView or inflateAlternateView runs.
        cardView.removeAllViews();
    }
}
