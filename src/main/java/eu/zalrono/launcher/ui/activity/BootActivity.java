package eu.zalrono.launcher.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Started by MainActivity on the first start after a device boot: brings MainActivity back with the
 * "start" extra, which then offers the boot app, and ends.
 */
public class BootActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("start", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
