/*
 * Background-picker adapter with eight built-in remote images and at most one custom image, the
 * file custom.png in the files directory. getCount, getImageURL and getView each check whether
 * that file exists at the moment they are called rather than keeping state, so the layout follows
 * the disk at call time. Positions run over the built-ins, then custom.png if present, then one
 * add tile.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;

import eu.zalrono.launcher.R;

public class ImageAdapter25 extends BaseAdapter {
    private Context mContext;

    public ImageAdapter25(Context c) {
        mContext = c;
    }

    /**
     * Eight built-ins plus the add tile give 9, or 10 when custom.png exists.
     */
    public int getCount() {
        if (new File(mContext.getFilesDir() + "/custom.png").exists()) {
            return mThumbIds.length + 2;
        }
        return mThumbIds.length + 1;
    }

    public String getImageURL(int position) {
        String image = null;
        // Position 8 means custom.png only while the file exists. Otherwise the built-in URL is
        // returned as is, since these entries carry no thumbnail suffix.
        if (new File(mContext.getFilesDir() + "/custom.png").exists() && position ==  mThumbIds.length) {
            image = "custom.png";
        } else {
            image = mThumbIds[position];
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

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Reuses the recycled row when the grid offers one. Each branch below sets the spinner's
        // visibility again, so a reused row does not keep its earlier state.
        View grid;
        if (gridView == null) {
            grid = inflater.inflate(R.layout.activity_config_background_item, null);
        } else {
            grid = gridView;
        }

        final ImageView imageView;
        Drawable drawable;
        final View finalGridView = grid;
        imageView = (ImageView) grid.findViewById(R.id.grid_item_image);
        photo = new File(mContext.getFilesDir() + "/custom.png");
        // Add tile: position 9 when custom.png exists, or 8 when it does not. Position 9 only
        // occurs with the file present, because getCount is 9 otherwise.
        if (position == mThumbIds.length + 1 || (!photo.exists() && position == mThumbIds.length)) {
            grid.findViewById(R.id.progress).setVisibility(View.GONE);
            Glide.with(imageView.getContext())
                    .load("")
                    .placeholder(R.drawable.ic_control_point_black_24dp)
                    .fitCenter()
                    .override(64, 64)
                    .into(imageView);

        } else if (photo.exists() && position == (mThumbIds.length)) {
            // Custom tile: Drawable.createFromPath decodes custom.png on this thread, and the
            // result is shown as the placeholder over an empty model.
            grid.findViewById(R.id.progress).setVisibility(View.GONE);
            drawable = Drawable.createFromPath(photo.toString());
            Glide.with(imageView.getContext())
                    .load("")
                    .placeholder(drawable)
                    .fitCenter()
                    .override(64, 64)
                    .into(imageView);

        } else if (position < mThumbIds.length) {
            // Built-in image: loaded from its full URL and cached on disk in both source and
            // cropped form, with the spinner shown until the bitmap arrives.
            grid.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            Glide.with(imageView.getContext())
                    .load(mThumbIds[position])
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .centerCrop()
                    .listener(new RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, String s, Target<Bitmap> target, boolean b) {
                            // Returning false leaves failure handling to Glide, and the spinner
                            // stays visible.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap bitmap, String s, Target<Bitmap> target, boolean b, boolean b1) {
                            // Returning false after hiding the spinner still lets Glide deliver
                            // the bitmap into imageView.
                            finalGridView.findViewById(R.id.progress).setVisibility(View.GONE);
                            return false;
                        }
                    }).into(imageView);
        }

        return grid;
    }

    // references to our images
    private String[] mThumbIds = {
        "https://media-backend.example/backgrounds/com_bg.png",
        "https://media-backend.example/backgrounds/wallhaven-579673.jpg",
        "https://media-backend.example/backgrounds/wallhaven-496300.jpg",
        "https://media-backend.example/backgrounds/wallhaven-496296.jpg",
        "https://media-backend.example/backgrounds/wallhaven-602455.jpg",
        "https://media-backend.example/backgrounds/wallhaven-600702.jpg",
        "https://media-backend.example/backgrounds/wallhaven-598944.png",
        "https://media-backend.example/backgrounds/wallhaven-517055.jpg"
    };
}
