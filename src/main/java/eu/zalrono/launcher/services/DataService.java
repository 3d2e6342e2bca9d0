package eu.zalrono.launcher.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import eu.zalrono.launcher.data.AppConfig;
import eu.zalrono.launcher.data.AppController;
import eu.zalrono.launcher.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * Downloads the news and video lists for the content settings into files/news.json and
 * files/youtube.json (read by VideoProvider), then asks MainActivity to rebuild its rows.
 */
public class DataService extends Service {
    private Context mContext;

    private void download(String url, final String filename, String tag) {
        Log.d("### DEBUG DataService download", url);

        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    FileOutputStream out = new FileOutputStream(new File(mContext.getFilesDir(), filename));
                    out.write(response.getBytes("UTF-8"));
                    out.close();

                    Log.d("### DEBUG DataService", "stored " + filename + ", sent RefreshBroadcast");
                    Tools.incrementBroadcastCount(mContext);
                    Tools.createRefreshBroadcast(mContext);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The file from the last good download stays in place.
                Log.d("### DEBUG DataService", filename + " not downloaded: " + error);
            }
        });

        AppController.getInstance().addToRequestQueue(strReq, tag);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mContext = this;

        // Fallbacks are pref_content.xml's defaults.
        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(mContext);

        String type = URLEncoder.encode(prefManager.getString("pref_content_type", "world"));
        String lang = URLEncoder.encode(prefManager.getString("pref_content_lang", "en"));
        String category = URLEncoder.encode(prefManager.getString("pref_content_news_type", "general"));

        download(AppConfig.URL_NEWS + "&type=" + type + "&lang=" + lang + "&category=" + category, "news.json", "req_news");
        download(AppConfig.URL_VIDEOS + "&type=" + type + "&lang=" + lang, "youtube.json", "req_videos");

        return Service.START_STICKY;
    }
}
