package eu.zalrono.launcher.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.data.ImageAdapter;
import eu.zalrono.launcher.tasks.InstallApp;

import java.io.File;

/**
 * Shows ImageAdapter's grid of backgrounds. A backend picture is downloaded in full into the files dir;
 * its file name (or that of a chosen custom image already there) is stored as "BackgroundImage".
 */
public class BackgroundImageActivity extends Activity {

    private ImageAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_image);

        mAdapter = new ImageAdapter(this);
        GridView grid = (GridView) findViewById(R.id.background_grid);
        grid.setAdapter(mAdapter);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last tile is ImageAdapter's "add" placeholder
                if (position >= mAdapter.getCount() - 1) {
                    return;
                }
                if (position < mAdapter.mThumbIds.length) {
                    new DownloadImage().execute(mAdapter.getImageURL(position));
                } else {
                    setBackground(mAdapter.getImageURL(position));
                }
            }
        });
    }

    private void setBackground(String fileName) {
        getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("BackgroundImage", fileName).commit();
        // MainActivity shows it when it comes back (onResume -> updateSettings)
        finish();
    }

    private class DownloadImage extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String fileName = urls[0].substring(urls[0].lastIndexOf('/') + 1);
            return InstallApp.download(urls[0], new File(getFilesDir(), fileName)) ? fileName : null;
        }

        @Override
        protected void onPostExecute(String fileName) {
            if (fileName == null) {
                Toast.makeText(BackgroundImageActivity.this, R.string.background_failed, Toast.LENGTH_LONG).show();
            } else {
                setBackground(fileName);
            }
        }
    }
}
