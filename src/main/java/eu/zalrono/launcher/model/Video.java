/*
 * Holds one media tile for the launcher: a label, an image URL, an integer type, a badge drawable
 * resource id and a string key, each read back through a plain getter.
 */
package eu.zalrono.launcher.model;

import android.content.Intent;

/**
 * Video item class
 */

public class Video {

    private String ImageURL;
    private String Key;
    private String Label;
    private Integer Type;
    private int Badge;
    private Intent LaunchIntent;

    /**
     * Key and Badge are not set here, so they stay null and 0 until their setters run.
     */
    public Video (String label, String imgURL, Integer type) {
        Label = label;
        ImageURL = imgURL;
        Type = type;
    }

    public int GetBadge(){
        return Badge;
    }
    public String GetKey (){ return Key; }
    public String GetLabel (){
        return Label;
    }
    public int   GetType (){
        return Type;
    }
    public String GetURL (){
        return ImageURL;
    }

    public void SetBadge (int res) {
        Badge = res;
    }
    public void SetKey (String k) {Key = k;   }
}
