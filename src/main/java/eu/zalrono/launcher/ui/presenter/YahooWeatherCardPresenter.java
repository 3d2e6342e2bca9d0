/*
 * Builds Leanback cards that each show one day of weather, reading stored values from the
 * "weather" shared preferences under keys prefixed by the item's day number. Icons are resolved
 * under a "wi_yahoo_" resource prefix. onCreateViewHolder must run first, because it stores the
 * context, the row's grid and the temperature unit used by binding. The first bind on a presenter
 * also rearranges the row header: it walks up from the grid to add an image view beside the header
 * title, and a flag keeps this to one time. Binding then picks a detailed layout for day 1 and a
 * compact one for later days; unbinding clears the card's children.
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
import android.support.v17.leanback.widget.RowHeaderView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.model.Weather;
import eu.zalrono.launcher.ui.view.WeatherCardView;
import eu.zalrono.launcher.util.Tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class YahooWeatherCardPresenter extends Presenter {
    private Context mContext;
    private WeatherCardView cardView;
    private HorizontalGridView horizontalGridView;
    private String unit;
    private ImageView yahoo;
    private LinearLayout headerLayout;
    private boolean yahooAdded;

    /**
     * Resolves a string resource by name at run time; the prefixed weather code passed in must
     * match a string resource declared in this package.
     */
    private String getStringResourceByName(String aString) {
        String packageName = mContext.getPackageName();
        int resId = mContext.getResources().getIdentifier(aString, "string", packageName);
        return mContext.getString(resId);
    }

    /**
     * Weighted root-mean-square of the color channels, ignoring alpha, compared against 200; fully
     * transparent (0) counts as bright. Pure blue gives sqrt(255² × .068) ≈ 66, so it is dark.
     */
    public static boolean isBrightColor(int color) {
        boolean isBright = true;
        if (Color.TRANSPARENT == color) {
            return true;
        }

        // Perceived brightness from weighted RGB components
        int[] rgb = {Color.red(color), Color.green(color), Color.blue(color)};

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
        // Add a logo view to the row header once
        if (!yahooAdded){
            // Walks two levels up from the grid saved in onCreateViewHolder to reach the view that
            // holds both the header dock and the row header title.
            View parent = (View) horizontalGridView.getParent();
            View grandParent = (View) parent.getParent();
            headerLayout = (LinearLayout) grandParent.findViewById(R.id.lb_row_container_header_dock);

            LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            RowHeaderView headerView = (RowHeaderView) grandParent.findViewById(R.id.row_header);
            // The title gets left gravity and a weight of 0.5, while the new image view gets right
            // gravity and a 20-pixel end margin, so the two sit at opposite sides of the dock.
            headerView.setGravity(Gravity.LEFT);
            headerLayoutParams.weight = 0.5f;
            headerView.setLayoutParams(headerLayoutParams);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.RIGHT;
            layoutParams.setMarginEnd(20);
            yahoo = new ImageView(mContext);
            yahoo.setLayoutParams(layoutParams);
            headerLayout.addView(yahoo);

            // The flag belongs to this presenter instance, so each presenter adds one image view
            // no matter how many cards it binds.
            yahooAdded = true;
        }

        if (o instanceof Weather) {
            Weather weather = (Weather) o;
            int day = weather.mDay;
            String date = "";
            String humidity = "";
            String wind = "";
            String tempLow;
            String tempHigh;
            String dayString = "";
            SharedPreferences mPrefs = mContext.getSharedPreferences("weather", Context.MODE_PRIVATE);

            // For today, humidity and wind are read under prefix "0" but temperatures under prefix
            // "1"; later days use their own day number, e.g. day 3 reads "3WeatherDay" and
            // "3WeatherTempLow".
            if (day == 1) {
                dayString = mContext.getString(R.string.today);
                humidity = mPrefs.getString("0WeatherHumidity", "N/A") + "%";
                wind = mPrefs.getString("0WeatherWind", "N/A");
                tempLow = String.valueOf(mPrefs.getFloat("1WeatherTempLow", 0));
                tempHigh = String.valueOf(mPrefs.getFloat("1WeatherTempHigh", 0));
            } else {
                dayString = mPrefs.getString(day + "WeatherDay", "N/A");

                // The stored day must equal the abbreviation exactly; any other value, including
                // "N/A", is displayed unchanged.
                switch (dayString) {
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

                try {
                    Locale locale = mContext.getResources().getConfiguration().locale;
                    String loadedDate = mPrefs.getString(day + "WeatherDate", "N/A");

                    String month = "";
                    String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
                    // Takes the first abbreviation contained in the stored date; with no match
                    // month stays empty and the date ends in a trailing space.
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
                        case "Oct":
                            month = mContext.getString(R.string.Oct);
                            break;
                        case "Nov":
                            month = mContext.getString(R.string.Nov);
                            break;
                        case "Dec":
                            month = mContext.getString(R.string.Dec);
                            break;
                    }

                    // Parses only a leading day number and reformats it with two digits, so a
                    // value starting "7 " gives "07". A value that does not start with a number,
                    // such as "N/A", throws ParseException, which is caught and leaves date empty.
                    Date parsedDate = new SimpleDateFormat("dd", locale).parse(loadedDate);
                    date= new SimpleDateFormat("dd", locale).format(parsedDate);


                    date = date + " " + month;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Missing temperatures default to 0 and print as "0.0" before the unit is
                // appended.
                tempLow = String.valueOf(mPrefs.getFloat(day + "WeatherTempLow", 0));
                tempHigh = String.valueOf(mPrefs.getFloat(day + "WeatherTempHigh", 0));

            }


            WeatherCardView cardView = (WeatherCardView) viewHolder.view;

            // Only day 1 gets the alternate layout together with humidity and wind; for later days
            // those values stay empty.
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
            // The code is prefixed before lookup, so code "32" resolves the string resource
            // "wi_yahoo_32", whose text is drawn into the icon.
            Bitmap icon = Tools.createWeatherIcon(mContext, getStringResourceByName("wi_yahoo_" + code));
            cardView.setLogoImageBitMap(icon);
            cardView.setTempHigh(tempHigh + unit);
            cardView.setTempLow(tempLow + unit);
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The context is kept for onBindViewHolder, including for creating the header image view
        // on the first bind.
        mContext = parent.getContext();


        WeatherCardView cardView = new WeatherCardView(parent.getContext(), null, 0);

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);

        cardView.setCardType(BaseCardView.CARD_TYPE_MAIN_ONLY);

        cardView.setClickable(true);
        parent.setLongClickable(true);

        // The grid is saved in a field because the first bind climbs from it to find the row
        // header; its 40-pixel item margin spaces the cards.
        horizontalGridView = (HorizontalGridView) parent.findViewById(R.id.row_content);
        horizontalGridView.setItemMargin(40);

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean defaultValue = true;
        // The unit is reread at each card creation into one shared field, so every later bind uses
        // the latest setting; without the key, Celsius is chosen.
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
        // before a layout is inflated.
        cardView.removeAllViews();
    }
}
