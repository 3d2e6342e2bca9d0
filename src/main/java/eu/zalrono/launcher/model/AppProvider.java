/*
 * Builds the lists of App entries a launcher screen shows, each read from the PackageManager:
 * favourites stored in the "settings" preferences, a used-apps list from the "apps" preferences
 * ordered by Tools.SortbyValues, every activity in the launcher or leanback category, and a fixed
 * vendor set. Each list resolves a launch intent, label, picture and version per package in a
 * similar order: a banner first, the app icon as fallback, with getColor supplying a tint for
 * bannerless entries in all but the vendor list. Packages that are not installed surface as
 * NameNotFoundException, which each lookup catches and replaces with a default such as the label
 * "Install" or version "0.00". The methods share only the Context given to the constructor and can
 * be called in any order.
 */
package eu.zalrono.launcher.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.services.OverlayService;
import eu.zalrono.launcher.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppProvider {
    /**
     * The only state the class keeps; every method reads packages, preferences and resources
     * through it.
     */
    private Context mContext;
    public AppProvider(Context context) {
        mContext = context;
    }
    /**
     * Tint for apps shown without a banner. It is colorPrimary from the theme of the app's launch
     * activity, or else banner_background, also when no launch intent is found.
     */
    private static int getColor(PackageManager pm, Context ctx, String pkg) {
        // Start from the default so it is returned unchanged when neither launch intent resolves.
        int target = ctx.getResources().getColor(R.color.banner_background);
        try {
            // fall back to the leanback launch intent if the app has no regular one
            Intent startActivityIntent = pm.getLaunchIntentForPackage(pkg);
            // The leanback lookup runs only when Tools.notKK() is true; otherwise a package with
            // no regular launcher activity keeps the default.
            if (startActivityIntent == null && Tools.notKK()) {
                startActivityIntent = pm.getLeanbackLaunchIntentForPackage(pkg);
            }
            if (startActivityIntent != null) {
                // get main application <activity> info from manifest so we can obtain theme info
                ActivityInfo mainActivityInfo = pm.getActivityInfo(startActivityIntent.getComponent(), 0);
                // createPackageContext and getActivityInfo both throw NameNotFoundException for an
                // unknown package or component, which drops to the catch and the default colour.
                Context appContext = ctx.createPackageContext(pkg, 0);
                // force=true lets the launch activity's theme override attributes already on the
                // theme, so colorPrimary below reflects that activity.
                appContext.getTheme().applyStyle(mainActivityInfo.getThemeResource(), true);
                // get color to use
                TypedArray typedArray = appContext.getTheme().obtainStyledAttributes(new int[] {
                        android.R.attr.colorPrimary});
                // If the theme defines no colorPrimary, getColor returns its second argument, so
                // the fallback is the same banner_background.
                target = typedArray.getColor(0, ctx.getResources().getColor(R.color.banner_background));
                // recycle() hands the TypedArray back to the system; it must not be read after
                // this.
                typedArray.recycle();
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            target = ctx.getResources().getColor(R.color.banner_background);
        }

        return target;

    }
    /**
     * Any exception from the lookup is swallowed, so an unknown package yields null rather than
     * the declared NameNotFoundException.
     */
    private static Resources getThemeResources(String pkgName,Context ctx) throws NameNotFoundException {
        PackageManager pm = ctx.getPackageManager();
        Resources appRes = null;
        try {
            appRes = pm.getResourcesForApplication(pkgName);
        } catch (Exception e) {
            //ignore
        }
        return appRes;
    }
    /**
     * Returns the installed favourites, one App per name in the "FavouriteApps" set, in whatever
     * order that stored set iterates; this method does not sort it.
     */
    public ArrayList<App> GetFavouriteList() {
        boolean notKK = Tools.notKK();
        boolean tv = Tools.isTV(mContext);
        final PackageManager packageManager = mContext.getPackageManager();
        ArrayList<App> FavouriteList = new ArrayList<App>();
        Resources res = mContext.getResources();

        SharedPreferences prefs = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        final Set<String> idsSet = prefs.getStringSet("FavouriteApps", null);
        Boolean defaultsAdded = prefs.getBoolean("DefaultsAdded", false);
        // Seeding happens only while the stored set is absent and DefaultsAdded is false; once
        // DefaultsAdded is true the defaults are never written again.
        if (idsSet == null && !defaultsAdded) {
            Set<String> favouriteApps = new HashSet<String>();
            favouriteApps.add("com.android.vending");
            favouriteApps.add("com.google.android.youtube.tv");
            favouriteApps.add("com.google.android.videos");
            favouriteApps.add("com.google.android.music");
            favouriteApps.add("com.google.android.play.games");
            favouriteApps.add("com.google.android.katniss");
            favouriteApps.add("com.android.chrome");
            favouriteApps.add("cm.aptoidetv.pt");
            favouriteApps.add("com.google.android.apps.maps");
            favouriteApps.add("com.google.android.apps.babel");
            favouriteApps.add("com.google.android.apps.plus");
            favouriteApps.add("com.google.android.youtube");
            favouriteApps.add("com.facebook.katana");
            favouriteApps.add("com.facebook.orca");
            favouriteApps.add("com.google.android.calendar");
            favouriteApps.add("com.soundcloud.android");
            favouriteApps.add("com.google.android.apps.translate");
            favouriteApps.add("com.google.android.apps.docs.editors.docs");
            favouriteApps.add("com.google.android.apps.magazines");

            // Exactly one settings package is added: com.android.tv.settings when installed, else
            // com.android.settings.
            if(Tools.isPackageInstalled("com.android.tv.settings", packageManager)) {
                favouriteApps.add("com.android.tv.settings");
            }else {
                favouriteApps.add("com.android.settings");
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet("FavouriteApps", favouriteApps);
            // Set to true after adding the defaults. Don't add them again after the user has edited their favourites.
            editor.putBoolean("DefaultsAdded", true);
            // apply() updates the in-memory preferences at once, so the read below sees the new
            // set; commit() also writes them to disk synchronously.
            editor.apply();
            editor.commit();
        }

        // Read again rather than reusing idsSet, which is still null right after the defaults were
        // written.
        final Set<String> packageNameSet = prefs.getStringSet("FavouriteApps", null);
        for (String packageName : packageNameSet) {
            Boolean Installed = false;
            String Label = "Label";
            // Either lookup returns null for a package with no matching launcher activity, and the
            // App is built with whatever results, null included.
            Intent LaunchIntent;
            // prefer the leanback launch intent on TV
            if (tv && notKK) {
                LaunchIntent = packageManager.getLeanbackLaunchIntentForPackage(packageName);
                // try regular intent if leanback intent didn't match
                if (LaunchIntent == null) {
                    LaunchIntent = packageManager.getLaunchIntentForPackage(packageName);
                }
            } else {
                LaunchIntent = packageManager.getLaunchIntentForPackage(packageName);
                // try leanback intent if regular intent didn't match
                if (LaunchIntent == null && notKK) {
                    LaunchIntent = packageManager.getLeanbackLaunchIntentForPackage(packageName);
                }
            }
            // Force decides whether the entry is kept: it turns true only when getApplicationInfo
            // succeeds, so favourites that are not installed are built but never returned.
            Boolean Force = false;
            try {
                ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                Label = packageManager.getApplicationLabel(appInfo).toString();
                Installed = true;
                Force = true;
            } catch (NameNotFoundException e) {
                // Looks for a bundled drawable named after the package, e.g. com.android.vending
                // becomes app_com_android_vending; finding one only changes the label to Install,
                // and Force stays false either way.
                String underscoredName = packageName.replace(".", "_");
                String lowerName = underscoredName.toLowerCase();
                int drawableId = res.getIdentifier("app_" + lowerName, "drawable", mContext.getPackageName());
                if (drawableId != 0) {
                    Installed = false;
                    Label = "Install";
                } else {
                    Installed = false;
                    Force = false;
                }
            }
            App thisApp = new App(packageName, Label, Installed, LaunchIntent);
            //try to get from embedded background image
            Drawable Icon = Tools.AppBanner(mContext, packageName);
            // try to get the banner
            if (Icon == null) {
                // The system banner is tried only when Tools.notKK() is true and the embedded
                // image gave nothing.
                if (notKK) {
                    try {
                        Icon = packageManager.getApplicationBanner(packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA));
                    } catch (NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            // add the icon and color if there was a banner, otherwise go for regular icon
            if (Icon != null) {
                thisApp.SetIcon(Icon);
                thisApp.SetBanner(true);
            } else {
                // Reached with no banner from either source; for an unknown package
                // getApplicationInfo throws and Icon stays null.
                try {
                    Icon = packageManager.getApplicationIcon(packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA));
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                }
                thisApp.SetIcon(Icon);
                thisApp.SetBanner(false);
                // Only bannerless entries get a tint, taken from the launch activity's theme by
                // getColor.
                int color = getColor(packageManager, mContext, packageName);
                thisApp.SetColour(color);
            }
            try {
                String version = packageManager.getPackageInfo(packageName, 0).versionName;
                thisApp.SetVersion(version);
            } catch (PackageManager.NameNotFoundException e) {
                // Fallback when the package is not installed; installed apps keep their manifest
                // versionName, which can itself be null.
                thisApp.SetVersion("0.00");
            }
            if (Force) {
                FavouriteList.add(thisApp);
            }
        }
        return FavouriteList;
    }
    /**
     * Returns up to six installed apps from the "apps" preferences in the order Tools.SortbyValues
     * gives, followed by a Clear Apps Use entry whenever that file holds any key.
     */
    public ArrayList<App> GetUsedApps() {
        boolean notKK = Tools.notKK();
        boolean tv = Tools.isTV(mContext);

        final PackageManager packageManager = mContext.getPackageManager();
        ArrayList<App> UsedList = new ArrayList<App>();
        Resources res = mContext.getResources();
        SharedPreferences prefs = mContext.getSharedPreferences("apps", Context.MODE_PRIVATE);
        // getAll() returns every key in the "apps" file; the keys are used as package names and
        // the values only through the sorting.
        final Map<String, ?> unsortedMap = prefs.getAll();
        final Map<String, ?> idsList = Tools.SortbyValues((HashMap) unsortedMap);

        int i = 0;
        // show at most the six entries first in sorted order
        for (Map.Entry<String, ?> entry : idsList.entrySet()) {
            // i counts entries read, not entries added: with eight stored keys and two uninstalled
            // ones among the first six, the loop reads six, stops when i reaches 7 and adds four
            // apps.
            i++;
            if (i > 6) { break; }
            Boolean Installed = false;
            String Label = "Label";
            String packageName = entry.getKey();
            Intent LaunchIntent;
            try {
                ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                Label = packageManager.getApplicationLabel(appInfo).toString();
                Installed = true;
            } catch (NameNotFoundException e) {
                Installed = false;
                Label = "Install";
            }
            // An uninstalled package is skipped entirely yet still uses up one of the six slots.
            if (Installed) {
                // prefer the leanback launch intent on TV
                if (tv && notKK) {
                    LaunchIntent = packageManager.getLeanbackLaunchIntentForPackage(packageName);
                    if (LaunchIntent == null) {
                        LaunchIntent = packageManager.getLaunchIntentForPackage(packageName);
                    }
                } else {
                    LaunchIntent = packageManager.getLaunchIntentForPackage(packageName);
                    if (LaunchIntent == null && notKK) {
                        LaunchIntent = packageManager.getLeanbackLaunchIntentForPackage(packageName);
                    }
                }

                App thisApp = new App(packageName, Label, true, LaunchIntent);
                //try to get from embedded background image
                Drawable Icon = Tools.AppBanner(mContext, packageName);
                // try to get the banner
                if (Icon == null) {
                    if (notKK) {
                        try {
                            Icon = packageManager.getApplicationBanner(packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA));
                        } catch (NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // add the icon and color if there was a banner, otherwise go for regular icon
                if (Icon != null) {
                    thisApp.SetIcon(Icon);
                    thisApp.SetBanner(true);
                } else {
                    if (Icon == null) {
                        try {
                            Icon = packageManager.getApplicationIcon(packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA));
                        } catch (NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    thisApp.SetIcon(Icon);

                    thisApp.SetBanner(false);
                    // As in the favourites list, only bannerless entries get a tint.
                    int color = getColor(packageManager, mContext, packageName);
                    thisApp.SetColour(color);
                }
                try {
                    String version = packageManager.getPackageInfo(packageName, 0).versionName;
                    thisApp.SetVersion(version);
                } catch (PackageManager.NameNotFoundException e) {
                    thisApp.SetVersion("0.00");
                }
                UsedList.add(thisApp);
            }

        }
        // i is above zero whenever the preferences file has at least one key, even if none was
        // installed, so the clear entry can be the only item.
        if (i > 0) {
            Intent LaunchIntent = new Intent();
            // A pseudo-entry: the package name apps.clear.stat is never looked up, the intent has
            // no action or component, and with no version or colour set GetVersion returns null
            // and GetColour 0.
            App thisApp = new App("apps.clear.stat", "Clear Apps Use", false, LaunchIntent);
            Drawable Icon = ContextCompat.getDrawable(mContext, R.drawable.cleaner);
            thisApp.SetIcon(Icon);
            thisApp.SetBanner(true);
            UsedList.add(thisApp);
        }

        return UsedList;
}
    /**
     * Lists every activity answering ACTION_MAIN in the launcher or leanback category, chosen by
     * Tools.showLeanback, minus hidden packages; a package with several such activities appears
     * once per activity.
     */
    public ArrayList<App> GetAppList() {
        final PackageManager packageManager = mContext.getPackageManager();
        ArrayList<App> AppList = new ArrayList<App>();
        Intent intent;
        intent = new Intent(Intent.ACTION_MAIN, null);
        if (Tools.showLeanback(mContext)){
            intent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        } else {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }

        List<ResolveInfo> packages = packageManager.queryIntentActivities(intent, 0);
        // DisplayNameComparator sorts by each activity's loaded label, so the list order follows
        // the labels shown.
        Collections.sort(packages, new ResolveInfo.DisplayNameComparator(packageManager));
        Resources res = mContext.getResources();

        // Only the keys are consulted; a match hides every activity of that package.
        Map<String, String> hiddenPackages = new LinkedHashMap<String, String>();
        hiddenPackages.put("com.eweat.systemupdate", "System Update"); // hide eweat update app
        hiddenPackages.put("eu.zalrono.launcher", "AEI Launcher V1"); // hide home launcher V1
        hiddenPackages.put("eu.zalrono.digisender.launcher", "DigiSender TV Launcher"); // hide DigiSender home launcher
        hiddenPackages.put("eu.zalrono.home", "AEI Launcher V2"); // hide home launcher V2
        hiddenPackages.put("com.example.addoninstall", "Add-Ons Installer"); //hide add-ons app
        hiddenPackages.put("org.liskovsoft.leankeykeyboard.pro", "LeanKey Keyboard Pro"); //hide LeanKey
        hiddenPackages.put("org.liskovsoft.androidtv.rukeyboard", "LeanKey Keyboard"); //hide LeanKey
        hiddenPackages.put("com.liskovsoft.leankey.langpack.russian", "LeanKey Russian Language"); //hide LeanKey Russian
        hiddenPackages.put("com.liskovsoft.leankey.langpack.arabic", "LeanKey Russian Language"); //hide LeanKey Arabic
        hiddenPackages.put("com.liskovsoft.leankey.langpack.turkish", "LeanKey Russian Language"); //hide LeanKey Turkish
        hiddenPackages.put("com.liskovsoft.leankey.langpack.hebrew", "LeanKey Russian Language"); //hide LeanKey Hebrew
        hiddenPackages.put("com.liskovsoft.leankey.langpack.german", "LeanKey Russian Language"); //hide LeanKey German
        hiddenPackages.put("com.liskovsoft.leankey.langpack.french", "LeanKey Russian Language"); //hide LeanKey French
        hiddenPackages.put("com.liskovsoft.leankey.langpack.ukrainian", "LeanKey Russian Language"); //hide LeanKey Ukrainian
        hiddenPackages.put("com.liskovsoft.leankey.langpack.italian", "LeanKey Russian Language"); //hide LeanKey Italian
        hiddenPackages.put("com.liskovsoft.leankey.langpack.greek", "LeanKey Russian Language"); //hide LeanKey Greek
        hiddenPackages.put("com.liskovsoft.leankey.langpack.dutch", "LeanKey Russian Language"); //hide LeanKey Dutch

        // A null or empty result leaves the iterator null, so the method returns an empty list.
        if (packages != null) {
            Iterator<ResolveInfo> iterator = null;
            if (packages.size() != 0) {
                iterator = packages.iterator();
            }
            while (iterator != null && iterator.hasNext()) {
                ResolveInfo resolveInfo = iterator.next();
                // This is the activity's label, which can differ from the application label the
                // other lists use.
                String Label = resolveInfo.activityInfo.loadLabel(packageManager).toString();
                String packageName = resolveInfo.activityInfo.packageName;
                if (hiddenPackages.containsKey(packageName)){ continue;}
                // An explicit intent naming this exact activity, with the same category as the
                // query, so the listed activity is the one started even when the package has
                // several.
                Intent LaunchIntent = new Intent(Intent.ACTION_MAIN);
                if (Tools.showLeanback(mContext)){
                    LaunchIntent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
                } else {
                    LaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
               }
                // NEW_TASK starts the activity in its own task; RESET_TASK_IF_NEEDED lets the
                // system reset an existing task it brings to the front.
                LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                LaunchIntent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));

                App thisApp = new App(packageName, Label, true, LaunchIntent);
                Drawable Icon = null;
                // try to get the banner on L or newer
                boolean notKK = Tools.notKK();
                if (notKK) {
                    Icon = resolveInfo.activityInfo.loadBanner(packageManager);
                }
                if (!notKK) {
                    //try to get from embedded background image
                    Icon = Tools.AppBanner(mContext, packageName);
                }

                if (Icon != null){
                    thisApp.SetIcon(Icon);
                    thisApp.SetBanner(true);
                } else {
                    // loadIcon falls back to the application icon and then to a system default, so
                    // the icon here is not null.
                    Icon = resolveInfo.activityInfo.loadIcon(packageManager);
                    thisApp.SetIcon(Icon);
                    thisApp.SetBanner(false);
                    int color = getColor(packageManager, mContext, packageName);
                    thisApp.SetColour(color);
                }

                try {
                    String version = packageManager.getPackageInfo(packageName, 0).versionName;
                    thisApp.SetVersion(version);
                } catch (PackageManager.NameNotFoundException e) {
                   thisApp.SetVersion("0.00");
                }

                // When Tools.isMITV() is false, a bundled drawable named app_ plus the lowercased
                // package with dots as underscores, e.g. app_com_android_chrome, is passed with
                // this App to a Tools.GetResourceTask.
                if (!Tools.isMITV()) {
                    String underscoredName = packageName.replace(".", "_");
                    int drawableId = res.getIdentifier("app_" + underscoredName.toLowerCase(), "drawable", mContext.getPackageName());
                    if (drawableId != 0) {
                        Tools.GetResourceTask task = new Tools.GetResourceTask(mContext, thisApp);
                        task.execute(drawableId);
                    }
                }
                AppList.add(thisApp);
            }
        }
        return AppList;
    }
    /**
     * Returns a fixed vendor list, including packages that are not installed, which keep the label
     * Install and version 0.00.
     */
    public ArrayList<App> GetAEIList() {
        boolean notKK = Tools.notKK();
        final PackageManager packageManager = mContext.getPackageManager();
        ArrayList<App> AppList = new ArrayList<App>();
        Resources res = mContext.getResources();

        // LinkedHashMap keeps insertion order, so easylifetv comes first, the four model-specific
        // entries follow and xdsgettingstarted is last; the URL values are not read in this
        // method.
        Map<String, String> idsList = new LinkedHashMap<String, String>();
        idsList.put("aei.easylife.easylifetv","");

        String deviceModel = Build.MODEL.trim();
        // Add the XDS apps on XDS devices
        if (deviceModel.equals("RTD1295") || deviceModel.equals("DGXDS4K") || deviceModel.equals("DigiSenderXDS4K") || deviceModel.equals("DigiSender") || deviceModel.equals("XDS4K") || deviceModel.equals("XDS4KPRO")) {
            idsList.put("aei.easylife.connector","http://www.vendor.example/" + "updates/xds-guest-connect/");
            idsList.put("aei.easylife.XDSHDMIStreamer","http://www.vendor.example/" + "updates/xds-hdmi-streamer/");
            idsList.put("com.emedia.hdmi","http://www.vendor.example/" + "updates/xds-hdmi-recorder/");
            idsList.put("aei.easylife.xdsviewer","http://www.vendor.example/" + "updates/xds-receiver/");
        }
        idsList.put("aei.easylife.xdsgettingstarted","http://www.vendor.example/" + "updates/xds-getting-started/");

        for (Map.Entry<String, String> entry : idsList.entrySet()) {
            String packageName = entry.getKey();
            Intent LaunchIntent;
            // Null when the package is not installed or has no launcher activity; the App keeps it
            // as is.
            LaunchIntent = packageManager.getLaunchIntentForPackage(packageName);
            // Override to overlay service if broadcaster
            if (packageName.equals("aei.easylife.xdsbroadcaster")){
               LaunchIntent = new Intent(mContext, OverlayService.class);
            }
            Boolean Installed = false;
            String Label = "";
            try {
                ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                Label = packageManager.getApplicationLabel(appInfo).toString();
                Installed = true;
            } catch (NameNotFoundException e) {
                Label = "Install";
                Installed = false;
            }
            App thisApp = new App(packageName, Label, Installed, LaunchIntent);
            Drawable Icon = null;
            // Picture order here: system banner, then a bundled app_ drawable shown as a banner,
            // then the plain app icon.
            if (notKK) {
                try {
                    Icon = packageManager.getApplicationBanner(packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA));
                } catch (NameNotFoundException e) { }
            }

            if (Icon != null) {
                thisApp.SetIcon(Icon);
                thisApp.SetBanner(true);
            } else {
                String underscoredName = packageName.replace(".", "_");
                String lowerName = underscoredName.toLowerCase();
                int drawableId = res.getIdentifier("app_" + lowerName, "drawable", mContext.getPackageName());
                if (drawableId != 0) {
                    // A bundled drawable lets a package that is not installed still show a banner.
                    thisApp.SetIcon(res.getDrawable(drawableId));
                    thisApp.SetBanner(true);
                } else {
                    try {
                        Icon = packageManager.getApplicationIcon(packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA));
                    } catch (NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Icon is null here when the package is not installed; no tint is computed in
                    // this list, so GetColour returns 0.
                    thisApp.SetIcon(Icon);
                    thisApp.SetBanner(false);
                }
            }
            try {
                String version = packageManager.getPackageInfo(packageName, 0).versionName;
                thisApp.SetVersion(version);
            } catch (PackageManager.NameNotFoundException e) {
                thisApp.SetVersion("0.00");
            }
            // Every entry is added whatever Installed says, unlike the favourite and used lists.
            AppList.add(thisApp);
        }
        return AppList;
    }
}
