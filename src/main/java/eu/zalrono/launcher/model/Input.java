/*
 * Holds one input entry: label, package name and launch intent come from the constructor, while
 * icon, key, badge and banner flag are set afterwards through setters.
 */
package eu.zalrono.launcher.model;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class Input {
    private Drawable Icon;
    private String ImageURL;
    private String Label;
    private String PackageName;
    private String Key;
    /**
     * Defaults to 0 until SetBadge is called.
     */
    private int Badge;
    private Integer Type;
    /**
     * False unless SetBanner changes it.
     */
    private Boolean UsesBanner = false;
    private Intent LaunchIntent;

    /**
     * Icon and Key stay null until their setters run.
     */
    public Input(String Label, String PackageName, Intent Launcher) {
        this.Label = Label;
        this.PackageName = PackageName;
        this.LaunchIntent = Launcher;
    }

    public Intent getLaunchIntent() {
        return LaunchIntent;
    }
    public int GetBadge() {
        return Badge;
    }
    public Drawable GetIcon() {
        return Icon;
    }
    public String GetKey() {
        return Key;
    }
    public String GetLabel() {
        return Label;
    }
    public int GetType() {
        return Type;
    }
    public String GetURL() {
        return ImageURL;
    }
    public boolean UsesBanner() {
        return UsesBanner;
    }
    public void SetBadge(int badge) {
        this.Badge = badge;
    }
    public void SetBanner(Boolean Banner) {
        this.UsesBanner = Banner;
    }
    public void SetIcon(Drawable Icon) {
        this.Icon = Icon;
    }
    public void SetKey(String Key) {
        this.Key = Key;
    }

}
