package eu.zalrono.launcher.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an APK into the cache dir behind a progress dialog and hands it to the system's installer.
 */
public class InstallApp extends AsyncTask<String, Void, File> {
    private Activity mActivity;
    private String mName;
    private ProgressDialog mDialog;

    public void setContext(Activity activity, String name) {
        mActivity = activity;
        mName = name;
    }

    // Saves the body of url in file; false when the server doesn't answer 200 or the transfer fails.
    public static boolean download(String url, File file) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d("### DEBUG download", url + " answered " + connection.getResponseCode());
                return false;
            }

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
            in.close();
            connection.disconnect();
            return true;
        } catch (Exception e) {
            Log.d("### DEBUG download", url + " failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPreExecute() {
        mDialog = new ProgressDialog(mActivity);
        mDialog.setMessage("Downloading " + mName + "...");
        mDialog.setCancelable(false);
        mDialog.show();
    }

    @Override
    protected File doInBackground(String... urls) {
        File apk = new File(mActivity.getCacheDir(), urls[0].substring(urls[0].lastIndexOf('/') + 1));
        return download(urls[0], apk) ? apk : null;
    }

    @Override
    protected void onPostExecute(File apk) {
        mDialog.dismiss();

        if (apk == null) {
            Toast.makeText(mActivity, "Download failed", Toast.LENGTH_LONG).show();
            return;
        }

        Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }
}
