package eu.zalrono.launcher.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import eu.zalrono.launcher.data.AppConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the latest launcher version text from the update server; "" when it can't be had.
 */
public class GetLatestVersion extends AsyncTask<Void, Void, String> {
    private Context mContext;

    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.URL_LATEST_VERSION).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String version = reader.readLine();
            reader.close();
            connection.disconnect();

            return version == null ? "" : version.trim();
        } catch (Exception e) {
            Log.d("### DEBUG GetLatestVersion", "unable to read the latest version: " + e.getMessage());
            return "";
        }
    }
}
