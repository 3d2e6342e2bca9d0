/*
 * Backs a grid for picking a background image: built-in remote thumbnails first, then files in the
 * app's private files directory whose names contain "custom", then one final add tile. getCount
 * rescans that directory and rebuilds customImages on every call. getView and getImageURL index
 * into that list, so getCount must run before them, and the grid matches the directory as it was
 * at the last count. getImageURL turns a chosen position back into a full-size URL or a local file
 * name.
 */
package eu.zalrono.launcher.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import eu.zalrono.launcher.R;

public class ImageAdapter extends BaseAdapter {
    private Context mContext;

    /**
     * Bare file names, not paths, in listFiles order; null until getCount first runs, then
     * replaced by a new list on each count.
     */
    private List<String> customImages;

    public ImageAdapter(Context c) {
        mContext = c;
    }

    /**
     * Counts thumbnails plus custom files plus one add tile. For example, 21 thumbnails and 2
     * custom files give 24, with positions 21 and 22 custom and 23 the add tile. Both returns give
     * the same sum, since customImagesCount is 0 whenever the list is empty.
     */
    public int getCount() {
        int customImagesCount = 0;
        customImages = new ArrayList<>();
        File[] files = mContext.getFilesDir().listFiles();
        for (File file : files) {
            // Matches "custom" anywhere in the name, not only as a prefix.
            if (file.getName().contains("custom")) {
                customImages.add(file.getName());
                customImagesCount++;
            }
        }
        if (customImages.size() > 0) {
            return mThumbIds.length + 1 + customImagesCount;
        }
        return mThumbIds.length + 1;
    }

    /**
     * For built-in positions, strips the ".thumb" suffix from the thumbnail URL to get the
     * full-size image URL. Later positions return the custom file's name relative to the files
     * directory; for example, position 22 with 21 thumbnails returns customImages.get(1).
     */
    public String getImageURL(int position) {
        String image = null;
        int adjustedPos = position - mThumbIds.length;

        if (position >= mThumbIds.length) {
            image = customImages.get(adjustedPos);
        } else {
            image = mThumbIds[position].replace(".thumb", "");
        }
        return image;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // create a new ImageView for each item referenced by the Adapter
    public View getView(final int position, View gridView, ViewGroup parent) {
        File photo;


        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call instead of reusing gridView, so the progress view
        // captured by the listener below always belongs to this position's row.
        final View finalGridView = inflater.inflate(R.layout.activity_config_background_item, null);

        final ImageView imageView;
        Drawable drawable;
        imageView = (ImageView) finalGridView.findViewById(R.id.grid_item_image);
        // Add tile: the position just past the last real image, which is 21 with no custom files
        // or 23 with two. It gets the icon placeholder over an empty model and no spinner.
        if ((customImages.size() == 0 && position == mThumbIds.length) ||
                customImages.size() > 0 && position == mThumbIds.length + customImages.size()) {
            finalGridView.findViewById(R.id.progress).setVisibility(View.GONE);
            Glide.with(imageView.getContext())
                    .load("")
                    .placeholder(R.drawable.ic_control_point_black_24dp)
                    .fitCenter()
                    .override(64, 64)
                    .into(imageView);

        } else if (customImages.size() > 0 && position > mThumbIds.length - 1) {
            // Custom rows, from mThumbIds.length up to the add tile. Drawable.createFromPath
            // decodes the whole file on this thread and the result becomes the placeholder. An
            // OutOfMemoryError from a large file is caught and reported with a toast rather than
            // ending the app.
            try {
                finalGridView.findViewById(R.id.progress).setVisibility(View.GONE);
                photo = new File(mContext.getFilesDir() + "/" + customImages.get(position - mThumbIds.length));
                drawable = Drawable.createFromPath(photo.toString());
                Glide.with(imageView.getContext())
                        .load("")
                        .placeholder(drawable)
                        .fitCenter()
                        .override(64, 64)
                        .into(imageView);
            } catch (OutOfMemoryError oom) {
                Toast.makeText(mContext, R.string.oom_message, Toast.LENGTH_LONG).show();
            }

        } else if (position < mThumbIds.length) {
            // Remote thumbnail: the spinner shows until the bitmap arrives. DiskCacheStrategy.ALL
            // keeps both the source and the cropped result on disk, so scrolling back does not
            // refetch.
            finalGridView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            Glide.with(imageView.getContext())
                    .load(mThumbIds[position])
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .centerCrop()
                    .listener(new RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, String s, Target<Bitmap> target, boolean b) {
                            // Returning false leaves failure handling to Glide; the spinner is not
                            // hidden on this path.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap bitmap, String s, Target<Bitmap> target, boolean b, boolean b1) {
                            // Returning false after hiding the spinner still lets Glide set the
                            // bitmap into imageView.
                            finalGridView.findViewById(R.id.progress).setVisibility(View.GONE);
                            return false;
                        }
                    }).into(imageView);
        }
        return finalGridView;
    }

    // references to our images
    public String[] mThumbIds = {
            "https://app-backend.example/backgrounds/com_bg.png.thumb",
            "https://app-backend.example/backgrounds/wallhaven-579673.jpg.thumb",
            "https://app-backend.example/backgrounds/wallhaven-496300.jpg.thumb",
            "https://app-backend.example/backgrounds/wallhaven-496296.jpg.thumb",
            "https://app-backend.example/backgrounds/wallhaven-602455.jpg.thumb",
            "https://app-backend.example/backgrounds/wallhaven-600702.jpg.thumb",
            "https://app-backend.example/backgrounds/wallhaven-598944.png.thumb",
            "https://app-backend.example/backgrounds/wallhaven-517055.jpg.thumb",
            "https://app-backend.example/backgrounds/photographer-a-27461-unsplash.jpg.thumb",
            "https://app-backend.example/backgrounds/photographer-b-93777-unsplash.jpg.thumb",
            "https://app-backend.example/backgrounds/photographer-c-105289-unsplash.jpg.thumb",
            "https://app-backend.example/backgrounds/photographer-d-674320-unsplash.jpg.thumb",
            "https://app-backend.example/backgrounds/photographer-e-1155945-unsplash.jpg.thumb",
            "https://app-backend.example/backgrounds/photographer-f-704438-unsplash.jpg.thumb",
            "https://app-backend.example/backgrounds/photographer-g-330357-unsplash.jpg.thumb",
            "https://app-backend.example/backgrounds/photographer-h-35847-unsplash.jpg.thumb",
            "https://app-backend.example/backgrounds/photographer-i-1052826-unsplash.jpg.thumb",
            "https://app-backend.example/backgrounds/photographer-j-19042-unsplash.jpg.thumb",
            "https://app-backend.example/backgrounds/photographer-k-358865-unsplash.jpg.thumb",
            "https://app-backend.example/backgrounds/photographer-l-313119-unsplash.jpg.thumb",
            "https://app-backend.example/backgrounds/photographer-m-1143646-unsplash.jpg.thumb",
    };
}
