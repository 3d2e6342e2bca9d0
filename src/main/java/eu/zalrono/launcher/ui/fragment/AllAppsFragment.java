/*
 * Shows every app from AppProvider as cards in a leanback vertical grid and launches the one the
 * user clicks. onCreate runs the setup in order: the background, then the grid presenter and an
 * adapter filled from the app list, then the listeners, then the "apps" preferences. When the user
 * clicks an installed App that has a launch intent, the fragment first increments that package's
 * launch counter in those preferences and then starts the app with a fade transition. mContext is
 * the application context, taken first in onCreate and shared by the column count, the app list
 * and the launch.
 */
package eu.zalrono.launcher.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v17.leanback.app.BackgroundManager;
import android.support.v17.leanback.app.VerticalGridFragment;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.FocusHighlight;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.OnItemViewSelectedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.VerticalGridPresenter;
import android.util.DisplayMetrics;
import android.util.Log;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.model.App;
import eu.zalrono.launcher.model.AppProvider;
import eu.zalrono.launcher.ui.presenter.AppCardPresenter;
import eu.zalrono.launcher.util.Tools;

import java.util.ArrayList;

public class AllAppsFragment extends VerticalGridFragment {
    private static final String TAG = VerticalGridFragment.class.getSimpleName();
    /**
     * Passed to VerticalGridPresenter so that the focused card grows by the leanback medium zoom
     * factor.
     */
    private static final int ZOOM_FACTOR = FocusHighlight.ZOOM_FACTOR_MEDIUM;


    private ArrayObjectAdapter mAdapter;

    private BackgroundManager mBackgroundManager; //Background Manager
    private Drawable mDefaultBackground;
    private DisplayMetrics mMetrics;
    private Context mContext;

    private VerticalGridPresenter.ViewHolder mGridViewHolder;

    /**
     * Preferences file "apps" that maps package names to launch counts. It is only assigned at the
     * end of onCreate, so the click listener relies on it being set before any click arrives.
     */
    private SharedPreferences SharedPref;

    /**
     * Appends each App in the order AppProvider returns them, and an empty list leaves the grid
     * empty. It must run after setupFragment has created mAdapter.
     */
    private void createRows() {
        ArrayList<App> repo = new AppProvider(mContext).GetAppList();

        for (int i=0; i < repo.size(); i++) {
            mAdapter.add(repo.get(i));
        }
    }


    private void prepareBackgroundManager() {
        mBackgroundManager = BackgroundManager.getInstance(getActivity());
        mBackgroundManager.attach(getActivity().getWindow());
        mDefaultBackground = getResources().getDrawable(R.drawable.com_bg);
        mMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        // The second setDimLayer call replaces this default dim layer, so com_dim6 is the dim
        // drawable that ends up in use.
        mBackgroundManager.setDimLayer(mBackgroundManager.getDefaultDimLayer());
        mBackgroundManager.setDimLayer(getResources().getDrawable(R.drawable.com_dim6));
    }


    private void setupEventListeners() {
        setOnItemViewClickedListener(new ItemViewClickedListener());

        // The selection listener is registered but does nothing.
        setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder,
                                       Object item,
                                       RowPresenter.ViewHolder rowViewHolder,
                                       Row row) {
            }
        });
    }


    private void setupFragment() {
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter(ZOOM_FACTOR);
        // The column count comes from Tools.calculateNoOfColumns, using the application context.
        gridPresenter.setNumberOfColumns(Tools.calculateNoOfColumns(mContext));
        setGridPresenter(gridPresenter);

        // AppCardPresenter draws each App item. createRows fills this adapter only after it has
        // been attached to the fragment.
        mAdapter = new ArrayObjectAdapter(new AppCardPresenter());

        setAdapter(mAdapter);

        createRows();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // Set before anything else because setupFragment, createRows and the click listener all
        // read mContext.
        mContext = getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);

        setTitle(null);
        setHasOptionsMenu(true);

        // Enter-transition overlap is only turned on when Tools.notKK() returns true.
        if (Tools.notKK())
        {
            setAllowEnterTransitionOverlap(true);
        }

        setMenuVisibility(true);

        prepareBackgroundManager();

        setupFragment();
        setupEventListeners();

        SharedPref = getActivity().getSharedPreferences("apps",Context.MODE_PRIVATE);
    }


    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {

            // Non-App items, apps that are not installed and apps whose getLaunchIntent returns
            // null are all ignored, so no counter changes for them.
            if (item instanceof App) {
                App app = (App) item;
                if (app.IsInstalled()) {

                    Intent LaunchApp = app.getLaunchIntent();
                    if (LaunchApp != null)
                    {
                        // Count how often each app is launched
                        SharedPreferences.Editor editor = SharedPref.edit();
                        // A missing key reads as 0, so a first launch stores 1, and a package
                        // stored at 3 becomes 4. commit writes synchronously before the launch is
                        // tried, so the count rises even if startActivity then fails.
                        int count = SharedPref.getInt(app.GetPackage(), 0);
                        editor.putInt(app.GetPackage(), count+1);
                        editor.commit();

                        try {
                            mContext.startActivity(LaunchApp);
                            // Applied after startActivity so that the fade animations cover the
                            // switch to the launched app.
                            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        } catch (ActivityNotFoundException anfe) {
                            // If no activity matches the launch intent, a short toast with the
                            // app's label is shown and the exception goes no further.
                            Tools.showShortToast(mContext, app.GetLabel() + " not found.");
                        }
                    }

                }
            }

        }
    }



}
