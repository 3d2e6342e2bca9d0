package eu.zalrono.launcher.data;

public class AppConfig {

    public static String URL_OPEN_WEATHER = "https://api.openweathermap.org/data/2.5/forecast/daily";

    public static String URL_LOGIN = "https://app-backend.example/index.php?route=account/login/appLogin";
    public static String URL_DEFAULT = "https://app-backend.example/index.php?route=account/login/getDefault";

    // Server user register url
    public static String URL_REGISTER = "";

    public static String URL_SOCKET = "https://app-backend.example:9006";
}
