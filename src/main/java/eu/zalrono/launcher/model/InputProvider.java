/*
 * Builds the fixed list of TV input sources the launcher can offer. Each source is an Input
 * carrying a display label, a package string, an icon and an explicit launch intent. The analog-TV
 * entry targets an activity of its own, while the five external-source entries share a second
 * activity and differ only in the integer "input" extra. The list is rebuilt on every call to
 * getInputList, so each call yields fresh Input, Intent and Drawable objects.
 */
package eu.zalrono.launcher.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;

import eu.zalrono.launcher.R;

import java.util.ArrayList;

/**
 * Provides inputs
 */

public class InputProvider {

    private SharedPreferences mSharedPref;
    /**
     * Only used to load the icon drawables, so it must be non-null by the time getInputList runs.
     */
    private Context mContext;
    public InputProvider( Context cntx ) {
        this.mContext = cntx;
    }

    /**
     * Returns six entries in a fixed order: analog TV, HDMI 1 to 3, VGA and EXT(AV). Nothing is
     * checked against the device, so an entry is listed even if its target activity is not
     * installed.
     */
    public ArrayList<Input> getInputList() {
        ArrayList<Input> items = new ArrayList<>();

        //Atv
        Intent atvIntent = new Intent();
        // The explicit component pins the intent to one activity of the external TV player
        // package, so only that activity can receive it.
        atvIntent.setComponent(new ComponentName("com.xiaomi.mitv.tvplayer", "com.xiaomi.mitv.tvplayer.AtvActivity"));
        atvIntent.setAction("com.xiaomi.mitv.tvplayer.ATV_PLAY");
        // NEW_TASK lets the intent be started from a non-Activity Context. CLEAR_TOP with
        // SINGLE_TOP reuses a running instance of the activity and delivers the intent to it
        // instead of stacking a copy. EXCLUDE_FROM_RECENTS keeps the player out of the recents
        // list. Every other entry sets the same four flags.
        atvIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        atvIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        atvIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        atvIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The package string passed here matches the package of the component set above.
        Input i_atv = new Input("(A)TV", "com.xiaomi.mitv.tvplayer",atvIntent);
        i_atv.SetBanner(true);
        i_atv.SetIcon(ContextCompat.getDrawable(mContext,R.drawable.ic_input_virtual_tv));
        items.add(i_atv);

        //HDMI1
        Intent hdmi1Intent = new Intent();
        // Every external source uses this same component and action, so the receiving activity
        // tells them apart only by the "input" extra.
        hdmi1Intent.setComponent(new ComponentName("com.xiaomi.mitv.tvplayer", "com.xiaomi.mitv.tvplayer.ExternalSourceActivity"));
        hdmi1Intent.setAction("com.xiaomi.mitv.tvplayer.EXTSRC_PLAY");
        // The int extra under key "input" selects the source: HDMI 1, 2 and 3 use 23, 24 and 25,
        // and changing a value points the entry at a different source.
        hdmi1Intent.putExtra("input", 23);
        hdmi1Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        hdmi1Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        hdmi1Intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        hdmi1Intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        Input i_HDMI1 = new Input("HDMI 1", "com.xiaomi.mitv.tvplayer",hdmi1Intent);
        i_HDMI1.SetBanner(true);
        i_HDMI1.SetIcon(ContextCompat.getDrawable(mContext,R.drawable.ic_input_hdmi_1));
        items.add(i_HDMI1);

        //HDMI2
        Intent hdmi2Intent = new Intent();
        hdmi2Intent.setComponent(new ComponentName("com.xiaomi.mitv.tvplayer", "com.xiaomi.mitv.tvplayer.ExternalSourceActivity"));
        hdmi2Intent.setAction("com.xiaomi.mitv.tvplayer.EXTSRC_PLAY");
        hdmi2Intent.putExtra("input", 24);
        hdmi2Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        hdmi2Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        hdmi2Intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        hdmi2Intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        Input i_HDMI2 = new Input("HDMI 2", "com.xiaomi.mitv.tvplayer",hdmi2Intent);
        i_HDMI2.SetBanner(true);
        i_HDMI2.SetIcon(ContextCompat.getDrawable(mContext,R.drawable.ic_input_hdmi_2));
        items.add(i_HDMI2);

        //HDMI3
        Intent hdmi3Intent = new Intent();
        hdmi3Intent.setComponent(new ComponentName("com.xiaomi.mitv.tvplayer", "com.xiaomi.mitv.tvplayer.ExternalSourceActivity"));
        hdmi3Intent.setAction("com.xiaomi.mitv.tvplayer.EXTSRC_PLAY");
        hdmi3Intent.putExtra("input", 25);
        hdmi3Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        hdmi3Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        hdmi3Intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        hdmi3Intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        Input i_HDMI3 = new Input("HDMI 3", "com.xiaomi.mitv.tvplayer",hdmi3Intent);
        i_HDMI3.SetBanner(true);
        i_HDMI3.SetIcon(ContextCompat.getDrawable(mContext,R.drawable.ic_input_hdmi_3));
        items.add(i_HDMI3);

        //VGA
        Intent vgaIntent = new Intent();
        vgaIntent.setComponent(new ComponentName("com.xiaomi.mitv.tvplayer", "com.xiaomi.mitv.tvplayer.ExternalSourceActivity"));
        vgaIntent.setAction("com.xiaomi.mitv.tvplayer.EXTSRC_PLAY");
        // VGA and EXT(AV) use extra values 0 and 2, outside the consecutive HDMI run, so a value
        // cannot be derived from the entry's position in the list.
        vgaIntent.putExtra("input", 0);
        vgaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        vgaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        vgaIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        vgaIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        Input i_vga = new Input("VGA", "com.xiaomi.mitv.tvplayer",vgaIntent);
        i_vga.SetBanner(true);
        i_vga.SetIcon(ContextCompat.getDrawable(mContext,R.drawable.ic_input_vga));
        items.add(i_vga);

        //EXT(AV)
        Intent ava1Intent = new Intent();
        ava1Intent.setComponent(new ComponentName("com.xiaomi.mitv.tvplayer", "com.xiaomi.mitv.tvplayer.ExternalSourceActivity"));
        ava1Intent.setAction("com.xiaomi.mitv.tvplayer.EXTSRC_PLAY");
        ava1Intent.putExtra("input", 2);
        ava1Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ava1Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ava1Intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ava1Intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        Input i_av1 = new Input("EXT(AV)", "com.xiaomi.mitv.tvplayer",ava1Intent);
        i_av1.SetBanner(true);
        i_av1.SetIcon(ContextCompat.getDrawable(mContext,R.drawable.ic_input_av));
        items.add(i_av1);

        // Callers receive a new mutable list that they may reorder or filter without affecting
        // later calls.
        return items;
    }
}
