/*
 * Home-screen activity for a TV launcher that decides at creation whether the device has just
 * booted, by comparing the computed wall-clock boot time with the "LastBoot" value in the
 * "settings" preferences. After a fresh boot it starts the boot-time services and BootActivity;
 * otherwise it builds the main layout, registers its receivers, applies settings and may run a
 * ten-second countdown before opening a chosen boot app. A broadcast receiver routes refresh
 * requests to the MainFragment, and a Handler runs a weather and data refresh one minute after the
 * next midnight. A java.util.Timer ticks once a second and posts to the UI thread, where mTimer
 * counts down to the launch; mTimer of -1 means no countdown is running. On a fixed list of device
 * models it also checks for a newer version and migrates a favourite app entry.
 */
package eu.zalrono.launcher.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v17.leanback.app.BrowseFragment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.receivers.DayChangeReceiver;
import eu.zalrono.launcher.receivers.NetworkReceiver;
import eu.zalrono.launcher.services.DataService;
import eu.zalrono.launcher.services.FixyService;
import eu.zalrono.launcher.services.WeatherService;
import eu.zalrono.launcher.tasks.DRM;
import eu.zalrono.launcher.tasks.GetLatestVersion;
import eu.zalrono.launcher.tasks.InstallSystemApp;
import eu.zalrono.launcher.ui.fragment.MainFragment;
import eu.zalrono.launcher.util.Tools;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

/**
 * Its fields are shared between the lifecycle callbacks, the dialog buttons, the Timer task and
 * the broadcast receivers, and all of these except the Timer task run on the main thread.
 */
public class MainActivity extends FragmentActivity {

    private Intent dataServiceIntent;
    /**
     * Checked in onCreate. Once set to true, the "start" extra cannot trigger the boot-app prompt
     * again in this instance.
     */
    public Boolean mHasBooted = false;

    /**
     * Package name read from "BootApp" in "settings". The string "null" is the default and means
     * no boot app is configured.
     */
    private String PrefBootApp;
    private Intent weatherServiceIntent;
    private Intent fixyServiceIntent;

    private MainFragment mainFragment;

    private DayChangeReceiver timeChangedReceiver;

    private Handler midnightHandler;
    private Runnable midnightUpdate;
    private String latestVersion;

    private TextClock mClockView;
    private Intent yahooWeatherServiceIntent;
    /**
     * Seconds left in the auto-launch countdown. startLaunchApp sets it to 10. The value -1 means
     * no countdown, and the Timer task cancels itself when it sees -1.
     */
    private Integer mTimer=-1;

    /**
     * Countdown dialog. updateTime only counts while it is non-null, and startLaunchAppExec
     * dismisses it.
     */
    private Dialog mAlert;
    private String mBootApp;
    private BroadcastReceiver mBroadcastReceiver;


    private NetworkReceiver networkStateReceiver;

    protected BrowseFragment mBrowseFragment;
    private SharedPreferences sharedPref;

    public Boolean mNeedToRecreate = false;
    public Context mContext;

