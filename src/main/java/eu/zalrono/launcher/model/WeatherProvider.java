package eu.zalrono.launcher.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

/**
 * Weather row items from the "weather" preferences that WeatherService.storeWeather writes: one
 * Weather per stored day, index i (keys "iWeather...") as day i + 1.
 */
public class WeatherProvider {

    private Context mContext;

    public WeatherProvider(Context cntx) {
        this.mContext = cntx;
    }

    public ArrayList<Weather> GetWeatherForecast() {
        ArrayList<Weather> items = new ArrayList<>();
        SharedPreferences prefs = mContext.getSharedPreferences("weather", Context.MODE_PRIVATE);
        // getAll, because YahooWeatherService stores "0WeatherState" as an int
        Map<String, ?> all = prefs.getAll();

        for (int i = 0; all.get(i + "WeatherIconCode") != null; i++) {
            items.add(new Weather(i + 1,
                    prefs.getFloat(i + "WeatherTempHigh", 0),
                    prefs.getFloat(i + "WeatherTempLow", 0),
                    String.valueOf(all.get(i + "WeatherState")),
                    prefs.getString(i + "WeatherIconCode", "")));
        }
        return items;
    }
}
