/*
 * Builds the launcher's settings screen as a header-based PreferenceActivity. Each nested fragment
 * loads one preference XML and attaches listeners that write SharedPreferences, update summaries,
 * start services or send broadcasts addressed to the home activity. Two statics tie the pieces
 * together. mContext is the application context set in onCreate, which the fragments' listeners
 * use to broadcast and start services. lowerMenu is set true when every fragment except
 * DeveloperPreferenceFragment is created, and is read by the back and up handlers to decide
 * between leaving settings and reopening the header list.
 */
package eu.zalrono.launcher.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.services.DataService;
import eu.zalrono.launcher.services.WeatherService;
import eu.zalrono.launcher.tasks.GetLatestVersion;
import eu.zalrono.launcher.tasks.InstallSystemApp;
import eu.zalrono.launcher.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.VideoCapturerAndroid;

import zh.wang.android.yweathergetter4a.WeatherInfo;
import zh.wang.android.yweathergetter4a.YahooWeather;
import zh.wang.android.yweathergetter4a.YahooWeatherInfoListener;

public class ConfigActivity extends PreferenceActivity {

    /**
     * Application context captured in ConfigActivity.onCreate. It is static so the static nested
     * fragments and their anonymous listeners can reach it without an activity reference. Because
     * it is the application context, it does not refer to any one activity instance.
     */
    private static Context mContext;

    /**
     * Boxed flag that is true while a sub-screen fragment is showing and false at the header list.
     * It stays null until onCreate first assigns it, and onBackPressed and onOptionsItemSelected
     * unbox it, so both rely on onCreate having run.
     */
    private static Boolean lowerMenu;
    /**
     * Shared summary updater. For a ListPreference it shows the human-readable entry whose value
     * matches, or no summary when the value is not listed. For example, with entries
     * {"Small","Large"} and values {"s","l"}, "l" finds index 1 and shows "Large", while "x" finds
     * -1 and shows null. Any other preference shows the raw string.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // The value must be non-null, because toString is called on it before any type check.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0
                        ? listPreference.getEntries()[index]
                        : null);
            }
            else {
                preference.setSummary(stringValue);
            }
            // Returning true tells the framework to go on and persist the new value.
            return true;
        }
    };

    /**
     * Attaches the shared listener, then calls it once with the currently stored value so the
     * summary is right before any edit. It reads that value with getString and defaults to "", so
     * it suits preferences saved as strings; an unset key shows an empty summary.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Reports false for every context, so onIsMultiPane keeps the single-pane layout where the
     * header list and each fragment take the whole screen in turn.
     */
    private static boolean isXLargeTablet(Context context) {
        return false;
    }

    /**
     * getActionBar can return null when the theme has no action bar, hence the check before
     * enabling the up arrow.
     */
    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * PreferenceActivity calls this before instantiating a fragment named by a header or an intent
     * extra, and refuses any class not accepted here. Each class added to the headers must also be
     * added to this list. WeatherPreferenceFragment_2 is not listed, so a request naming it is
     * rejected.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || WeatherPreferenceFragment.class.getName().equals(fragmentName)
                || NetworkPreferenceFragment.class.getName().equals(fragmentName)
                || DeveloperPreferenceFragment.class.getName().equals(fragmentName)
                || AboutPreferenceFragment.class.getName().equals(fragmentName)
                || SupportPreferenceFragment.class.getName().equals(fragmentName)

                || AppearancePreferenceFragment.class.getName().equals(fragmentName)
                || ContentPreferenceFragment.class.getName().equals(fragmentName)
                || BroadcastPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * At the header list lowerMenu is false, so back just finishes. Inside a sub-screen it clears
     * the flag, finishes, and starts a new ConfigActivity. That way the user comes back to the
     * header list instead of leaving settings. FLAG_ACTIVITY_CLEAR_TOP removes activities above an
     * existing ConfigActivity in the task.
     */
    @Override
    public void onBackPressed() {
        if (!lowerMenu) {
            finish();
        }
        else {
            lowerMenu = false;
            finish();
            Intent i = new Intent(mContext, ConfigActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }

        // The framework's own back handling still runs after either branch.
        super.onBackPressed();
    }

    /**
     * Headers come from R.xml.pref_headers. Each header names the fragment that opens for it, and
     * that fragment must pass isValidFragment.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * Runs before any fragment is created, so it is where the two statics the fragments and
     * handlers read get their first values.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(true);
        setTitle(R.string.title_activity_config);
        // Stored as the application context so fragment listeners can keep using it after this
        // activity finishes.
        mContext = getApplicationContext();
        // Starting state is the header list; each sub-screen fragment flips this to true in its
        // own onCreate.
        lowerMenu = false;
    }

    /**
     * Always false through isXLargeTablet, so headers and fragments never share the screen.
     */
    @Override
    public boolean onIsMultiPane() {
        return isXLargeTablet(this);
    }

    /**
     * A Home key-down finishes settings. super still sees every key, but returning true reports
     * each press as consumed whatever super decided.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_HOME) {
            Intent intent = new Intent("eu.zalrono.home.ui.activity.MainActivity");
            intent.putExtra("SettingChange", true);
            finish();
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {

        }
        super.onKeyDown(keyCode, event);
        return true;
    }

    /**
     * The action-bar up button (android.R.id.home) follows the same rule as onBackPressed. At the
     * header list it finishes. In a sub-screen it restarts ConfigActivity to return to the
     * headers. Every item, home included, is then passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                if (!lowerMenu) {
                    finish();
                }
                else {
                    lowerMenu = false;
                    finish();
                    Intent i = new Intent(mContext, ConfigActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Settings for capture and broadcasting: camera source, capture resolution limits, scaling
     * type and audio-processing toggles. Choices made in list dialogs are saved through one editor
     * created in onCreate and shared by those dialog listeners. Preference summaries show the
     * stored strings or booleans.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class BroadcastPreferenceFragment extends PreferenceFragment {
        /**
         * Dialog labels for the capture sources. Index 0 is the label "HDMI IN", which stands for
         * device 0.
         */
        String[]                sourcesArray;
        /**
         * Name VideoCapturerAndroid reports for device 0. This name is what gets stored when "HDMI
         * IN" is picked, and it is mapped back to that label for display.
         */
        String                  HDMIRealName;
        /**
         * Working list that is turned into sourcesArray: the "HDMI IN" label first, then the other
         * device names.
         */
        ArrayList<String>       sources;
        Preference              pref;
        Preference              prefEchoCancellation;
        Preference              prefNoiseSuppression;
        Preference              prefHighPass;
        Preference              prefTypingDetection;
        Preference              prefAudioMirroring;
        Preference              prefAutoGain;
        /**
         * Assigned in setBroadcastingPreferences, which onCreate calls before creating the shared
         * editor from this field.
         */
        SharedPreferences       sharedPreferences;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_broadcasting);
            setHasOptionsMenu(true);

