package eu.zalrono.launcher.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Downloads an APK to Install.apk in the app's own files folder, which no other app can write, behind a
 * progress dialog, then runs the given shell command (the device's pm / am) on it.
 */
public class InstallSystemApp extends AsyncTask<String, Void, Boolean> {
    private Context mContext;
    private String mName;
    private ProgressDialog mDialog;

    public void setContext(Context context, String name) {
        mContext = context;
        mName = name;
    }

    @Override
    protected void onPreExecute() {
        mDialog = new ProgressDialog(mContext);
        mDialog.setMessage("Downloading " + mName + "...");
        mDialog.setCancelable(false);
        mDialog.show();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        File apk = new File(mContext.getFilesDir(), "Install.apk");

        if (!InstallApp.download(params[0], apk)) {
            return false;
        }

        try {
            ProcessBuilder builder = new ProcessBuilder("sh", "-c", params[1]);
            builder.redirectErrorStream(true);
            Process proc = builder.start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                Log.d("### DEBUG InstallSystemApp", line);
            }
            return proc.waitFor() == 0;
        } catch (Exception e) {
            Log.d("### DEBUG InstallSystemApp", "command failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean installed) {
        mDialog.dismiss();

        if (!installed) {
            Toast.makeText(mContext, "Installing " + mName + " failed", Toast.LENGTH_LONG).show();
        }
    }
}