    /**
     * Starts the weather service at once if fine location is already granted. Otherwise it
     * requests five permissions with request code 5, and onRequestPermissionsResult then starts
     * the weather service for code 5 without looking at the grant results.
     */
    public void AskForPerms() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            executeWeatherService();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.CAMERA",
                    "android.permission.CAPTURE_AUDIO_OUTPUT",
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                      },5);
        }
    }

    /**
     * Applies F = 9C/5 + 32, so 20 °C gives 9*20/5 + 32 = 68 °F.
     */
    private float convertCelciusToFahrenheit(float celsius) {
        return ((9f * celsius) / 5f) + 32;
    }

    /**
     * Requests permissions first. For installs where Tools.IsProVersion is false, it runs the DRM
     * task with the device MAC address and waits for its reply. It then compares the reply with an
     * MD5 hash of the MAC address plus a fixed suffix. On a match it stores the hash under "PDO"
     * in "settings" and rebuilds the fragment rows.
     */
    private void doDRMCheck()
    {
        AskForPerms();

        if (!Tools.IsProVersion(mContext)) {

            DRM check = new DRM();
            String result = null;
            try {
                // get() blocks the calling thread until the AsyncTask finishes. On interruption or
                // execution failure, result stays null and nothing is stored.
                result = check.execute("https://vendor.example/drm/launcher.php?mac=" + Tools.getMacAddr()).get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            if (result != null && result != "0") {

                String result2 = Tools.MD5_Hash(Tools.getMacAddr() + "boo");

                // Store the hash in the settings if the server reply matches it
                SharedPreferences sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedPref.edit();

                // Needs an exact match after leading and trailing whitespace is trimmed from the
                // reply. commit() writes to storage synchronously before the rows are rebuilt.
                if (result.trim().equals(result2)) {
                    Tools.showLongToast(mContext, "Thank you for purchasing your DigiSender Live OS.");
                    edit.putString("PDO",result2);
                    edit.commit();

                    // The rows are rebuilt only when the fragment exists and is attached. During
                    // the boot path, mainFragment is still null.
                    if (mainFragment != null && mainFragment.isAdded()) {
                        mainFragment.rebuildRows();
                    }
                }
            }
        }
    }


    /**
     * Maps a resource name to a string resource in this package. getIdentifier returns 0 for an
     * unknown name, and getString(0) then throws Resources.NotFoundException. updateWeather uses
     * this to turn the stored icon code into text for Tools.createWeatherIcon.
     */
    private String getStringResourceByName(String aString) {
        String packageName = mContext.getPackageName();
        int resId = getResources()
                .getIdentifier(aString, "string", packageName);
        return getString(resId);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so it returns true
        // only for an existing and connected network.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Registers two receivers only on the first call, guarded by mBroadcastReceiver being null:
     * one for the launcher's own action string and a NetworkReceiver for connectivity changes.
     * onDestroy unregisters both together, using the same field as its check.
     */
    private void mainReceiver() {
            // Receive messages that trigger a rebuild of the main UI carousel and fragment.
            if (mBroadcastReceiver == null) {

                IntentFilter filter = new IntentFilter(
                        "eu.zalrono.home.ui.activity.MainActivity");

                mBroadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Each extra defaults to false. Because of the else-if chain, only the
                        // first true flag in the order RefreshApps, UpdateWeather, TimeChange,
                        // NetworkChange, BuildRows is acted on, so an intent carrying two flags
                        // triggers one action.
                        final Boolean refreshApps = intent.getBooleanExtra("RefreshApps", false);
                        final Boolean refreshWeather = intent.getBooleanExtra("UpdateWeather", false);
                        final Boolean timeChange = intent.getBooleanExtra("TimeChange", false);
                        final Boolean networkChange  = intent.getBooleanExtra("NetworkChange", false);
                        final Boolean buildRows  = intent.getBooleanExtra("BuildRows", false);

                        if (refreshApps) {
                            Log.d("### DEBUG", "mainReceiver ### received broadcast RefreshApps");
                            if (mainFragment.isAdded()) {
                                mainFragment.rebuildRows();
                            }
                        } else if (refreshWeather) {
                            Log.d("### DEBUG", "mainReceiver ### received broadcast UpdateWeather");
                            updateWeather(true);
                        } else if (timeChange) {
                            Log.d("### DEBUG", "mainReceiver ### received broadcast TimeChange");
                            // Re-arms the midnight refresh, because the pending delay was computed
                            // against the clock as it was before the change.
                            scheduleMidnightEvent();
                        } else if (networkChange) {
                            Log.d("### DEBUG", "mainReceiver ### received broadcast NetworkChange");
                            mainFragment.updateNetWorkState();
                        } else if (buildRows) {
                            Log.d("### DEBUG", "mainReceiver ### received broadcast BuildRows");
                            if (mainFragment.isAdded()) {
                                mainFragment.buildRows();
                            }
                        }
                    }
                };
                registerReceiver(mBroadcastReceiver, filter);
                networkStateReceiver = new NetworkReceiver();
                registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }

    }

    /**
     * Starts a one-second Timer with mTimer at 10, then looks up the label and icon of the boot
     * app. If the package is not found, the title stays "Null", mTimer becomes -1 and no dialog is
     * shown, so the Timer cancels itself on its next run. Otherwise it increments LaunchCount and
     * shows a dialog offering Cancel, Launch Now and Disable.
     */
    private void startLaunchApp(String mBootApp) {
        SharedPreferences sharedPref = getSharedPreferences("settings",Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = sharedPref.edit();

        final Timer timer = new Timer();
        TimerTask updateTimer = new TimerTask() {
            @Override
            public void run() {
                // The check comes before the tick, so after a cancel one more tick is still
                // posted. updateTime ignores it because mTimer is -1.
                if (mTimer == -1) timer.cancel(); // the countdown has ended
                updateTimeOnUiThread();
            }
        };

        mTimer = 10;
        // No initial delay, then a run every 1000 ms. The task runs on the Timer's own thread, so
        // every UI change goes through runOnUiThread.
        timer.schedule(updateTimer, 0,1000);

        this.mBootApp = mBootApp;
        PackageManager pm = getApplicationContext().getPackageManager();

        Drawable icon = getDrawable(android.R.drawable.ic_dialog_alert);

        String title = "Null";
        try {
            ApplicationInfo ai = pm.getApplicationInfo(mBootApp, 0);
            icon = pm.getApplicationIcon(ai);
            title = pm.getApplicationLabel(ai).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (!title.equals("Null")) {
            // LaunchCount only grows when a prompt is actually shown.
            edit.putInt("LaunchCount", sharedPref.getInt("LaunchCount", 0) + 1).commit();

            mAlert = new AlertDialog.Builder(mContext).setTitle("Starting " + title)
                    .setMessage("Starting in 10 seconds...")

                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Stops the countdown. The Timer cancels itself on its next run, and
                            // the dialog closes through the button's default dismissal.
                            mTimer = -1;
                        }
                    })
                    .setNeutralButton("Launch Now", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {

                            startLaunchAppExec();
                        }
                    })

                    // Clear the boot app so it doesn't prompt again next time
                    .setPositiveButton("Disable", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {

                            SharedPreferences sharedPref = getSharedPreferences("settings",Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = sharedPref.edit();
                            // Stores an empty string rather than "null". onCreate's check still
                            // passes, but getApplicationInfo("") then throws
                            // NameNotFoundException, so startLaunchApp shows no dialog.
                            edit.putString("BootApp","");
                            edit.commit();

                            mTimer=-1;
                        }
                    })
                    .setIcon(icon)
                    .show();
        } else {
            mTimer = -1;
        }
    }

    /**
     * Sets mTimer to -1 first so later ticks do nothing. It prefers the Leanback launch intent
     * when Tools.notKK() is true and falls back to the normal launch intent if that is null. The
     * dialog is dismissed even when neither intent exists.
     */
    private void startLaunchAppExec()
    {
        mTimer = -1;
        Intent i;

        if (Tools.notKK()) {
            i = getPackageManager().getLeanbackLaunchIntentForPackage(mBootApp);
        } else {
            i = getPackageManager().getLaunchIntentForPackage(mBootApp);
        }

        // mAlert is non-null here in both callers, because the button only exists on the shown
        // dialog and updateTime checks mAlert first.
        mAlert.dismiss();

        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(i);
        } else {
            Intent j = getPackageManager().getLaunchIntentForPackage(mBootApp);
            if (j != null) {
                j.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(j);
            }

        }

        // Overrides the transition animation of the startActivity call just made.
        fadeIn();
    }

    /**
     * Builds a new intent on each call and starts DataService. The midnight refresh calls this
     * method.
     */
    private void updateData() {
        dataServiceIntent = new Intent(mContext, DataService.class);
        startService(dataServiceIntent);
    }

    private void updateTimeOnUiThread() {
        runOnUiThread(Timer_Tick);
    }

    /**
     * Runs on the UI thread once per tick. The first tick, at time 0, turns 10 into 9, so the "10
     * seconds" text shows only until then. The tick that turns 1 into 0 opens the app, about nine
     * seconds after scheduling.
     */
    private void updateTime() {
        if (mAlert != null) {
            if (mTimer!=-1) { mTimer--; ((AlertDialog) mAlert).setMessage("Starting in " + mTimer + " seconds."); }
            if (mTimer==0) { startLaunchAppExec(); }
        }
    }

    /**
     * Can restart the weather service, then draws the cached values from the "weather"
     * preferences: an icon code mapped to a bitmap, a temperature that defaults to 0, and a city.
     * When "pref_weather" is off, the widget stays in the layout but has alpha 0 and width 0, so
     * it is invisible and takes no space.
     */
    @SuppressLint("Range")
    private void updateWeather(Boolean showUpdate) {
        if (showUpdate) {
            Log.d("### DEBUG", "updateWeather(true) executeWeatherService()");
            executeWeatherService();
        }

        PreferenceManager.setDefaultValues(mContext, R.xml.pref_weather, false);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences sharedPref2 = getSharedPreferences("weather",Context.MODE_PRIVATE);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.weather_layout);
        ImageView weatherIconView = (ImageView) findViewById(R.id.weather);
        TextView weatherTempView =(TextView) findViewById(R.id.weather_temp);

        Float temp = sharedPref2.getFloat("0WeatherTemp", 0);

        if (layout != null && weatherIconView != null && weatherTempView != null) {
            final  ViewGroup.LayoutParams params = layout.getLayoutParams();

            if(sharedPref.getBoolean("pref_weather", true)) {
                weatherIconView.setAdjustViewBounds(false);

                Bitmap bitmap = Tools.createWeatherIcon(mContext,getStringResourceByName(sharedPref2.getString("0WeatherIconCode", "wi_yahoo_30")));
                // The width of the drawable already in the view sets the size, and using it for
                // both sides gives a square bitmap. For example, a 64-pixel-wide drawable yields a
                // 64x64 icon. The view must already hold a drawable.
                int width = weatherIconView.getDrawable().getIntrinsicWidth();
                Bitmap out = Bitmap.createScaledBitmap(bitmap, width, width, true);

                weatherIconView.setImageBitmap(out);
                layout.setAlpha(0.75f);
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                layout.setAlpha(0f);
                params.width = 0;
            }
            layout.setLayoutParams(params);

            // The stored temperature is shown as is; only the unit sign follows the preference
            String tempText = sharedPref.getBoolean("pref_celcius", true) ? temp + " \u2103" : temp + " \u2109";

            if (weatherTempView != null) {
                weatherTempView .setText(tempText);
                TextView weatherLocationView = (TextView) findViewById(R.id.weather_location);
                // Shows "Unavailable" until the weather service has stored a city.
                weatherLocationView.setText(sharedPref2.getString("0WeatherCity","Unavailable"));
            }
        }
    }

    /**
     * GetLatestVersion runs in the background, and onPostExecute runs on the UI thread. Both
     * version strings go through Tools.versionNumber. Only when the current version is numerically
     * lower does the update label appear, and its click handler downloads
     * "<update_location><latest>.apk" and runs an install command.
     */
    public void checkForUpdate() {
        // The latest version is read off the main thread; the check goes on when it arrives.
        GetLatestVersion getLatestVersion = new GetLatestVersion() {
            @Override
            protected void onPostExecute(String result) {
                latestVersion = result;

                Log.d("LATEST", "LATEST " + latestVersion);

                // Both values start equal, so a failure before either assignment still leads to no
                // update being offered.
                Long currentVersionNumeric = 12345678910l;
                Long latestVersionNumeric = 12345678910l;

                try {
                    currentVersionNumeric = Tools.versionNumber(getCurrentVersionNumber(MainActivity.this));
                    latestVersionNumeric = Tools.versionNumber(latestVersion);
                } catch (NumberFormatException e) {
                    Log.d("UNABLE TO UPDATE", e.getMessage());
                    // If either string fails to parse, latest is set equal to current, and the
                    // comparison below is then false.
                    latestVersionNumeric = currentVersionNumeric; // an unreadable version is no update
                }

                try {
                    // Long < unboxes both values. Any exception in this block, such as a missing
                    // update view, is only logged.
                    if (currentVersionNumeric < latestVersionNumeric) {
                        TextView updateField = (TextView) findViewById(R.id.update);
                        updateField.setVisibility(View.VISIBLE);
                        updateField.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                InstallSystemApp installer = new InstallSystemApp();
                                try {
                                    installer.setContext(mContext, getResources().getString(R.string.app_name));
                                    // The first argument is the download URL, for example base +
                                    // "1.2.3" + ".apk". The second is a shell command: pm install
                                    // -r reinstalls Install.apk from the files directory while
                                    // keeping app data, and am start -n then reopens this activity
                                    // by component name.
                                    installer.execute(
                                            getResources().getString(R.string.update_location)
                                                    + latestVersion.trim()
                                                    + ".apk"
                                                    , "pm install -r " + new File(getFilesDir(), "Install.apk") + " && am start -n eu.zalrono.launcher/.ui.activity.MainActivity");

                                } catch (Exception e) {
                                    installer.cancel(true);
                                    e.printStackTrace();
                                    Toast.makeText(mContext, getResources().getString(R.string.update_failed),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.v("Error", e.toString());
                }
            }
        };
        getLatestVersion.setContext(mContext);
        getLatestVersion.execute();
    }

    /**
     * Ensures the new package is listed in FavouriteApps and the old one is not, saves the set,
     * and then uninstalls the old package if it is present. Set.add and Set.remove already do
     * nothing when the element is present or absent, so the contains checks do not change the
     * result.
     */
    public void checkOldYoutube() {
        SharedPreferences sharedPref = getSharedPreferences("settings",Context.MODE_PRIVATE);

        // Work on a copy; the set returned by getStringSet must not be modified
        Set<String> favouriteApps = new HashSet<String>(sharedPref.getStringSet("FavouriteApps",new HashSet<String>()));

        String oldYouTubePackage = "com.google.android.youtube.tv";
        String newYouTubePackage = "eu.zalrono.youtubebigscreen";

        if (!favouriteApps.contains(newYouTubePackage)) {
            favouriteApps.add(newYouTubePackage);
        }

        if (favouriteApps.contains(oldYouTubePackage)) {
            favouriteApps.remove(oldYouTubePackage);
        }

        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putStringSet("FavouriteApps", favouriteApps);
        edit.commit();

        PackageManager pm = mContext.getPackageManager();

        if (Tools.isPackageInstalled(oldYouTubePackage,pm)) {
            Process proc = null;
            try {
                // waitFor blocks the calling thread, here the main thread during onCreate, until
                // the pm command exits.
                proc = Runtime.getRuntime().exec("pm uninstall " + oldYouTubePackage);
                proc.waitFor();
            } catch (Exception e) {
                // Uninstall failures are ignored
            }
        }
    }

    /**
     * Builds a new intent on each call. startService on a running service delivers another start
     * request instead of creating a second instance.
     */
    public void executeWeatherService() {
        weatherServiceIntent = new Intent(mContext, WeatherService.class);
        startService(weatherServiceIntent);
    }

    // Fade when starting or closing activities.
    public void fadeIn() {
        // overridePendingTransition applies to the transition of the startActivity or finish call
        // just made.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Returns this package's versionName, or an empty string if the lookup throws.
     */
    public String getCurrentVersionNumber() {
        String MyVersion = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            MyVersion = pInfo.versionName;
        } catch (Exception e) {

        }
        return MyVersion;
    }

    /**
     * Uses the package manager of the given context but the package name of this activity.
     */
    public String getCurrentVersionNumber(Context c) {
        String MyVersion = "";
        try {
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            MyVersion = pInfo.versionName;
        } catch (Exception e) {

        }
        return MyVersion;
    }

    /**
     * Opens WebActivity with the URL from the whats_new_url resource in its "URL" extra.
     */
    public void launchWhatsNewPage() {
        Intent i = new Intent(mContext, WebActivity.class);
        i.putExtra("URL", getResources().getString(R.string.whats_new_url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
    }

    /**
     * super is never called, so Back never finishes the home activity. It goes to the fragment, or
     * is dropped when there is no fragment.
     */
    @Override
    public void onBackPressed()
    {
        if (mainFragment != null) {
            mainFragment.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tools.setDensity runs before super.onCreate and before any layout is inflated.
        Tools.setDensity(this);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // Remove notification bar.

        // Reset the broadcast counter.
        mContext = this;
        SharedPreferences sharedPref=PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sharedPref.edit();
        // The broadcast counter is reset to 0 on every creation, including the boot path.
        edit.putInt("pref_broadcasts_count", 0);
        edit.commit();

        fadeIn();

        Boolean bootFlag = false;

        Intent intent = getIntent();
        Boolean start = intent.getBooleanExtra("start", false);

        SharedPreferences sharedPref2  = getSharedPreferences("settings",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit2 = sharedPref2.edit();

        long lastBoot = sharedPref2.getLong("LastBoot", 0);
        // Wall-clock time minus time since boot is the moment the device booted. For example, now
        // = 1,000,000 ms and elapsed = 400,000 ms gives startTime = 600,000. It is saved whenever
        // it differs, so the next creation compares against this boot.
        long startTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        long discrepancy = startTime - lastBoot;

        if (startTime != lastBoot) {
            edit2.putLong("LastBoot", startTime);
            edit2.commit();
        }

        String Model = Build.MODEL.trim();

        dataServiceIntent = new Intent(this, DataService.class);
        startService(dataServiceIntent);

        // A difference of more than 250 ms either way counts as a new boot. For example, stored
        // 600,000 and computed 600,120 gives 120, which is the normal path. After a reboot, or on
        // first run when the stored value is 0, the difference is large. A manual change of the
        // wall clock also shifts startTime and leads to the boot path.
        if ((discrepancy > 250 || discrepancy < -250) && !mHasBooted) { // delta = device start time - last boot time

            fixyServiceIntent = new Intent(this, FixyService.class);
            startService(fixyServiceIntent);

            // In the boot path only activity_launch is shown and BootActivity is started. No
            // receivers are registered and mainFragment stays null in this instance.
            setContentView(R.layout.activity_launch);

            Intent i = new Intent(this,BootActivity.class);
            startActivity(i);

            bootFlag = true;
        } else {
            bootFlag = false;
        }

        if (!bootFlag || mHasBooted == true) {
            mainReceiver();
            setContentView(R.layout.activity_main);
            updateSettings();
            AskForPerms();

            // The boot-app prompt and the broadcast auto-click happen only when the creating
            // intent carries "start" = true.
            if (start && !mHasBooted && start) {
                mHasBooted = true;
                PrefBootApp = sharedPref2.getString("BootApp", "null");

                Boolean broadcast = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("pref_broadcast_boot", false);
                Log.d("### DEBUG", "BROADCAST on STARTUP " + broadcast);

                // The click on the broadcast view is simulated only on the listed models when
                // "pref_broadcast_boot" is on. On any model, an enabled broadcast preference
                // suppresses the boot-app prompt.
                if ((Model.equals("RTD1295") || Model.equals("DGXDS4K") || Model.equals("DigiSenderXDS4K") || Model.equals("DigiSender") || Model.equals("XDS4K")) && broadcast) {
                    findViewById(R.id.broadcast).performClick();
                }

                if (!PrefBootApp.equals("null") && !broadcast) {
                    startLaunchApp(PrefBootApp);
                }
            }

            // Assigned only in the main path. Methods that check mainFragment for null therefore
            // skip fragment work after the boot path.
            mainFragment = (MainFragment) getFragmentManager().findFragmentById(R.id.main_browse_fragment);

            TextView whatsNew = (TextView) findViewById(R.id.whats_new);
            whatsNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchWhatsNewPage();
                }
            });

            TextView versionView = (TextView) findViewById(R.id.version);
            String version = "v" + getCurrentVersionNumber();
            versionView.setText(version);

            versionView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                }
            });

            versionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchWhatsNewPage();
                }
            });
        }

        if (isNetworkAvailable()) {
        }

        // Runs in both the boot path and the main path, but only on the listed models, a list with
        // one more model than the broadcast list. Only exceptions thrown synchronously are caught
        // here; errors inside the asynchronous onPostExecute are not.
        if (Model.equals("RTD1295") || Model.equals("DGXDS4K") || Model.equals("DigiSenderXDS4K") || Model.equals("DigiSender") || Model.equals("XDS4K") || Model.equals("XDS4KPRO")) {

            try {
                checkForUpdate();
                checkOldYoutube();
            } catch (Exception e) {
                Log.d("UNABLE TO CHECK UPDATE", e.getMessage());
            }

        }

        Log.d("### DEBUG MainActivity OnCreate Build.MODEL", Model);
    }

    /**
     * While the fragment's overlay is "partial" or "full", every ACTION_DOWN key adds the icons
     * and is consumed. Left and right pass index 0 and 1 to toggleIcons, centre calls action, and
     * Back in "full" toggles to index 1 and then calls action. All other cases return false
     * without calling super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;

        if (event.getAction() == KeyEvent.ACTION_DOWN && mainFragment != null && mainFragment.overlayService != null &&
                (mainFragment.overlayService.visible.equals("partial") || mainFragment.overlayService.visible.equals("full"))) {
            mainFragment.overlayService.addIcons();

            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) { // left
                mainFragment.overlayService.toggleIcons(0);
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) { // right
                mainFragment.overlayService.toggleIcons(1);
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) { // ok

                mainFragment.overlayService.action();
            } else if (mainFragment.overlayService.visible.equals("full") && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                mainFragment.overlayService.toggleIcons(1);
                mainFragment.overlayService.action();
            }

            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the delivered intent so that later getIntent calls return it. onCreate, which
        // reads the "start" extra, does not run again for it.
        setIntent(intent);
    }

    @Override
    public void onDestroy() {
        // Both receivers were registered together in mainReceiver. After the boot path neither
        // exists, and the null check skips both.
        super.onDestroy();
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            unregisterReceiver(networkStateReceiver);
        }
    }

    @Override
    public void onPause() {
        // Pairs with onResume, which creates and registers a new DayChangeReceiver each time. Each
        // pause therefore unregisters the receiver registered by the latest resume.
        super.onPause();
        // Unregister for broadcast
        unregisterReceiver(timeChangedReceiver);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 20 is forwarded to the fragment. Code 5 comes from AskForPerms.
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        if (requestCode == 20) {
            if (mainFragment != null) {
                mainFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else if (requestCode == 5) {
            executeWeatherService();
        }
    }

    @Override
    public void onResume() {

        Log.d("### DEBUG", "MainActivity: OnResume");
        // Each resume registers for time zone, date and time changes, re-arms the midnight refresh
        // and reapplies the settings, which also restarts the weather service when the clock view
        // exists.
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeChangedReceiver = new DayChangeReceiver();
        registerReceiver(timeChangedReceiver, intentFilter);

        // schedule the next refresh after midnight
        scheduleMidnightEvent();

        // refresh clock, weather and background
        updateSettings();
    }

    @Override
    public void onStop() {
        Log.d("### DEBUG", "MainActivity: OnPause");

        super.onStop();
    }

    /**
     * A single shared Runnable that the Timer thread posts to the UI thread once per tick.
     */
    private Runnable Timer_Tick = new Runnable() {
        public void run() {
            updateTime();
        }
    };

    /**
     * Removes any pending refresh before posting a new one, so at most one is queued. The Runnable
     * does not reschedule itself; the next scheduling comes from onResume or a TimeChange
     * broadcast. For example, a helper result of 1,800,000 ms gives a delay of 1,860,000 ms.
     */
    public void scheduleMidnightEvent() {

        Log.d("### DEBUG", "MainActivity: scheduleMidnightEvent");
        if (midnightHandler != null) {
            midnightHandler.removeCallbacks(midnightUpdate);
        }

        // schedule execution one minute after midnight
        long delay = Tools.getMillisecondsTillNextMidnight() + (1 * 60 * 1000);

        Log.d("### DEBUG MainActivity: scheduleMidnightEvent ### delay", String.valueOf(delay));

        midnightUpdate = new Runnable() {
            public void run() {
                Log.d("### DEBUG scheduleMidnightEvent", "### run()");
                updateWeather(true);
                updateData();
            }
        };
        // new Handler() binds to the Looper of the calling thread, here the main thread, so the
        // refresh runs on the UI thread.
        midnightHandler = new Handler();
        midnightHandler.postDelayed(midnightUpdate, delay);
    }

    @SuppressLint("Range")
    public void updateSettings() {

        // The false argument makes defaults apply only if they have never been applied, so user
        // choices are kept.
        PreferenceManager.setDefaultValues(mContext, R.xml.pref_general, false);

        SharedPreferences sharedPref=PreferenceManager.getDefaultSharedPreferences(mContext);

        ImageView broadcast_button = (ImageView) findViewById(R.id.broadcast);

        if (broadcast_button != null) {
            ImageView divider = (ImageView) findViewById(R.id.XDSDivider2);

            if (divider != null) {
                broadcast_button.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);

                ImageView menu = (ImageView) findViewById(R.id.XDSMenu);

                if (menu != null) {
                    // While the broadcast button is visible, D-pad up and right from the menu move
                    // to it. When it is hidden, both are redirected to AppsMenu so that focus
                    // never targets a view that is gone.
                    menu.setNextFocusUpId(R.id.broadcast);
                    menu.setNextFocusRightId(R.id.broadcast);

                    if (sharedPref.getBoolean("pref_hide_broadcast_home", true)) {
                        broadcast_button.setVisibility(View.GONE);
                        divider.setVisibility(View.GONE);
                        menu.setNextFocusUpId(R.id.AppsMenu);
                        menu.setNextFocusRightId(R.id.AppsMenu);
                    }
                }
            }
        }


        // Show or hide search
        ImageView search = (ImageView) findViewById(R.id.XDSSearch);

        if (search != null) {
            ImageView divider0 = (ImageView) findViewById(R.id.XDSDivider0);
            if (divider0 != null) {
                // Hidden first, then shown only when "pref_show_search" is true; that preference
                // defaults to false.
                search.setVisibility(View.GONE);
                divider0.setVisibility(View.GONE);

                if (sharedPref.getBoolean("pref_show_search", false)) {
                    search.setVisibility(View.VISIBLE);
                    divider0.setVisibility(View.VISIBLE);
                }
            }
        }

        // Set clock
        mClockView = (TextClock) findViewById(R.id.clock);
        if (mClockView != null) {
            // The font is loaded from assets on every call, including every onResume.
            Typeface font = Typeface.createFromAsset(mContext.getAssets(), "fonts/sfuidisplay-thin.ttf");
            mClockView.setTypeface(font);

            // Set clock 12/24
            if (sharedPref.getBoolean("pref_24hr", true)) {
                // Both formats get the same pattern. TextClock chooses between them using the
                // system 24-hour setting, so this preference alone decides the format.
                mClockView.setFormat24Hour("k:mm");
                mClockView.setFormat12Hour("k:mm");
            } else {
                mClockView.setFormat24Hour("hh:mm a");
                mClockView.setFormat12Hour("hh:mm a");
            }

            final ViewGroup.LayoutParams params = mClockView.getLayoutParams();

            // Set clock on / off
            if (sharedPref.getBoolean("pref_show_clock", true)) {
                mClockView.setAlpha(0.7f);
                ImageView divider3 = (ImageView) findViewById(R.id.XDSDivider3);
                if (divider3 != null) { divider3.setVisibility(View.VISIBLE); }
                // As with the weather widget, the clock is hidden with alpha 0 and width 0 instead
                // of being removed.
                params.width=ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                mClockView.setAlpha(0f);
                ImageView divider3 = (ImageView) findViewById(R.id.XDSDivider3);
                if (divider3 != null) { divider3.setVisibility(View.GONE); }
                params.width=0;
            }
            mClockView.setLayoutParams(params);

            // Set weather on / off
            updateWeather(true); //        update weather widget (changes, if configuration changed)

        }

        // Refresh network state
        if (mainFragment != null) {
            // The fragment is null here during the first updateSettings call in onCreate, because
            // it is assigned later, so the network state is refreshed only on later calls.
            mainFragment.updateNetWorkState();
        }

        // Set launcher background image
        ImageView bkg = (ImageView) findViewById(R.id.background_image);
        // Reassigns the field to the "settings" preferences, which hold the background file name.
        this.sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Runs only when the fragment, the image view and a non-empty file name under the app's
        // files directory all exist.
        if (mainFragment != null && bkg != null && !this.sharedPref.getString("BackgroundImage", "").equals("")) {
            Drawable background;

            // Below API 23, Glide also loads the file into the image view, centre-cropped and
            // decoded as ARGB_8888. From API 23 up, only the BackgroundManager path below runs.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Glide.with(this).
                        load(mContext.getFilesDir().getPath() + "/" + this.sharedPref.getString("BackgroundImage", "")).asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .centerCrop()
                        .into(bkg);
            }

            // The background is replaced only when the fragment already has a default background.
            // createFromPath returns null for a file it cannot decode, and the current background
            // then stays.
            if (mainFragment.mDefaultBackground != null) {
                background = Drawable.createFromPath(mContext.getFilesDir().getPath() + "/" + this.sharedPref.getString("BackgroundImage", ""));
                if (background != null) {
                    mainFragment.mDefaultBackground = background;
                    mainFragment.mBackgroundManager.setDrawable(mainFragment.mDefaultBackground);
                }
            }
        }

    }
}
