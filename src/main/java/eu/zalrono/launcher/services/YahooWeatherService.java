/*
 * Fetches weather through the YahooWeather library and stores current conditions plus ten forecast
 * days in the "weather" SharedPreferences file. onStartCommand reads the default preferences,
 * chooses Celsius or Fahrenheit, and starts one query by GPS, by coordinates or by place name.
 * Each search method configures the YahooWeather object before querying. The library answers
 * through gotWeatherInfo, which writes the keys, logs every stored entry and stops the service. No
 * minimum interval between fetches is checked, so each start command issues a new query.
 */
package eu.zalrono.launcher.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.util.Tools;

import java.util.Map;

import zh.wang.android.yweathergetter4a.WeatherInfo;
import zh.wang.android.yweathergetter4a.YahooWeather;
import zh.wang.android.yweathergetter4a.YahooWeatherInfoListener;

public class YahooWeatherService extends Service implements YahooWeatherInfoListener {
	/**
	 * Reassigned to the "weather" preferences file in each gotWeatherInfo call.
	 */
	private SharedPreferences SharedPref;
	/**
	 * Obtained in onStartCommand from YahooWeather.getInstance(), so the search methods must run
	 * after it is set.
	 */
	private YahooWeather mYahooWeather;
	private Context mContext;

	private static double currentLat = 0;
	private static double currentLon = 0;

	/**
	 * CELSIUS or FAHRENHEIT, set in onStartCommand before any search method reads it.
	 */
	private YahooWeather.UNIT unit;

	private LocationManager mLocationManager;
	private LocationListener mLocationListener;

	/**
	 * Example: 25 °C gives 9 × 25 / 5 + 32 = 77 °F.
	 */
	private float convertCelciusToFahrenheit(float celsius) {
		return (((9f * celsius) / 5f) + 32f);
	}

	/**
	 * Example: 77 °F gives 5 × (77 − 32) / 9 = 25 °C.
	 */
	private float convertFahrenheitToCelcius(float f) {
		return (5f * (f - 32f)) / 9f;
	}

	/**
	 * Icon download, unit and search mode are set on the YahooWeather instance before every query
	 * rather than once; PLACE_NAME is not used.
	 */
	private void searchByCord(String PLACE_NAME, Double lat, Double lon) {
		mYahooWeather.setNeedDownloadIcons(true);
		mYahooWeather.setUnit(unit);
		mYahooWeather.setSearchMode(YahooWeather.SEARCH_MODE.WOEID);
		mYahooWeather.queryYahooWeatherByLatLon(getApplicationContext(), lat, lon, this);
	}

	/**
	 * GPS mode leaves finding the position to the library instead of a stored preference.
	 */
	private void searchByGPS() {
		mYahooWeather.setNeedDownloadIcons(true);
		mYahooWeather.setUnit(unit);
		mYahooWeather.setSearchMode(YahooWeather.SEARCH_MODE.GPS);
		mYahooWeather.queryYahooWeatherByGPS(getApplicationContext(), this);
	}

	/**
	 * The name is passed to the library unchanged, and the result comes back to gotWeatherInfo.
	 */
	private void searchByPlaceName(String PLACE_NAME) {
		mYahooWeather.setNeedDownloadIcons(true);
		mYahooWeather.setUnit(unit);
		mYahooWeather.setSearchMode(YahooWeather.SEARCH_MODE.PLACE_NAME);
		mYahooWeather.queryYahooWeatherByPlaceName(getApplicationContext(), PLACE_NAME, this);
	}

