/*
 * Carries one day's weather: a day number, high and low temperatures, a status text and a weather
 * code, all set once in the constructor.
 */
package eu.zalrono.launcher.model;

import android.content.Intent;

/**
 * Weather reading container
 */

public class Weather {
    public Integer mDay;
    public Float mTempHigh, mTempLow;
    public String mStatus, mWeatherCode;
    /**
     * Not assigned by the constructor, so it stays null until a caller sets it. mDay and mIntent
     * can be read only through the public fields.
     */
    public Intent mIntent;

    public Weather(Integer day,Float maxTemp, Float minTemp,String weather,String weatherCode) {
        mDay = day;
        mTempHigh = maxTemp;
        mTempLow = minTemp;
        mStatus = weather;
        mWeatherCode = weatherCode;
    }
    public String getCode(){
        return mWeatherCode;
    }
    public Float getHighTemp(){
        return mTempHigh;
    }
    public Float getLowTemp(){
        return mTempLow;
    }
    public String getStatus(){
        return mStatus;
    }
}
