/*
 * Holds the endpoint addresses the launcher reads for weather forecasts, account login and
 * defaults, the socket connection, news and video content, and the latest-version check.
 */
package eu.zalrono.launcher.data;

public class AppConfig {

    /**
     * These fields are public and not final, so any code can reassign them at runtime and later
     * readers see the last value stored.
     */
    public static String URL_OPEN_WEATHER = "https://api.openweathermap.org/data/2.5/forecast/daily";

    public static String URL_LOGIN = "https://app-backend.example/index.php?route=account/login/appLogin";
    public static String URL_DEFAULT = "https://app-backend.example/index.php?route=account/login/getDefault";

    // Server user register url
    public static String URL_REGISTER = "";

    public static String URL_SOCKET = "https://app-backend.example:9006";

    public static String URL_NEWS = "https://app-backend.example/index.php?route=content/news";
    public static String URL_VIDEOS = "https://app-backend.example/index.php?route=content/videos";

    public static String URL_LATEST_VERSION = "https://app-backend.example/updates/launcher/latest.txt";
}
