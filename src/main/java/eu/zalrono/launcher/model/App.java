/*
 * Holds one launcher entry: package, label, install flag and launch intent come from the
 * constructor, while icon, banner flag, tint colour and version are filled in afterwards through
 * setters, as AppProvider does for each entry it builds.
 */
package eu.zalrono.launcher.model;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class App {

    private String PackageName;
    private String Label;
    private String Version;
    private Boolean Installed;
    private Drawable Icon;
    private Boolean SystemApp;
    /**
     * False until SetBanner(true); AppProvider's favourite, used and all-app lists compute a tint
     * only for entries where this stays false.
     */
    private Boolean UsesBanner = false;
    /**
     * Stays 0 unless SetColour is called.
     */
    protected int mLaunchColor;
    private Intent LaunchIntent;

    /**
     * Icon and version stay null and the colour 0 here; only the setters fill them.
     */
    public App(String PackageName, String Label, Boolean Installed, Intent LaunchIntent) {
        this.PackageName = PackageName;
        this.Label = Label;
        this.Installed = Installed;
        this.LaunchIntent = LaunchIntent;
    }

    public Intent getLaunchIntent() {
        return LaunchIntent;
    }
    public int GetColour() {
        return mLaunchColor;
    }
    public Drawable GetIcon() {
        return Icon;
    }
    public String GetLabel() {
        return Label;
    }
    public String GetPackage() {
        return PackageName;
    }
    public String GetVersion() {
        return Version;
    }
    public Boolean IsInstalled() {
        return Installed;
    }
    public boolean UsesBanner() {
        return UsesBanner;
    }
    public void SetBanner(Boolean Banner) {
        this.UsesBanner = Banner;
    }
    public void SetColour(int Colour) {
        this.mLaunchColor = Colour;
    }
    public void SetIcon(Drawable Icon) {
        this.Icon = Icon;
    }
    public void SetLabel(String Label) {
        this.Label = Label;
    }
    public void SetVersion(String Version) {
        this.Version = Version;
    }

}
