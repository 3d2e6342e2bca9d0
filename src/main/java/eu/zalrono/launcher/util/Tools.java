/*
 * Static helpers used across the launcher: app banners, a licence check built on a hash of the
 * device's hardware address, sorting of launch counts, grid and density sizing, and weather icon
 * drawing. It also covers version ordering, package and device checks, a preference counter and
 * toasts. Most helpers stand alone. IsProVersion chains getMacAddr and MD5_Hash, and
 * GetResourceTask loads a drawable off the main thread and hands it to an App on the main thread.
 */
package eu.zalrono.launcher.util;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import eu.zalrono.launcher.model.App;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers shared by the activities, fragments, providers and services.
 */
public class Tools {

    /**
     * Asset font used to draw the weather icon text.
     */
    private static final String WEATHER_FONT = "fonts/sfuidisplay-thin.ttf";
    /**
     * Side of the square weather bitmap in pixels; the text size and centring below are derived
     * from it.
     */
    private static final int WEATHER_ICON_SIZE = 256;

    /**
     * Bundled banner "app_" + package (dots as underscores, lower case), or null when there is none.
     */
    public static Drawable AppBanner(Context context, String packageName) {
        // For example, "com.android.chrome" becomes "app_com_android_chrome". Only drawables
        // bundled in this app's own resources are looked up.
        String name = "app_" + packageName.replace(".", "_").toLowerCase();
        int code = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        // getIdentifier returns 0 when no such resource exists.
        if (code == 0) {
            return null;
        }
        return ContextCompat.getDrawable(context, code);
    }

    /**
     * Loads a bundled banner off the main thread and puts it on the app's tile.
     */
    public static class GetResourceTask extends AsyncTask<Integer, Void, Drawable> {
        /**
         * The App whose icon and banner flag are set once loading finishes.
         */
        private Context mContext;
        private App mApp;

        public GetResourceTask(Context context, App app) {
            mContext = context;
            mApp = app;
        }

        @Override
        protected Drawable doInBackground(Integer... codes) {
            return ContextCompat.getDrawable(mContext, codes[0]);
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            if (drawable != null) {
                mApp.SetIcon(drawable);
                mApp.SetBanner(true);
            }
        }
    }

    /**
     * True only when the "PDO" hash stored in the "settings" preferences (written by the licence
     * check after the server confirmed it) matches this device's hash.
     */
    public static boolean IsProVersion(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String stored = sharedPref.getString("PDO", "");
        // An empty stored value is rejected before any hashing. Otherwise the stored string must
        // equal the MD5 hex of the hardware address joined with a fixed suffix, so a value stored
        // on another device does not match.
        return !stored.equals("") && stored.equals(MD5_Hash(getMacAddr() + "boo"));
    }

    public static String MD5_Hash(String s) {
        try {
            // The input is encoded as UTF-8 before hashing, so the result does not depend on the
            // platform charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte such as -1 into 255, printed as "ff".
                // The 16 digest bytes give 32 lowercase hex characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
            // Both checked exceptions end here, and an empty string is returned instead of a hash.
            return "";
        }
    }

