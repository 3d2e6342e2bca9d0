// Replacement for the yweathergetter4a library (not served by any registry), written from its callers in
// this launcher: the weather of one place as the Yahoo-style source (https://yweather.example) answers it,
// current conditions and ten forecast days.
package zh.wang.android.yweathergetter4a;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WeatherInfo {
    static final int FORECAST_DAYS = 10;

    public static class ForecastInfo {
        private String mForecastDay;
        private String mForecastDate;
        private float mForecastTempHigh;
        private float mForecastTempLow;
        private String mForecastText;
        private int mForecastCode;

        /** Short English day name, e.g. "Mon". */
        public String getForecastDay() {
            return mForecastDay;
        }

        /** e.g. "05 Jan 2019", in the place's own time zone. */
        public String getForecastDate() {
            return mForecastDate;
        }

        public float getForecastTempHigh() {
            return mForecastTempHigh;
        }

        public float getForecastTempLow() {
            return mForecastTempLow;
        }

        public String getForecastText() {
            return mForecastText;
        }

        /** Yahoo condition code (0..47, 3200 when not available). */
        public int getForecastCode() {
            return mForecastCode;
        }
    }

    private String mLocationCity;
    private String mLocationCountry;
    private String mConditionTitle;
    private String mForecastURL;
    private float mCurrentTemp;
    private int mCurrentCode;
    private String mAtmosphereHumidity;
    private String mWindSpeed;
    private final ForecastInfo[] mForecasts = new ForecastInfo[FORECAST_DAYS];

    /** Reads the source's forecast answer; fewer than ten forecast days is a parsing failure. */
    static WeatherInfo parse(JSONObject json) throws JSONException {
        WeatherInfo info = new WeatherInfo();
        JSONObject location = json.getJSONObject("location");
        JSONObject now = json.getJSONObject("current_observation");
        JSONObject condition = now.getJSONObject("condition");
        info.mLocationCity = location.getString("city");
        info.mLocationCountry = location.getString("country");
        info.mConditionTitle = json.optString("title");
        info.mForecastURL = json.optString("link");
        info.mCurrentTemp = (float) condition.getDouble("temperature");
        info.mCurrentCode = condition.optInt("code", 3200);
        info.mAtmosphereHumidity = now.getJSONObject("atmosphere").getString("humidity");
        info.mWindSpeed = now.getJSONObject("wind").getString("speed");

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        long offset = location.optLong("timezone_offset", 0);
        JSONArray forecasts = json.getJSONArray("forecasts");
        if (forecasts.length() < FORECAST_DAYS) {
            throw new JSONException("forecasts: " + forecasts.length() + " days, " + FORECAST_DAYS + " expected");
        }
        for (int i = 0; i < FORECAST_DAYS; i++) {
            JSONObject day = forecasts.getJSONObject(i);
            ForecastInfo f = new ForecastInfo();
            f.mForecastDay = day.getString("day");
            f.mForecastDate = dateFormat.format(new Date((day.getLong("date") + offset) * 1000));
            f.mForecastTempHigh = (float) day.getDouble("high");
            f.mForecastTempLow = (float) day.getDouble("low");
            f.mForecastText = day.getString("text");
            f.mForecastCode = day.optInt("code", 3200);
            info.mForecasts[i] = f;
        }
        return info;
    }

    public String getLocationCity() {
        return mLocationCity;
    }

    /** Country code, e.g. "KR". */
    public String getLocationCountry() {
        return mLocationCountry;
    }

    /** e.g. "Conditions for Seoul, KR at 09:41 AM". */
    public String getConditionTitle() {
        return mConditionTitle;
    }

    /** Web page of the place's forecast. */
    public String getForecastURL() {
        return mForecastURL;
    }

    public float getCurrentTemp() {
        return mCurrentTemp;
    }

    /** Yahoo condition code of the current conditions. */
    public int getCurrentCode() {
        return mCurrentCode;
    }

    /** Relative humidity in percent, as text. */
    public String getAtmosphereHumidity() {
        return mAtmosphereHumidity;
    }

    /** Wind speed as text: km/h for Celsius queries, mph for Fahrenheit ones. */
    public String getWindSpeed() {
        return mWindSpeed;
    }

    public ForecastInfo getForecastInfo1() {
        return mForecasts[0];
    }

    public ForecastInfo getForecastInfo2() {
        return mForecasts[1];
    }

    public ForecastInfo getForecastInfo3() {
        return mForecasts[2];
    }

    public ForecastInfo getForecastInfo4() {
        return mForecasts[3];
    }

    public ForecastInfo getForecastInfo5() {
        return mForecasts[4];
    }

    public ForecastInfo getForecastInfo6() {
        return mForecasts[5];
    }

    public ForecastInfo getForecastInfo7() {
        return mForecasts[6];
    }

    public ForecastInfo getForecastInfo8() {
        return mForecasts[7];
    }

    public ForecastInfo getForecastInfo9() {
        return mForecasts[8];
    }

    public ForecastInfo getForecastInfo10() {
        return mForecasts[9];
    }
}
