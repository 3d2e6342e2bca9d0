/*
 * Reads cached JSON files from the app's private files directory and turns them into Video tiles.
 * News articles become type 2 with the news badge, and video entries become type 1 with the video
 * badge. Both list methods go through loadJSONFromFile, then parse the top-level object and walk
 * one array. A missing file or unparsable JSON yields an empty list rather than an exception.
 */
package eu.zalrono.launcher.model;

import android.content.Context;
import android.util.Log;

import eu.zalrono.launcher.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides with videos (from local json files in the app's files directory)
 */


public class VideoProvider {
    private Context mContext;

    public VideoProvider(Context cntx) {
        this.mContext = cntx;
    }

    /**
     * Reads news.json and maps each element of its "articles" array to a Video keyed by the
     * article's "url".
     */
    public ArrayList<Video> GetNewsList(){
        ArrayList<Video> items = new ArrayList<>();
        String _json = null;
        JSONArray jsonArray = null;

        try {
            _json = loadJSONFromFile("/news.json");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (_json != null) {
            try {
                JSONObject _json_obj = new JSONObject(_json);

                // isNull is true both when the key is absent and when it holds JSON null, so
                // either case leaves jsonArray null and the method returns an empty list.
                if (!_json_obj.isNull("articles")) {
                    jsonArray  = _json_obj.getJSONArray("articles");
                    Log.d("JSON", jsonArray.toString());
                }
            } catch (JSONException e) {}
        }

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                String title = "";
                String imgurl = null;
                try {
                    // Each missing field is handled per element: no title leaves "", no urlToImage
                    // leaves the image URL null, and no url leaves the key unset. The item is
                    // still added in every case.
                    title = jsonArray.getJSONObject(i).getString("title");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    imgurl = jsonArray.getJSONObject(i).getString("urlToImage");
                } catch (JSONException e) {}


                Video item = new Video(title,imgurl,2);
                item.SetBadge(R.drawable.com_news);
                try {
                    item.SetKey(jsonArray.getJSONObject(i).getString("url"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Reads youtube.json and maps each element of its "items" array to a Video keyed by the
     * element's "id".
     */
    public ArrayList<Video> GetVideoList(){
        ArrayList<Video> items = new ArrayList<>();
        String _json = null;
        JSONArray jsonArray = null;

        try {
            _json = loadJSONFromFile("/youtube.json");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (_json != null) {
            try {
                JSONObject _json_obj = new JSONObject(_json);

                if (!_json_obj.isNull("items"))
                    jsonArray  = _json_obj.getJSONArray("items");
            } catch (JSONException e) {}
        }

        if (jsonArray != null) {
            // Unlike GetNewsList, one try wraps the whole loop, so a JSONException that escapes an
            // element ends the loop and returns only the items added before it.
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    String title = "";
                    String imgurl = "";
                    try {
                        title = jsonArray.getJSONObject(i).getJSONObject("snippet").getString("title");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Prefers the "standard" thumbnail URL and falls back to "high". If
                        // neither exists, the fallback throws to the outer catch and stops the
                        // loop.
                        imgurl = jsonArray.getJSONObject(i).getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("standard").getString("url");
                    } catch (JSONException e) {
                        imgurl = jsonArray.getJSONObject(i).getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("high").getString("url");
                    }

                    Video item = new Video(title,imgurl,1);
                    item.SetBadge(R.drawable.com_video);
                    // A missing "id" also ends the loop, after this element's title and image were
                    // read but before it is added.
                    item.SetKey(jsonArray.getJSONObject(i).getString("id"));
                    items.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Returns the whole file as a UTF-8 string, or null when opening or reading fails, because the
     * IOException is caught here.
     */
    public String loadJSONFromFile(String fileName) throws IOException {
        String json = null;
        try {
            // The name is appended to the files directory path unchanged, so it must start with a
            // separator: with directory /x/files, "/news.json" opens /x/files/news.json.
            InputStream is = new FileInputStream(mContext.getFilesDir().getPath() + fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            //noinspection ResultOfMethodCallIgnored
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }
}