            // Marks a sub-screen so back and up reopen the header list.
            lowerMenu = true;

            // Must run first: it assigns sharedPreferences, which is null until then and from
            // which the shared editor just below is created.
            setBroadcastingPreferences();
            // Display current input source
            final SharedPreferences.Editor Edit = sharedPreferences.edit();
            // Reassigns the same preference store setBroadcastingPreferences already loaded.
            sharedPreferences = getPreferenceManager().getSharedPreferences();
            sources = new ArrayList<>();
            // Device 0 is always offered as "HDMI IN", and devices 1 to count-1 keep their
            // reported names. For example, with three devices named A, B and C the list reads
            // "HDMI IN", B, C, and A is remembered as HDMIRealName.
            sources.add("HDMI IN");
            HDMIRealName = VideoCapturerAndroid.getDeviceName(0);

            int deviceCount = VideoCapturerAndroid.getDeviceCount();
            // Starts at 1 because device 0 is already represented by the "HDMI IN" label.
            for(int i=1;i<deviceCount;i++) {
                sources.add(VideoCapturerAndroid.getDeviceName(i));
            }
            sourcesArray = new String[sources.size()];
            sourcesArray = sources.toArray(sourcesArray);

            // The stored value is a real device name. When it equals device 0's name the summary
            // shows the label "HDMI IN" instead, and when nothing is saved the default is already
            // that label.
            String currentSource = sharedPreferences.getString("Camera Source", "HDMI IN");
            if (currentSource.equals(HDMIRealName)) {
                currentSource = "HDMI IN";
            }
            final Preference sourcePreference = getPreferenceScreen().findPreference("broadcast_source");
            sourcePreference.setSummary(currentSource);
            sourcePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Lists the sources in a cancelable dialog. A pick saves "Camera Source" and
                    // updates the summary, while cancelling changes nothing.
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.select_source).setCancelable(true).setItems(sourcesArray, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            String select = sourcesArray[i];
                            // This compares references. It matches the first entry because that
                            // element is the same interned "HDMI IN" literal added to sources
                            // above.
                            if (select == "HDMI IN") {
                                Edit.putString("Camera Source", HDMIRealName);
                            } else {
                                Edit.putString("Camera Source", sourcesArray[i]);
                            }
                            // Edit is the single editor created in onCreate. commit writes
                            // synchronously before the summary is updated.
                            Edit.commit();
                            sourcePreference.setSummary(select);
                        }
                    }) .show();
                    return true;
                }
            });

            // Min Width
            final String[] widthArray = getResources().getStringArray(R.array.width_array);
            // Width and height pickers share one pattern. The summary shows the stored string,
            // with defaults of 1920 and 3840 for width and 1080 and 2160 for height. A click opens
            // a list built from a string-array resource, and the picked string is saved and shown.
            // Min and max of one dimension share an array and are saved independently.
            final Preference minWidthPreference = getPreferenceScreen().findPreference("min_width");
            minWidthPreference.setSummary(sharedPreferences.getString("pref_min_width", "1920"));
            minWidthPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.min_width).setCancelable(true).setItems(widthArray, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int selected) {
                            String select = widthArray[selected];
                            Edit.putString("pref_min_width", select);
                            Edit.commit();
                            minWidthPreference.setSummary(select);
                        }
                    }) .show();
                    return true;
                }
            });

            // Max Width
            final Preference maxWidthPreference = getPreferenceScreen().findPreference("max_width");
            // Max width uses the same widthArray as min width, with a default of 3840 when nothing
            // is saved.
            maxWidthPreference.setSummary(sharedPreferences.getString("pref_max_width", "3840"));
            maxWidthPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.max_width).setCancelable(true).setItems(widthArray, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int selected) {
                            String select = widthArray[selected];
                            Edit.putString("pref_max_width", select);
                            Edit.commit();
                            maxWidthPreference.setSummary(select);
                        }
                    }) .show();
                    return true;
                }
            });

            // Min Height
            final String[] heightArray = getResources().getStringArray(R.array.height_array);
            final Preference minHeightPreference = getPreferenceScreen().findPreference("min_height");
            // Height choices come from R.array.height_array, and min height shows 1080 until a
            // value is saved.
            minHeightPreference.setSummary(sharedPreferences.getString("pref_min_height", "1080"));
            minHeightPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.min_height).setCancelable(true).setItems(heightArray, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int selected) {
                            String select = heightArray[selected];
                            Edit.putString("pref_min_height", select);
                            Edit.commit();
                            minHeightPreference.setSummary(select);
                        }
                    }) .show();
                    return true;
                }
            });

            // Max height
            final Preference maxHeightPreference = getPreferenceScreen().findPreference("max_height");
            // Max height shares heightArray with min height and shows 2160 until a value is saved.
            maxHeightPreference.setSummary(sharedPreferences.getString("pref_max_height", "2160"));
            maxHeightPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.max_height).setCancelable(true).setItems(heightArray, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int selected) {
                            String select = heightArray[selected];
                            Edit.putString("pref_max_height", select);
                            Edit.commit();
                            maxHeightPreference.setSummary(select);
                        }
                    }) .show();
                    return true;
                }
            });

            // Scaling type
            final String[] scalingArray = getResources().getStringArray(R.array.scaling_array);
            // Scaling choices come from R.array.scaling_array, and the summary falls back to
            // "Balanced" when nothing is saved.
            final Preference scalingPreference = getPreferenceScreen().findPreference("scaling_type");
            scalingPreference.setSummary(sharedPreferences.getString("pref_scaling_type", "Balanced"));
            scalingPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.scaling_type).setCancelable(true).setItems(scalingArray, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int selected) {
                            String select = scalingArray[selected];
                            Edit.putString("pref_scaling_type", select);
                            Edit.commit();
                            scalingPreference.setSummary(select);
                        }
                    }) .show();
                    return true;
                }
            });

            // Audio preset for HDMI. It ticks or clears the six checkboxes, then writes the same
            // booleans under the same keys through a local editor and commits them together. The
            // summaries set in setBroadcastingPreferences are not touched here.
            findPreference(getString(R.string.pref_optimised_HDMI)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // This local editor shadows the shared Edit for the length of this listener.
                    final SharedPreferences.Editor Edit = sharedPreferences.edit();
                    ((CheckBoxPreference)findPreference("pref_echo_cancellation")).setChecked(false);
                    ((CheckBoxPreference)findPreference("pref_noise_suppression")).setChecked(true);
                    ((CheckBoxPreference)findPreference("pref_high_pass")).setChecked(true);
                    ((CheckBoxPreference)findPreference("pref_typing_detection")).setChecked(true);
                    ((CheckBoxPreference)findPreference("pref_audio_mirroring")).setChecked(false);
                    ((CheckBoxPreference)findPreference("pref_auto_gain")).setChecked(true);

                    Edit.putBoolean("pref_echo_cancellation", false);
                    Edit.putBoolean("pref_noise_suppression", true);
                    Edit.putBoolean("pref_high_pass", true);
                    Edit.putBoolean("pref_typing_detection", true);
                    Edit.putBoolean("pref_audio_mirroring", false);
                    Edit.putBoolean("pref_auto_gain", true);

                    Edit.commit();
                    return true;
                }
            });

            // Video preset that restores the capture limits (1920x1080 minimum, 3840x2160 maximum)
            // and the scaling type. The five summaries are set by hand because they only show what
            // this fragment writes into them.
            findPreference(getString(R.string.pref_optimised_video_HDMI)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Edit.putString("pref_min_width", "1920");
                    Edit.putString("pref_max_width", "3840");
                    Edit.putString("pref_min_height", "1080");
                    Edit.putString("pref_max_height", "2160");
                    // Stores "Balanced (Default)", a different string from the "Balanced" fallback
                    // shown when the key was never saved.
                    Edit.putString("pref_scaling_type", "Balanced (Default)");
                    Edit.commit();
                    // update strings
                    minWidthPreference.setSummary("1920");
                    maxWidthPreference.setSummary("3840");
                    minHeightPreference.setSummary("1080");
                    maxHeightPreference.setSummary("2160");
                    scalingPreference.setSummary("Balanced (Default)");
                    return true;
                }
            });
        }

        /**
         * Loads the preference store and shows each toggle's current boolean as its summary text,
         * "true" or "false". The fallbacks here apply only to keys never saved: false for boot,
         * LAN, echo cancellation and audio mirroring, and true for the rest. The pref field is
         * reused for the first two keys.
         */
        public void setBroadcastingPreferences() {
            sharedPreferences = getPreferenceManager().getSharedPreferences();
            pref = findPreference("pref_broadcast_boot");
            pref.setSummary(String.valueOf(sharedPreferences.getBoolean("pref_broadcast_boot", false)));
            pref = findPreference("pref_lan");
            pref.setSummary(String.valueOf(sharedPreferences.getBoolean("pref_lan", false)));
            prefEchoCancellation = findPreference("pref_echo_cancellation");
            prefEchoCancellation.setSummary(String.valueOf(sharedPreferences.getBoolean("pref_echo_cancellation", false)));
            prefNoiseSuppression = findPreference("pref_noise_suppression");
            prefNoiseSuppression.setSummary(String.valueOf(sharedPreferences.getBoolean("pref_noise_suppression", true)));
            prefHighPass = findPreference("pref_high_pass");
            prefHighPass.setSummary(String.valueOf(sharedPreferences.getBoolean("pref_high_pass", true)));
            prefTypingDetection = findPreference("pref_typing_detection");
            prefTypingDetection.setSummary(String.valueOf(sharedPreferences.getBoolean("pref_typing_detection", true)));
            prefAudioMirroring = findPreference("pref_audio_mirroring");
            prefAudioMirroring.setSummary(String.valueOf(sharedPreferences.getBoolean("pref_audio_mirroring", false)));
            prefAutoGain = findPreference("pref_auto_gain");
            prefAutoGain.setSummary(String.valueOf(sharedPreferences.getBoolean("pref_auto_gain", true)));
        }
    }

    /**
     * Weather screen that checks a typed location with the YahooWeather library before saving it.
     * On success it stores the resolved "City, Country" form instead of the raw input.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class WeatherPreferenceFragment_2 extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_weather);
            setHasOptionsMenu(true);

            // Marks a sub-screen so back and up reopen the header list.
            lowerMenu = true;

            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
            final Preference deviceLocation = findPreference("pref_location");
            final SharedPreferences.Editor Edit = sharedPreferences.edit();
            // The summary shows the saved location, or "undefined" when none was saved.
            String retrieveLocation = sharedPreferences.getString("pref_location", "undefined");
            deviceLocation.setSummary(retrieveLocation);
            // One progress dialog for the whole screen: the change listener shows it when a query
            // starts and the weather callback hides it on either outcome.
            final ProgressDialog mDialog = new ProgressDialog(getActivity());

            // Lookup callback. A non-null errorType shows the invalid-location toast and leaves
            // the stored location as it was. Success writes "City, Country" from the result into
            // the summary, the EditText and the store. It then broadcasts WeatherReceived and
            // RefreshApps to the home activity.
            final YahooWeatherInfoListener mYahooWeatherListener = new YahooWeatherInfoListener() {
                @Override
                public void gotWeatherInfo(WeatherInfo weatherInfo, YahooWeather.ErrorType errorType) {
                    EditTextPreference locationPref = (EditTextPreference) findPreference("pref_location");
                    if (errorType != null) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.validating_weather_invalid), Toast.LENGTH_LONG).show();
                        mDialog.hide();
                    } else {
                        locationPref.setSummary(weatherInfo.getLocationCity() + ", " + weatherInfo.getLocationCountry());
                        // EditTextPreference.setText also persists the text under its key. The
                        // explicit put below stores the same string once more.
                        locationPref.setText(weatherInfo.getLocationCity() + ", " + weatherInfo.getLocationCountry());

                        Toast.makeText(getActivity(), getResources().getString(R.string.validating_weather_valid, locationPref.getSummary()), Toast.LENGTH_LONG).show();

                        Edit.putString("pref_location", weatherInfo.getLocationCity() + ", " + weatherInfo.getLocationCountry());
                        Edit.commit();

                        // Refresh Weather
                        Intent localIntent = new Intent("eu.zalrono.home.ui.activity.MainActivity");
                        localIntent.putExtra("WeatherReceived", true);
                        mContext.sendBroadcast(localIntent);

                        // Display new name
                        Intent localIntent2 = new Intent("eu.zalrono.home.ui.activity.MainActivity");
                        localIntent2.putExtra("RefreshApps", true);
                        mContext.sendBroadcast(localIntent2);

                        mDialog.hide();
                    }
                }
            };

            // For the location key it returns false, so the framework does not save the raw input.
            // The value is saved only in the callback after a successful lookup, and a failed
            // lookup keeps the old location.
            deviceLocation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (preference == findPreference("pref_location")) {
                        YahooWeather mYahooWeather = new YahooWeather();

                        YahooWeather.getInstance();

                        mDialog.setMessage(getResources().getString(R.string.validating_weather));
                        mDialog.show();

                        // Input that splits on commas into at least two numeric parts is treated
                        // as latitude and longitude. For example, "48.2,16.3" queries lat 48.2 and
                        // lon 16.3. Anything else, such as "Vienna, Austria", whose parts are not
                        // numbers, goes to the place-name search.
                        String[] Coords = newValue.toString().split(",");

                        if (Coords.length > 1 && Tools.isValidDouble(Coords[0]) && Tools.isValidDouble(Coords[1]) ) {
                            double Lat = Double.parseDouble(Coords[0]);
                            double Lon = Double.parseDouble(Coords[1]);

                            mYahooWeather.setNeedDownloadIcons(false);
                            mYahooWeather.setUnit(YahooWeather.UNIT.CELSIUS);
                            mYahooWeather.setSearchMode(YahooWeather.SEARCH_MODE.WOEID);
                            mYahooWeather.queryYahooWeatherByLatLon(getActivity(), Lat, Lon, mYahooWeatherListener);
                        }
                        else {
                            mYahooWeather.setNeedDownloadIcons(false);
                            mYahooWeather.setUnit(YahooWeather.UNIT.CELSIUS);
                            mYahooWeather.setSearchMode(YahooWeather.SEARCH_MODE.PLACE_NAME);
                            mYahooWeather.queryYahooWeatherByPlaceName(getActivity(), newValue.toString(),  mYahooWeatherListener);
                        }
                        return false;
                    }
                    // Changes to any other preference routed here are saved normally.
                    return true;
                }
            });

            // Changing the number of weather rows broadcasts RefreshApps so the home activity
            // redraws its rows.
            findPreference("pref_weather_rows").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Refresh
                    Intent localIntent2 = new Intent("eu.zalrono.home.ui.activity.MainActivity");
                    localIntent2.putExtra("RefreshApps", true);
                    mContext.sendBroadcast(localIntent2);
                    return true;
                }
            });

            // Turning weather on or off also just broadcasts RefreshApps and lets the framework
            // save the value.
            findPreference("pref_weather").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Intent i = new Intent("eu.zalrono.home.ui.activity.MainActivity");
                    i.putExtra("RefreshApps", true);
                    mContext.sendBroadcast(i);
                    return true;
                }
            });

            // Starts WeatherService through mContext so weather is fetched again, then broadcasts
            // RefreshApps.
            findPreference("pref_celcius").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intentService = new Intent(mContext, WeatherService.class);
                    mContext.startService(intentService);
                    // Display new name
                    Intent localIntent2 = new Intent("eu.zalrono.home.ui.activity.MainActivity");
                    localIntent2.putExtra("RefreshApps", true);
                    mContext.sendBroadcast(localIntent2);
                    return false;
                }
            });

            // Auto-detect changes are saved normally, followed by a RefreshApps broadcast.
            findPreference("pref_location_autodetect").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Intent i = new Intent("eu.zalrono.home.ui.activity.MainActivity");
                    i.putExtra("RefreshApps", true);
                    mContext.sendBroadcast(i);

                    return true;
                }
            });
        }
    }

    /**
     * Content feed options. Each change is followed by a startService call for DataService, which
     * starts the service or, if it is running, delivers another start request.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ContentPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_content);
            setHasOptionsMenu(true);

            // Marks a sub-screen so back and up reopen the header list.
            lowerMenu = true;



            // The summary shows the entry for the stored value. getEntry returns null when no
            // value is stored or it matches no entry, which leaves the summary empty.
            ListPreference listPref = (ListPreference) findPreference("pref_content_type");
            CharSequence entry = listPref.getEntry();
            listPref.getValue();
            listPref.setSummary(entry);

            listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Values chosen in the list dialog come from the entry values, so for those
                    // choices the index found here is in range for getEntries.
                    String stringValue = newValue.toString();
                    ListPreference listPreference = (ListPreference) preference;
                    int index = listPreference.findIndexOfValue(stringValue);
                    preference.setSummary(listPreference.getEntries()[index]);

                    Intent newi = new Intent(mContext, DataService.class);
                    mContext.startService(newi);

                    return true;
                }

            });

            // Content language uses the same summary-and-restart pattern as the content type
            // above.
            ListPreference listPrefContent = (ListPreference) findPreference("pref_content_lang");
            CharSequence entry3 = listPrefContent.getEntry();
            listPrefContent.getValue();
            listPrefContent.setSummary(entry3);

            listPrefContent.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    String stringValue = newValue.toString();
                    ListPreference listPreference = (ListPreference) preference;
                    int index = listPreference.findIndexOfValue(stringValue);
                    preference.setSummary(listPreference.getEntries()[index]);

                    Intent newi = new Intent(mContext, DataService.class);
                    mContext.startService(newi);

                    return true;
                }

            });

            // News type follows the same pattern, also requesting DataService on change.
            ListPreference listPref2 = (ListPreference) findPreference("pref_content_news_type");
            CharSequence entry2 = listPref2.getEntry();
            listPref2.getValue();
            listPref2.setSummary(entry2);

            listPref2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    String stringValue = newValue.toString();
                    ListPreference listPreference = (ListPreference) preference;
                    int index = listPreference.findIndexOfValue(stringValue);
                    preference.setSummary(listPreference.getEntries()[index]);

                    Intent newi = new Intent(mContext, DataService.class);
                    mContext.startService(newi);

                    return true;
                }

            });

            getPreferenceManager().getSharedPreferences();

            // Saves the new flag itself before starting DataService. The framework persists a
            // value only after this listener returns true, and the explicit commit makes it
            // readable before that. Then it calls Tools.incrementBroadcastCount and
            // Tools.createRefreshBroadcast with the application context.
            final Preference noNEWS = findPreference("pref_disable_news");
            noNEWS.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SharedPreferences sharedPreferences_2 = getPreferenceManager().getSharedPreferences();
                    SharedPreferences.Editor Ediit = sharedPreferences_2.edit();
                    Ediit.putBoolean("pref_disable_news", (Boolean) newValue);
                    Ediit.commit();


                    Intent newi = new Intent(mContext, DataService.class);
                    mContext.startService(newi);

                    Tools.incrementBroadcastCount(mContext);
                    Tools.createRefreshBroadcast(mContext);

                    return true;
                }
            });

            getPreferenceManager().getSharedPreferences();

            // Same as the news toggle, applied to the video-disable flag.
            final Preference noVID = findPreference("pref_disable_video");
            noVID.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SharedPreferences sharedPreferences_2 = getPreferenceManager().getSharedPreferences();
                    SharedPreferences.Editor Ediit = sharedPreferences_2.edit();
                    Ediit.putBoolean("pref_disable_video", (Boolean) newValue);
                    Ediit.commit();

                    Intent newi = new Intent(mContext, DataService.class);
                    mContext.startService(newi);

                    Tools.incrementBroadcastCount(mContext);
                    Tools.createRefreshBroadcast(mContext);

                    return true;
                }
            });
        }
    }

    /**
     * Loads the developer preferences only. Unlike the other screens it leaves lowerMenu as it
     * was, so back and up from here follow whatever the last fragment set.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DeveloperPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_developer);
            setHasOptionsMenu(true);
        }
    }

    /**
     * Support screen. It shows the installed and latest versions, offers to install an update when
     * a newer one exists, and adds developer items after repeated taps. It removes a developer
     * category on devices whose model is not in a fixed list.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SupportPreferenceFragment extends PreferenceFragment {

        /**
         * Filled by getLatestVersion's task on completion; it is null until then.
         */
        private String latestVersion;
        /**
         * Set as a side effect of getCurrentVersionNumber; read when building the version summary.
         */
        private String localVersion;

        /**
         * True only when an active network exists and reports itself connected. No active network
         * gives false, not an exception.
         */
        private boolean isNetworkAvailable() {
            ConnectivityManager csManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo aNetworkInfo = csManager.getActiveNetworkInfo();
            return aNetworkInfo != null && aNetworkInfo.isConnected();
        }

        /**
         * Converts both version strings with Tools.versionNumber and reports an update only when
         * the installed number is strictly lower. A NumberFormatException from either conversion
         * means no update. It must run after latestVersion has been set. The equal starting values
         * are always either replaced or abandoned by the early return.
         */
        public boolean checkForUpdate() {
            boolean isNetUpdate = false;
            Long newestVersion = Long.valueOf(12345678910l);
            Long oldVersion = Long.valueOf(12345678910l);
            try {
                oldVersion = Tools.versionNumber(getCurrentVersionNumber());
                newestVersion = Tools.versionNumber(latestVersion);
            }
            catch (NumberFormatException nfe) {
                Log.d("UNABLE TO UPDATE", nfe.getMessage());
                return isNetUpdate;
            }


            try {
                if (oldVersion < newestVersion) {
                    isNetUpdate = true;

                }

            } catch (Exception e) {
                Log.v("Error", e.toString());
            }
            return isNetUpdate;
        }

        /**
         * Reads this package's versionName, stores it in localVersion, and returns it. If the
         * lookup throws it returns "" and leaves localVersion unchanged.
         */
        public String getCurrentVersionNumber() {
            String currentVersion = "";
            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(
                        mContext.getPackageName(), PackageManager.GET_META_DATA);
                localVersion = pinfo.versionName;
                currentVersion = pinfo.versionName;

            } catch (Exception e) {
                Log.d("", "ERROR GETTING VERSION" + e.getMessage());
                e.printStackTrace();
            }
            return currentVersion;

        }

        // The version is read off the main thread; then runs once it has arrived, while the screen is shown.
        public void getLatestVersion(final Runnable then) {
            // onPostExecute runs on the main thread, so the callback may touch preferences
            // directly. The isAdded check skips it once the fragment has detached, since the
            // callback uses getResources.
            GetLatestVersion downloadTask = new GetLatestVersion() {
                @Override
                protected void onPostExecute(String result) {
                    latestVersion = result;
                    Log.d("LATEST", "LATEST " + latestVersion);
                    if (isAdded()) then.run();
                }
            };
            // The task receives the application context before execute starts it.
            downloadTask.setContext(mContext);
            downloadTask.execute();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_support);
            setHasOptionsMenu(true);

            // Marks a sub-screen so back and up reopen the header list.
            lowerMenu = true;

            final Preference update = getPreferenceScreen().findPreference("force_update");
            // Single-element arrays let the anonymous listeners change these values, since
            // captured locals must be final. isUpdate stays false until the version check
            // finishes, so an early click shows no_update or no_internet. Without a network no
            // check is started at all.
            final boolean[] isUpdate = {false};
            if (isNetworkAvailable()) {
                getLatestVersion(new Runnable() {
                    @Override
                    public void run() {
                        // Refreshes localVersion before it is used in the summary.
                        getCurrentVersionNumber();
                        isUpdate[0] = checkForUpdate();
                        String prepend = getResources().getString(R.string.app_version) + " ";
                        String append = " " + getResources().getString(R.string.latest_version) + " ";
                        // Joins labels and versions, trims, and collapses runs of two or more
                        // whitespace characters into one. For example, with labels "Version" and
                        // "Latest", versions "1.2" and "" give "Version 1.2 Latest ", which trims
                        // to "Version 1.2 Latest".
                        update.setSummary((prepend + localVersion + append + latestVersion).trim().replaceAll("\\s{2,}", " "));
                    }
                });
            }
            final int[] clicks = {0};
            final boolean[] added = {false};

            update.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // When newer, downloads from update_location plus the trimmed latest version
                    // plus ".apk". It passes a shell command that installs Install.apk from the
                    // app's files directory with pm install -r, replacing the installed app.
                    // Because the commands are joined with &&, MainActivity is relaunched only if
                    // the install exits successfully.
                    if (isUpdate[0]) {
                        InstallSystemApp installTask = new InstallSystemApp();
                        try {
                            installTask.setContext(getActivity(), getResources().getString(R.string.app_name));
                            installTask.execute(getResources().getString(R.string.update_location) + latestVersion.trim() + ".apk", "pm install -r " + new File(mContext.getFilesDir(), "Install.apk") + " && am start -n eu.zalrono.launcher/.ui.activity.MainActivity");
                        } catch (Exception e) {
                            installTask.cancel(true);
                            e.printStackTrace();
                            Toast.makeText(mContext, getResources().getString(R.string.update_failed), Toast.LENGTH_LONG).show();
                        }
                    } else if (isNetworkAvailable()) {
                        Toast.makeText(mContext, R.string.no_update, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mContext, R.string.no_internet, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            });
            // Clicking the developer info more than seven times reveals the developer options
            Preference secretMenu = getPreferenceScreen().findPreference("developer_info");
            secretMenu.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The eighth click (count 8 is greater than 7) appends R.xml.pref_developer to
                    // this screen. added keeps later clicks from appending it again.
                    clicks[0]++;
                    if (clicks[0] > 7 && (!added[0])) {
                        Intent intent = new Intent();
                        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, DeveloperPreferenceFragment.class.getName());
                        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                        addPreferencesFromResource(R.xml.pref_developer);
                        added[0] = true;

                        // The provisioning item exists only after the developer XML has been
                        // appended, so it is looked up here. Its install uses pm install -r -d,
                        // where -d also permits a lower version code, and then starts another
                        // package's MainActivity.
                        Preference provFix = getPreferenceScreen().findPreference("provisioning_fix");
                        provFix.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                InstallSystemApp installTask = new InstallSystemApp();
                                try {
                                    installTask.setContext(getActivity(), getResources().getString(R.string.provisioning_fix));
                                    installTask.execute(getResources().getString(R.string.provision_location), "pm install -r -d " + new File(mContext.getFilesDir(), "Install.apk") + " && am start -n eu.zalrono.xds3288/.MainActivity");
                                } catch (Exception e) {
                                    installTask.cancel(true);
                                    e.printStackTrace();
                                    Toast.makeText(mContext, getResources().getString(R.string.provision_failed), Toast.LENGTH_LONG).show();
                                }
                                return false;
                            }
                        });
                    }
                    return false;
                }
            });
            // The trimmed Build.MODEL must exactly match, case-sensitive, one of the listed model
            // names. On any other device the xds_developers category is removed from
            // support_screen.
            String deviceModel = Build.MODEL.trim();
            PreferenceScreen supportScreen = (PreferenceScreen) getPreferenceScreen().findPreference("support_screen");
            PreferenceCategory devFix = (PreferenceCategory) getPreferenceScreen().findPreference("xds_developers");
            if (!(deviceModel.equals("RTD1295") || deviceModel.equals("DGXDS4K") || deviceModel.equals("DigiSenderXDS4K") || deviceModel.equals("DigiSender") || deviceModel.equals("XDS4K") || deviceModel.equals("XDS4KPRO"))) {
                supportScreen.removePreference(devFix);
            }
        }
    }

    /**
     * About screen. Its version summary is a fixed string set in code, independent of the
     * versionName read in SupportPreferenceFragment.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AboutPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_about);
            setHasOptionsMenu(true);

            Preference version = findPreference("pref_version");
            version.setSummary("2.5.16.MITV");


            lowerMenu = true;
        }
    }

    /**
     * Appearance options. Most toggles save their new value at once, and some then send a refresh
     * through Tools. Changing density relaunches MainActivity.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AppearancePreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_appearance);
            setHasOptionsMenu(true);

            // Marks a sub-screen so back and up reopen the header list.
            lowerMenu = true;

            final SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();

            findPreference("pref_non_selected").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final SharedPreferences.Editor Ediit = sharedPreferences.edit();
                    // newValue is the Boolean from a two-state preference. Its string form, "true"
                    // or "false", is mapped back to a boolean for the explicit save, and a
                    // RefreshApps broadcast follows.
                    if (newValue.toString().equals("true")) {
                        Ediit.putBoolean("pref_non_selected", true);
                    }
                    else {
                        Ediit.putBoolean("pref_non_selected", false);
                    }
                    Ediit.commit();

                    Intent i = new Intent("eu.zalrono.home.ui.activity.MainActivity");
                    i.putExtra("RefreshApps", true);
                    mContext.sendBroadcast(i);
                    return true;
                }
            });

            final Preference showInputs = findPreference("pref_show_inputs");
            showInputs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Saves the flag before returning, so it is stored before the Tools refresh
                    // calls below run and before the framework would persist it.
                    SharedPreferences sharedPreferences_2 = getPreferenceManager().getSharedPreferences();
                    SharedPreferences.Editor Ediit = sharedPreferences_2.edit();
                    Ediit.putBoolean("pref_show_inputs", (Boolean) newValue);
                    Ediit.commit();

                    Tools.incrementBroadcastCount(mContext);
                    Tools.createRefreshBroadcast(mContext);

                    return true;
                }
            });

            final Preference dimBG = findPreference("pref_dimmed_bg");
            dimBG.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Only saves the flag; no service start or broadcast follows this change.
                    SharedPreferences sharedPreferences_2 = getPreferenceManager().getSharedPreferences();
                    SharedPreferences.Editor Ediit = sharedPreferences_2.edit();
                    Ediit.putBoolean("pref_dimmed_bg", (Boolean) newValue);
                    Ediit.commit();

                    return true;
                }
            });

            final Preference hideBC = findPreference("pref_hide_broadcast_home");
            hideBC.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Same save-only handling for hiding broadcasting on the home screen.
                    SharedPreferences sharedPreferences_2 = getPreferenceManager().getSharedPreferences();
                    SharedPreferences.Editor Ediit = sharedPreferences_2.edit();
                    Ediit.putBoolean("pref_hide_broadcast_home", (Boolean) newValue);
                    Ediit.commit();

                    return true;
                }
            });

            final Preference showLB = findPreference("pref_show_leanback_apps");
            showLB.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Same save-only handling for showing leanback apps.
                    SharedPreferences sharedPreferences_2 = getPreferenceManager().getSharedPreferences();
                    SharedPreferences.Editor Ediit = sharedPreferences_2.edit();
                    Ediit.putBoolean("pref_show_leanback_apps", (Boolean) newValue);
                    Ediit.commit();

                    return true;
                }
            });

            final Preference showFAV = findPreference("pref_show_fav");
            showFAV.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Saves the favourites flag, then calls the same two Tools refresh methods as
                    // the inputs toggle.
                    SharedPreferences sharedPreferences_2 = getPreferenceManager().getSharedPreferences();
                    SharedPreferences.Editor Ediit = sharedPreferences_2.edit();
                    Ediit.putBoolean("pref_show_fav", (Boolean) newValue);
                    Ediit.commit();

                    Tools.incrementBroadcastCount(mContext);
                    Tools.createRefreshBroadcast(mContext);

                    return true;
                }
            });

            final Preference showUSD = findPreference("pref_show_use");
            showUSD.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Saves the flag and triggers the same Tools refresh as favourites.
                    SharedPreferences sharedPreferences_2 = getPreferenceManager().getSharedPreferences();
                    SharedPreferences.Editor Ediit = sharedPreferences_2.edit();
                    Ediit.putBoolean("pref_show_use", (Boolean) newValue);
                    Ediit.commit();

                    Tools.incrementBroadcastCount(mContext);
                    Tools.createRefreshBroadcast(mContext);

                    return true;
                }
            });

            final Preference showSearch = findPreference("pref_show_search");
            showSearch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Save-only handling for the search toggle.
                    SharedPreferences sharedPreferences_2 = getPreferenceManager().getSharedPreferences();
                    SharedPreferences.Editor Ediit = sharedPreferences_2.edit();
                    Ediit.putBoolean("pref_show_search", (Boolean) newValue);
                    Ediit.commit();

                    return true;
                }
            });

            // Density is a ListPreference whose summary shows the current entry, or nothing when
            // no entry matches.
            ListPreference listPref = (ListPreference) findPreference("density");
            CharSequence entry = listPref.getEntry();
            listPref.getValue();
            listPref.setSummary(entry);

            listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String stringValue = newValue.toString();

                    ListPreference listPreference = (ListPreference) preference;
                    int index = listPreference.findIndexOfValue(stringValue);
                    preference.setSummary(listPreference.getEntries()[index]);

                    // FLAG_ACTIVITY_NEW_TASK is needed because mContext is the application
                    // context, not an activity. RESET_TASK_IF_NEEDED brings MainActivity's task to
                    // a reset state when it is already running.
                    Intent intent = new Intent(mContext, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    mContext.startActivity(intent);

                    return true;
                }

            });
        }
    }

    /**
     * Loads the network preferences and marks a sub-screen; no listeners are attached.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NetworkPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_network);
            setHasOptionsMenu(true);

            lowerMenu = true;
        }
    }

    /**
     * Loads the general preferences and marks a sub-screen; no listeners are attached.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);

            lowerMenu = true;

        }
    }

    /**
     * Weather screen listed in isValidFragment. It saves the typed location as entered, deletes
     * the cached weather preference file, and broadcasts UpdateWeather so the home activity
     * fetches weather again.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class WeatherPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_weather);
            setHasOptionsMenu(true);

            lowerMenu = true;

            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
            final Preference deviceLocation = findPreference("pref_location");
            final SharedPreferences.Editor Edit = sharedPreferences.edit();
            // The summary shows "Undefined" when no location was saved.
            String retrieveLocation = sharedPreferences.getString("pref_location", "Undefined");
            deviceLocation.setSummary(retrieveLocation);
            new ProgressDialog(getActivity());

            deviceLocation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The summary takes the new text for any preference routed here, before the
                    // key check.
                    preference.setSummary(newValue.toString());

                    if (preference == findPreference("pref_location")) {

                        // Stored exactly as typed, with no lookup or validation step.
                        Edit.putString("pref_location", newValue.toString());
                        Edit.commit();

                        // Delete old weather.xml file
                        File file = new File("/data/data/eu.zalrono.launcher/shared_prefs/weather.xml");
                        // The path is the standard file behind a SharedPreferences store named
                        // "weather" for this package. Deleting it drops cached weather before the
                        // refresh.
                        if (file.exists()) {
                            file.delete();
                        }

                        // Refresh Weather
                        Intent localIntent = new Intent("eu.zalrono.home.ui.activity.MainActivity");
                        localIntent.putExtra("UpdateWeather", true);
                        mContext.sendBroadcast(localIntent);

                        // Returns false because the commit above already saved the value. The
                        // EditTextPreference's own text is then not updated, so its edit dialog
                        // still opens with the previous text.
                        return false;
                    }

                    return true;
                }
            });

            findPreference("pref_weather_rows").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Row-count changes go through the Tools refresh calls instead of a direct
                    // broadcast.
                    Tools.incrementBroadcastCount(mContext);
                    Tools.createRefreshBroadcast(mContext);

                    return true;
                }
            });

            findPreference("pref_weather").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Refresh Weather
                    Intent localIntent = new Intent("eu.zalrono.home.ui.activity.MainActivity");
                    // Toggling weather asks the home activity to refetch; the framework saves the
                    // value since true is returned.
                    localIntent.putExtra("UpdateWeather", true);
                    mContext.sendBroadcast(localIntent);

                    return true;
                }
            });

            findPreference("pref_celcius").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Delete old weather.xml file
                    File file = new File("/data/data/eu.zalrono.launcher/shared_prefs/weather.xml");
                    if (file.exists()) {
                        file.delete();
                    }

                    // Refresh Weather
                    Intent localIntent = new Intent("eu.zalrono.home.ui.activity.MainActivity");
                    localIntent.putExtra("UpdateWeather", true);
                    mContext.sendBroadcast(localIntent);

                    return false;
                }
            });

            findPreference("pref_location_autodetect").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @SuppressLint("MissingPermission")
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Logs the new value, then clears the cache and requests an update the same
                    // way as the unit toggle. The value is saved because true is returned.
                    Log.d("onPreferenceChange", "NEW VALUE: " + newValue);

                    ((Boolean) newValue).booleanValue();
                    // Delete old weather.xml file
                    File file = new File("/data/data/eu.zalrono.launcher/shared_prefs/weather.xml");
                    if (file.exists()) {
                        file.delete();
                    }

                    // Refresh Weather
                    Intent localIntent = new Intent("eu.zalrono.home.ui.activity.MainActivity");
                    localIntent.putExtra("UpdateWeather", true);
                    mContext.sendBroadcast(localIntent);
                    return true;
                }
            });
        }
    }
}