	@Override
	public void gotWeatherInfo(WeatherInfo wInfo, YahooWeather.ErrorType errorType) {

		// An error is only logged; if wInfo is non-null it is still stored.
		if(errorType != null)
		{
			Log.d("WeatherService",errorType.toString());
		}

		if(wInfo != null)
		{
			SharedPref = getSharedPreferences("weather", Context.MODE_PRIVATE);
			Log.d("","TESTING AFTER MIDNIGHT "+ wInfo.getForecastInfo1().getForecastDay() +" "+wInfo.getForecastInfo1().getForecastDate());
			SharedPreferences.Editor edit = SharedPref.edit();
			// Index 0 holds current conditions (temperature, humidity, wind, title, city and
			// code), while indices 1 to 10 hold the forecast days from getForecastInfo1 through
			// getForecastInfo10.
			edit.putFloat("0WeatherTemp", wInfo.getCurrentTemp());
			edit.putString("0WeatherHumidity", wInfo.getAtmosphereHumidity());
		    edit.putString("0WeatherWind", wInfo.getWindSpeed());
			edit.putFloat("1WeatherTempHigh", wInfo.getForecastInfo1().getForecastTempHigh());
			edit.putFloat("2WeatherTempHigh", wInfo.getForecastInfo2().getForecastTempHigh());
			edit.putFloat("3WeatherTempHigh", wInfo.getForecastInfo3().getForecastTempHigh());
			edit.putFloat("4WeatherTempHigh", wInfo.getForecastInfo4().getForecastTempHigh());
			edit.putFloat("5WeatherTempHigh", wInfo.getForecastInfo5().getForecastTempHigh());
			edit.putFloat("6WeatherTempHigh", wInfo.getForecastInfo6().getForecastTempHigh());
			edit.putFloat("7WeatherTempHigh", wInfo.getForecastInfo7().getForecastTempHigh());
			edit.putFloat("8WeatherTempHigh", wInfo.getForecastInfo8().getForecastTempHigh());
			edit.putFloat("9WeatherTempHigh", wInfo.getForecastInfo9().getForecastTempHigh());
			edit.putFloat("10WeatherTempHigh", wInfo.getForecastInfo10().getForecastTempHigh());
			edit.putFloat("1WeatherTempLow", wInfo.getForecastInfo1().getForecastTempLow());
			edit.putFloat("2WeatherTempLow", wInfo.getForecastInfo2().getForecastTempLow());
			edit.putFloat("3WeatherTempLow", wInfo.getForecastInfo3().getForecastTempLow());
			edit.putFloat("4WeatherTempLow", wInfo.getForecastInfo4().getForecastTempLow());
			edit.putFloat("5WeatherTempLow", wInfo.getForecastInfo5().getForecastTempLow());
			edit.putFloat("6WeatherTempLow", wInfo.getForecastInfo6().getForecastTempLow());
			edit.putFloat("7WeatherTempLow", wInfo.getForecastInfo7().getForecastTempLow());
			edit.putFloat("8WeatherTempLow", wInfo.getForecastInfo8().getForecastTempLow());
			edit.putFloat("9WeatherTempLow", wInfo.getForecastInfo9().getForecastTempLow());
			edit.putFloat("10WeatherTempLow", wInfo.getForecastInfo10().getForecastTempLow());
			edit.putString("1WeatherDate", wInfo.getForecastInfo1().getForecastDate());
			edit.putString("2WeatherDate", wInfo.getForecastInfo2().getForecastDate());
			edit.putString("3WeatherDate", wInfo.getForecastInfo3().getForecastDate());
			edit.putString("4WeatherDate", wInfo.getForecastInfo4().getForecastDate());
			edit.putString("5WeatherDate", wInfo.getForecastInfo5().getForecastDate());
			edit.putString("6WeatherDate", wInfo.getForecastInfo6().getForecastDate());
			edit.putString("7WeatherDate", wInfo.getForecastInfo7().getForecastDate());
			edit.putString("8WeatherDate", wInfo.getForecastInfo8().getForecastDate());
			edit.putString("9WeatherDate", wInfo.getForecastInfo9().getForecastDate());
			edit.putString("10WeatherDate", wInfo.getForecastInfo10().getForecastDate());
			edit.putString("1WeatherDay", wInfo.getForecastInfo1().getForecastDay());
			edit.putString("2WeatherDay", wInfo.getForecastInfo2().getForecastDay());
			edit.putString("3WeatherDay", wInfo.getForecastInfo3().getForecastDay());
			edit.putString("4WeatherDay", wInfo.getForecastInfo4().getForecastDay());
			edit.putString("5WeatherDay", wInfo.getForecastInfo5().getForecastDay());
			edit.putString("6WeatherDay", wInfo.getForecastInfo6().getForecastDay());
			edit.putString("7WeatherDay", wInfo.getForecastInfo7().getForecastDay());
			edit.putString("8WeatherDay", wInfo.getForecastInfo8().getForecastDay());
			edit.putString("9WeatherDay", wInfo.getForecastInfo9().getForecastDay());
			edit.putString("10WeatherDay", wInfo.getForecastInfo10().getForecastDay());
			edit.putString("1WeatherState", wInfo.getForecastInfo1().getForecastText());
			edit.putString("2WeatherState", wInfo.getForecastInfo2().getForecastText());
			edit.putString("3WeatherState", wInfo.getForecastInfo3().getForecastText());
			edit.putString("4WeatherState", wInfo.getForecastInfo4().getForecastText());
			edit.putString("5WeatherState", wInfo.getForecastInfo5().getForecastText());
			edit.putString("6WeatherState", wInfo.getForecastInfo6().getForecastText());
			edit.putString("7WeatherState", wInfo.getForecastInfo7().getForecastText());
			edit.putString("8WeatherState", wInfo.getForecastInfo8().getForecastText());
			edit.putString("9WeatherState", wInfo.getForecastInfo9().getForecastText());
			edit.putString("10WeatherState", wInfo.getForecastInfo10().getForecastText());
			edit.putInt("1WeatherCode", wInfo.getForecastInfo1().getForecastCode());
			edit.putInt("2WeatherCode", wInfo.getForecastInfo2().getForecastCode());
			edit.putInt("3WeatherCode", wInfo.getForecastInfo3().getForecastCode());
			edit.putInt("4WeatherCode", wInfo.getForecastInfo4().getForecastCode());
			edit.putInt("5WeatherCode", wInfo.getForecastInfo5().getForecastCode());
			edit.putInt("6WeatherCode", wInfo.getForecastInfo6().getForecastCode());
			edit.putInt("7WeatherCode", wInfo.getForecastInfo7().getForecastCode());
			edit.putInt("8WeatherCode", wInfo.getForecastInfo8().getForecastCode());
			edit.putInt("9WeatherCode", wInfo.getForecastInfo9().getForecastCode());
			edit.putInt("10WeatherCode", wInfo.getForecastInfo10().getForecastCode());
			// The single forecast URL is stored under "1Link".
			edit.putString("1Link", wInfo.getForecastURL());
			edit.putString("0WeatherTitle", wInfo.getConditionTitle());
			edit.putString("0WeatherCity", wInfo.getLocationCity());

			// 0WeatherState holds an int condition code, while 1WeatherState to 10WeatherState
			// hold text.
			edit.putInt("0WeatherState", wInfo.getCurrentCode());

			// commit writes synchronously, so the values read back for logging below include this
			// batch.
			edit.commit();

			// Dumps every key in the "weather" file to the debug log, including keys written by
			// earlier runs.
			Map<String, ?> keys = SharedPref.getAll();

			for(Map.Entry<String, ?> entry : keys.entrySet()){
				Log.d("WeatherService", entry.getKey() + ": " + entry.getValue().toString());
			}
		}
		// stopSelf runs whether or not wInfo was null, ending the service after each callback.
		stopSelf();

	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mContext = this;
		mYahooWeather = YahooWeather.getInstance();

		PreferenceManager.setDefaultValues(mContext, R.xml.pref_weather, false);
		SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(mContext);

		// Runs if either weather preference is on, and both default to true when unset; with
		// neither on, no query is made, so gotWeatherInfo and its stopSelf never run.
		if (prefManager.getBoolean("pref_weather", true) == true || prefManager.getBoolean("pref_weather_rows", true) == true ) {
			Boolean useCelsius = prefManager.getBoolean("pref_celcius", true);

			if (useCelsius)
				unit = YahooWeather.UNIT.CELSIUS;
			else
				unit = YahooWeather.UNIT.FAHRENHEIT;

			// Auto-detect defaults to on.
			if(prefManager.getBoolean("pref_location_autodetect",true) == true)
			{
				searchByGPS();
				Log.d("WeatherService","Searching by auto location result");
			}
			else {
				// Falls back to "Souel" when pref_location is unset. The value counts as
				// coordinates only if splitting on commas gives at least two parts and the first
				// two parse as doubles, e.g. "37.5,127.0"; otherwise it is sent as a place name.
				final String place_geo = prefManager.getString("pref_location", "Souel");
				String[] geo_coordinates = place_geo.split(",");
				// location preference does not has lat long set with it, check if it is a place name
				if (!(geo_coordinates.length > 1 && Tools.isValidDouble(geo_coordinates[0]) && Tools.isValidDouble(geo_coordinates[1]))) {
					// try to search by name
					searchByPlaceName(prefManager.getString("pref_location","Souel"));
					Log.d("WeatherService", "Searching by place name : " + prefManager.getString("pref_location","Souel"));

				}
				else {
					// we have lat and long, search by the lat long
					searchByCord("", Double.parseDouble(geo_coordinates[0]), Double.parseDouble(geo_coordinates[1]));
					Log.d("WeatherService", "Searching by coordinates : " + place_geo);
				}
			}
		}

		// START_STICKY lets the system restart the service; because gotWeatherInfo calls stopSelf,
		// the service ends once a query is answered.
		return Service.START_STICKY;
	}

}
