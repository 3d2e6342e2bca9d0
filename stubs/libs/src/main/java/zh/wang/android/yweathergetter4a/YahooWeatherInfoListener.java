// Replacement for the yweathergetter4a library (not served by any registry), written from its callers in
// this launcher: the callback of a YahooWeather query, called on the main thread.
package zh.wang.android.yweathergetter4a;

public interface YahooWeatherInfoListener {
    /** weatherInfo is null when errorType says why; errorType is null on success. */
    void gotWeatherInfo(WeatherInfo weatherInfo, YahooWeather.ErrorType errorType);
}