    /**
     * Launch counts sorted by value, highest first.
     */
    public static HashMap<String, Integer> SortbyValues(HashMap<String, Integer> map) {
        List<Map.Entry<String, Integer>> list = new ArrayList<>(map.entrySet());
        // The comparator reverses the order of the values. Collections.sort is stable, so entries
        // with equal counts keep the input map's iteration order.
        Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                return o2.getValue().compareTo(o1.getValue());
            }
        });
        // A LinkedHashMap keeps the sorted order when iterated, even though the declared type is
        // HashMap. For example, {a=3, b=7} comes back as b=7, a=3.
        HashMap<String, Integer> sorted = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : list) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }

    public static int calculateNoOfColumns(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Width in dp: 1920 pixels at density 2.0 is 960 dp.
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        // One column per 180 dp, truncated: 960 / 180 = 5.33 gives 5. A screen under 180 dp wide
        // gives 0.
        return (int) (dpWidth / 180);
    }

    /**
     * Asks MainActivity to rebuild its rows.
     */
    public static void createRefreshBroadcast(Context context) {
        // Uses the same action string as AppManageActivity's broadcast, but with the RefreshApps
        // extra instead of BuildRows.
        Intent intent = new Intent("eu.zalrono.home.ui.activity.MainActivity");
        intent.putExtra("RefreshApps", true);
        context.sendBroadcast(intent);
    }

    /**
     * Draws a weather icon (the text of a wi_* string) in white into a square bitmap.
     */
    public static Bitmap createWeatherIcon(Context context, String text) {
        Bitmap bitmap = Bitmap.createBitmap(WEATHER_ICON_SIZE, WEATHER_ICON_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), WEATHER_FONT));
        paint.setColor(Color.WHITE);
        // First set to 75% of the side, 192 px, so that measureText below gives the width at that
        // size.
        paint.setTextSize(WEATHER_ICON_SIZE * 0.75f);
        // The icon strings are words; shrink long ones to fit the width.
        paint.setTextSize(Math.min(WEATHER_ICON_SIZE * 0.75f, WEATHER_ICON_SIZE * 0.9f * paint.getTextSize() / paint.measureText(text)));
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so this places the baseline where the glyph box is centred
        // vertically.
        float y = (WEATHER_ICON_SIZE - paint.ascent() - paint.descent()) / 2f;
        // With CENTER alignment, the x coordinate is the middle of the text.
        canvas.drawText(text, WEATHER_ICON_SIZE / 2f, y, paint);
        return bitmap;
    }

    /**
     * Hardware address of the wired or wireless interface, "" when there is none.
     */
    public static String getMacAddr() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only interfaces named eth0 or wlan0 count. The first of them in enumeration
                // order that has a hardware address wins.
                if (!nif.getName().equalsIgnoreCase("eth0") && !nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) continue;

                StringBuilder res = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon, giving AA:BB:...,
                    // and the trailing colon is then dropped.
                    res.append(String.format("%02X:", b));
                }
                // An empty address array gives an empty string instead of failing in deleteCharAt.
                if (res.length() > 0) {
                    res.deleteCharAt(res.length() - 1);
                }
                return res.toString();
            }
        } catch (Exception e) {
            // Any failure while listing interfaces is logged and falls through to the empty
            // result.
            Log.d("### DEBUG Tools", "getMacAddr " + e.getMessage());
        }
        return "";
    }

    /**
     * A version name such as 2.1.10 as one number that orders versions part by part (up to four
     * parts below 10000 each); a part that is no number throws NumberFormatException.
     */
    public static long versionNumber(String version) {
        // Splits on dots and hyphens, so "1.2-3" yields 1, 2 and 3.
        String[] parts = version.trim().split("[.-]");
        long number = 0;
        for (int i = 0; i < 4; i++) {
            // Each step shifts the number by four decimal digits. "2.1.10" gives 2, then 20001,
            // then 200010010, then 2000100100000, with the absent fourth part counted as 0. Parts
            // after the fourth are ignored.
            number = number * 10000 + (i < parts.length ? Long.parseLong(parts[i]) : 0);
        }
        return number;
    }

    public static long getMillisecondsTillNextMidnight() {
        Calendar midnight = Calendar.getInstance();
        // The day is advanced before the time fields are zeroed, which gives tomorrow at
        // 00:00:00.000 local time. At 23:30 the result is 1,800,000 ms.
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight.getTimeInMillis() - System.currentTimeMillis();
    }

    /**
     * Counts refresh broadcasts; MainActivity resets the count when it starts.
     */
    public static void incrementBroadcastCount(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The count lives in the default shared preferences, not in "settings". A missing value
        // starts from 0, so the first call stores 1.
        sharedPref.edit().putInt("pref_broadcasts_count", sharedPref.getInt("pref_broadcasts_count", 0) + 1).commit();
    }

    public static boolean isMITV() {
        // A case-insensitive substring match on the device model.
        return Build.MODEL.toUpperCase().contains("MITV");
    }

    public static boolean isPackageEnabled(String packageName, PackageManager packageManager) {
        try {
            // Returns the package's enabled flag, and false for a package that is not installed.
            return packageManager.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // Only whether the lookup succeeds matters; the returned info is discarded.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isTV(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isValidDouble(String s) {
        try {
            // Double.parseDouble accepts forms such as "1e3", "NaN" and surrounding whitespace. A
            // null string throws NullPointerException, which is not caught here.
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Lollipop or newer (leanback launch intents and banners exist).
     */
    public static boolean notKK() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Applies the "density" setting (a dpi value, "0" for the device's own) to the activity's
     * resources. Called before the activity inflates anything.
     */
    public static void setDensity(Activity activity) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        // A value that is not an integer throws NumberFormatException. "0" or a negative value
        // leaves the device density alone.
        int dpi = Integer.parseInt(sharedPref.getString("density", "0"));
        if (dpi <= 0) {
            return;
        }
        Resources res = activity.getResources();
        Configuration config = res.getConfiguration();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // The configuration and metrics objects taken from the resources are changed in place and
        // then applied together.
        config.densityDpi = dpi;
        metrics.densityDpi = dpi;
        // DENSITY_DEFAULT is 160, so a setting of 240 gives density 1.5. scaledDensity also
        // multiplies in the user's font scale.
        metrics.density = dpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        metrics.scaledDensity = metrics.density * config.fontScale;
        res.updateConfiguration(config, metrics);
    }

    public static boolean showLeanback(Context context) {
        // Leanback apps are shown unless this preference has been turned off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_show_leanback_apps", true);
    }

    public static void showLongToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
