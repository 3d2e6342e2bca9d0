/*
 * Builds the launcher's home browse screen. On activity creation it attaches a background manager
 * and then fills a rows adapter with weather, favourites, XDS, most-used, highlight and input
 * rows. A row is added only when it holds items, and most rows are also gated by a preference.
 * Clicks are handled by item type: apps are launched and counted in the "apps" preferences,
 * offered for download when missing, or used to control the overlay broadcast service; videos open
 * a viewer or a web activity; inputs are launched. Selection changes drive the window background,
 * and each row build ends by refreshing the network icons in the activity layout.
 */
package eu.zalrono.launcher.ui.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v17.leanback.app.BackgroundManager;
import android.support.v17.leanback.app.BrowseFragment;
import android.support.v17.leanback.app.RowsFragment;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.FocusHighlight;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.OnItemViewSelectedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.interfaces.ServiceCallbacks;
import eu.zalrono.launcher.model.App;
import eu.zalrono.launcher.model.AppProvider;
import eu.zalrono.launcher.model.Input;
import eu.zalrono.launcher.model.InputProvider;
import eu.zalrono.launcher.model.Video;
import eu.zalrono.launcher.model.VideoProvider;
import eu.zalrono.launcher.model.Weather;
import eu.zalrono.launcher.model.WeatherProvider;
import eu.zalrono.launcher.services.OverlayService;
import eu.zalrono.launcher.tasks.InstallApp;
import eu.zalrono.launcher.ui.activity.WebActivity;
import eu.zalrono.launcher.ui.presenter.AppCardPresenter;
import eu.zalrono.launcher.ui.presenter.InputCardPresenter;
import eu.zalrono.launcher.ui.presenter.VideoCardPresenter;
import eu.zalrono.launcher.ui.presenter.WeatherCardPresenter;
import eu.zalrono.launcher.ui.view.AppCardView;
import eu.zalrono.launcher.util.NetWorkUtils;
import eu.zalrono.launcher.util.Tools;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Launcher home screen showing rows of app, video, weather and input cards.
 */
public class MainFragment extends BrowseFragment {
  private static final String TAG = "MainFragment";

  private static final int BACKGROUND_UPDATE_DELAY = 300;
  /**
   * Fixed pixel size of each text card made by GridItemPresenter.
   */
  private static final int GRID_ITEM_HEIGHT = 200;
  private static final int GRID_ITEM_WIDTH = 200;
  private static final int NUM_COLS = 15;
  private static final int NUM_ROWS = 6;

  /**
   * Created with the fragment on the main thread, so runnables posted through it run there;
   * UpdateBackgroundTask uses it to get off its timer thread.
   */
  private final Handler mHandler = new Handler();
  /**
   * Replaced with a new adapter on every buildRows call, and the row add methods append to
   * whichever adapter is current, so they must run after it is created.
   */
  private ArrayObjectAdapter mRowsAdapter;
  public Drawable mDefaultBackground;
  public Context mContext;
  /**
   * Points at the "settings" preferences while prepareBackgroundManager runs, then is reassigned
   * to the "apps" file at the end of onActivityCreated; click handling relies on that file to
   * store per-package launch counts.
   */
  private SharedPreferences SharedPref;
  /**
   * Package of the most recently clicked app card; onRequestPermissionsResult reads it to know
   * which download to start.
   */
  private String mAppToInstall;

  public BackgroundManager mBackgroundManager;
  private DisplayMetrics mMetrics;
  private Timer mBackgroundTimer;
  private URI mBackgroundURI;

  private Dialog mAlert;

  private ImageView mMainImage;
  private RelativeLayout mLayoutNetworkContainer;
  private ImageView mImgEthernet;
  private ImageView mImgWifi;

  private AppWidgetManager mAppWidgetManager;
  private AppWidgetHost mAppWidgetHost;
  private AppWidgetHostView mAppWidgetHostView;
  private IntentFilter mNetChangeFilter;
  private ImageView broadcasterView;
  private Bitmap BitmapIcon;
  private AnimationDrawable anim;
  /**
   * True from the overlay service connecting until it disconnects or is killed; decides whether a
   * broadcaster click binds the service or re-shows its overlay.
   */
  private boolean broadcasting;
  public OverlayService overlayService;
  /**
   * Kept so killService can stop the same service intent that was bound.
   */
  private Intent overlayLaunch;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Headers are disabled before the view exists so the browse screen starts with rows only;
    // onActivityCreated sets this again.
    setHeadersState(BrowseFragment.HEADERS_DISABLED);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    Log.i("### DEBUG MainFragment", "onCreate");
    super.onActivityCreated(savedInstanceState);

    // The application context is taken first because prepareBackgroundManager and buildRows both
    // read mContext.
    mContext = getActivity().getApplicationContext();
    broadcasterView = (ImageView) getActivity().findViewById(R.id.broadcast);

    prepareBackgroundManager();

    // The entrance transition is prepared only on a fresh start; loadRows calls
    // startEntranceTransition once the rows are added.
    if (savedInstanceState == null) {
      prepareEntranceTransition();
    }

    setupUIElements();

    buildRows();

    setupEventListeners();

    SharedPref = mContext.getSharedPreferences(
        "apps", Context.MODE_PRIVATE);

    setHeadersState(BrowseFragment.HEADERS_DISABLED);
    // Retaining the instance keeps this fragment, its adapter and its service state across
    // activity recreation.
    setRetainInstance(true);

  }


  @Override
  public void onDestroy() {
    super.onDestroy();

    // The timer exists only once startBackgroundTimer has run, hence the null check.
    if (null != mBackgroundTimer)  {
      Log.d("### DEBUG MainFragment", "onDestroy: " + mBackgroundTimer.toString());
      mBackgroundTimer.cancel();
    }
    
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
    Log.d("### DEBUG onRequestPermissionsResult","Got Perms");
    String s = getAppName().get(mAppToInstall);
    if (s == null) s = "Application";
    getApp(mAppToInstall, s);
  }


  /**
   * Fixed row order: weather, favourites, XDS, most used, highlights, inputs. Each add method
   * skips its row when it is empty or disabled, so the adapter ends up holding between zero and
   * six rows.
   */
  private void loadRows() {
    addWeatherRow();
    addFavouritesRow();
    addXDSRow();
    addMostUsedApps();
    addHighlightsRow();
    addInputsRow();

    startEntranceTransition();
  }

  /**
   * Attaches the leanback background manager to the activity window and chooses the default
   * backdrop. This is the bundled drawable, or, when the "BackgroundImage" setting is non-empty,
   * the file it names in the app's files directory.
   */
  private void prepareBackgroundManager() {
    mBackgroundManager = BackgroundManager.getInstance(getActivity());
    mBackgroundManager.attach(getActivity().getWindow());
    mDefaultBackground = getResources().getDrawable(R.drawable.com_bg);

    SharedPref = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);

    if (mBackgroundManager != null && !(SharedPref.getString("BackgroundImage", "").equals(""))) {

      mDefaultBackground = Drawable.createFromPath(mContext.getFilesDir().getPath() + "/" + SharedPref.getString("BackgroundImage", ""));

    }

    mMetrics = new DisplayMetrics();

    // The display size is cached for the image targets in updateBackground and
    // updateBackgroundInt.
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);

    // default background layer

    mBackgroundManager.setDrawable(mDefaultBackground);

    mBackgroundManager.setDimLayer(getResources().getDrawable(R.color.dimmer));

    // dim image behind cards

    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

    // With pref_dimmed_bg on (the default), the final dim layer is the transparent third color,
    // which replaces the dimmer set above; otherwise the dimmer stays.
    if (settings.getBoolean("pref_dimmed_bg", true)) {
      mBackgroundManager.setDimLayer(mBackgroundManager.getDefaultDimLayer());
      mBackgroundManager.setDimLayer(getResources().getDrawable(R.color.third_color_transparent));
    }

    // On KitKat and newer the layout's own background image view is hidden, leaving the background
    // manager's drawable as the visible backdrop.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      ImageView imageView = (ImageView)getActivity().findViewById(R.id.background_image);
      imageView.setVisibility(View.GONE);
    }

  }


  private void setupEventListeners() {

    setOnItemViewClickedListener(new ItemViewClickedListener());
    setOnItemViewSelectedListener(new ItemViewSelectedListener());
  }

  private void setupUIElements() {
    setTitle(getString(R.string.app_name)); // Badge, when set, takes precedent
    // over title
    setHeadersState(BrowseFragment.HEADERS_DISABLED);
    // Keeps the display awake while this screen's window is showing.
    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    setHeadersTransitionOnBackEnabled(true);

  }

  /**
   * Handles card clicks by item type and, as ServiceCallbacks, receives calls from the overlay
   * service it binds; this one instance owns the service connection and the broadcast state
   * changes.
   */
  private final class ItemViewClickedListener implements
      OnItemViewClickedListener, ServiceCallbacks {

    /**
     * The same connection is used to bind the overlay service and, in killService, to unbind it.
     */
    ServiceConnection mConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName className,
                                     IBinder binder) {
        // The binder is the service's local binder, so the running service object is reached
        // directly and registered for callbacks.
        OverlayService.LocalBinder b = (OverlayService.LocalBinder) binder;
        overlayService = b.getServerInstance();
        overlayService.setCallbacks(ItemViewClickedListener.this);
        broadcasterView.setImageResource(R.drawable.broadcast_animation);
        broadcasting = true;
        anim = (AnimationDrawable) broadcasterView.getDrawable();
        Runnable startAnimation = new Runnable() {
          @Override
          public void run() {
            anim.start();
          }
        };
        // The animation start is posted so it runs on a later pass of the UI thread, once the
        // animation drawable is set on the view.
        broadcasterView.post(startAnimation);
      }

      public void onServiceDisconnected(ComponentName className) {
        // called when the service disconnects unexpectedly

        overlayService = null;
        broadcasting = false;
        broadcasterView.setImageResource(R.drawable.broadcaster);
      }
    };

    /**
     * Dispatches on the item's class. For apps the package decides what happens: the clear-stat
     * card wipes the launch counts, the broadcaster card controls the overlay service, and any
     * other package is launched and counted or, if it is not installed, offered for download.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                              RowPresenter.ViewHolder rowViewHolder, Row row) {

      if (item instanceof App) {
        App App = (App) item;
        mAppToInstall = App.GetPackage();

        if (mAppToInstall.equals("apps.clear.stat")) {
          // Clearing the "apps" file drops every launch count; a broadcast flagged with
          // BuildRows=true is then sent under that action string.
          SharedPref.edit().clear().commit();
          Intent mainIntent = new Intent("eu.zalrono.home.ui.activity.MainActivity");
          mainIntent.putExtra("BuildRows", true);
          mContext.sendBroadcast(mainIntent);
        } else if (mAppToInstall.equals("aei.easylife.xdsbroadcaster")) {

          String model = Build.MODEL.trim();

          // The broadcaster works only on three specific device model names; any other model gets
          // a not-supported toast.
          if (model.equals("RTD1295") || model.equals("DGXDS4K") || model.equals("DigiSenderXDS4K")) {

            // The first click binds the service, creating it if needed. Later clicks only re-show
            // the overlay in full when it currently reports "none".
            if (!broadcasting) {
              overlayLaunch = new Intent(mContext, OverlayService.class);
              mContext.bindService(overlayLaunch, mConnection, Context.BIND_AUTO_CREATE);
            } else if (null != overlayService && overlayService.visible.equals("none")) {
              overlayService.toggleVisibility("full");
            }

          } else {
            Toast.makeText(mContext, R.string.not_supported, Toast.LENGTH_LONG).show();
          }

        } else {

          if (App.IsInstalled()) {

            Intent intent = App.getLaunchIntent();

            // The launch count is stored under the package name, so a stored 4 becomes 5; it is
            // committed even when the app has no launch intent.
            SharedPreferences.Editor editor = SharedPref.edit();
            int App_Hits = SharedPref.getInt(mAppToInstall, 0);
            App_Hits++;
            editor.putInt(mAppToInstall, App_Hits);
            editor.commit();

            if (intent != null) {

              try {
                mContext.startActivity(intent);
                // overridePendingTransition applies the fade animations to the launch that was
                // just started.
                getActivity().overridePendingTransition(
                    R.anim.fade_in, R.anim.fade_out);
              } catch (ActivityNotFoundException e) {
                Tools.showShortToast(mContext, App.GetLabel()
                    + " not found.");
              }

            }
          } else {
            // Below Lollipop, clicking a missing app does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              String s = getAppName().get(App.GetPackage());
              if (s == null) s = "Application";

              new AlertDialog.Builder(getActivity())
                  .setTitle("Install " + s)
                  .setMessage(s + " is not installed.")
                  .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                      // Request code 20 identifies this storage permission request;
                      // onRequestPermissionsResult then starts the download for mAppToInstall.
                      ActivityCompat.requestPermissions(getActivity(),
                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                          20);
                    }
                  })
                  .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                  })
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .show();
            }
          }
        }
      } else if (item instanceof Video) {
        Video Video = (Video) item;
        // Type 1 keys are appended to a watch URL and opened with ACTION_VIEW; other types treat
        // the key as a page URL for WebActivity.
        if (Video.GetType() == 1) {
          Intent i = new Intent();
          i.setAction(Intent.ACTION_VIEW);
          i.setData(Uri.parse("http://youtube.com/watch?v=" + Video.GetKey()));
          // NEW_TASK is needed because the activity is started from the application context rather
          // than from an activity.
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          // resolveActivity checks that some installed app handles the URL; if none does, a toast
          // is shown instead of starting it.
          if (i.resolveActivity(mContext.getPackageManager()) != null) {
            mContext.startActivity(i);
          } else {
            Tools.showShortToast(mContext,mContext.getString(R.string.nonoyoutube));
          }
        } else {
          Intent intent = new Intent(mContext,
              WebActivity.class);
          intent.putExtra("URL",Video.GetKey());
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          mContext.startActivity(intent);
        }
      } else if (item instanceof Input) {
        Input Input = (Input) item;

        // A null launch intent leaves the click without effect; a missing activity shows a toast.
        Intent intent = Input.getLaunchIntent();

        if (intent != null) {
          try {
            mContext.startActivity(intent);

            getActivity().overridePendingTransition(
                R.anim.fade_in, R.anim.fade_out);
          } catch (ActivityNotFoundException e) {
            Tools.showShortToast(mContext, Input.GetLabel()
                + " activity not found");
          }
        }
      }
    }

    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
      @Override
      public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                 RowPresenter.ViewHolder rowViewHolder, Row row) {
        if (item instanceof App) {
        }
      }
    }

    /**
     * Runs on the timer's own thread, so it moves to the main thread through mHandler before
     * loading mBackgroundURI into the background.
     */
    private class UpdateBackgroundTask extends TimerTask {

      @Override
      public void run() {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            if (mBackgroundURI != null) {
              updateBackground(mBackgroundURI.toString());
            }
          }
        });

      }
    }

    /**
     * Plain text cards of GRID_ITEM_WIDTH by GRID_ITEM_HEIGHT pixels whose bound item is cast to
     * String; they are focusable so the D-pad can select them.
     */
    private class GridItemPresenter extends Presenter {
      @Override
      public ViewHolder onCreateViewHolder(ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(GRID_ITEM_WIDTH,
            GRID_ITEM_HEIGHT));
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setBackgroundColor(getResources()
            .getColor(R.color.primary_color));
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);

        return new ViewHolder(view);
      }

      @Override
      public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ((TextView) viewHolder.view).setText((String) item);
      }

      @Override
      public void onUnbindViewHolder(ViewHolder viewHolder) {
      }
    }

    @Override
    public void emitOffer(String offer) {
    }

    /**
     * Called from the overlay service to shut the broadcast down. It stops and unbinds the
     * service, ignoring any failure, then resets the broadcasting state and icon so the next click
     * binds again. anim must already have been set by onServiceConnected.
     */
    @Override
    public void killService() {
      try {
        mContext.stopService(overlayLaunch);
        mContext.unbindService(mConnection);
        overlayService.stopService(overlayLaunch);
      } catch (Exception e) {

      }
      overlayService = null;
      broadcasting = false;
      broadcasterView.setImageResource(R.drawable.broadcaster);
      anim.stop();

    }
  }

  /**
   * Creates a fresh rows adapter, fills it, installs it and then refreshes the network icons.
   * pref_non_selected turns on the presenter's focus dimmer, so cards without focus are drawn
   * darker; both variants zoom focused cards by the large factor.
   */
  public void buildRows() {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
    Log.d("### DEBUG buildRows()","Pref DIM CARDS " + settings.getBoolean("pref_non_selected", false));
    if (settings.getBoolean("pref_non_selected", false)) {
      ListRowPresenter listRowPresenter = new ListRowPresenter(FocusHighlight.ZOOM_FACTOR_LARGE, true);
      mRowsAdapter = new ArrayObjectAdapter(listRowPresenter);
    } else {
      ListRowPresenter listRowPresenter = new ListRowPresenter(FocusHighlight.ZOOM_FACTOR_LARGE, false);
      mRowsAdapter = new ArrayObjectAdapter(listRowPresenter);
    }
    loadRows();

    if (mRowsAdapter != null) {
      setAdapter(mRowsAdapter);
    }

    updateNetWorkState();
  }

  /**
   * Appends an inputs row, off by default, that holds every input the provider lists; no row is
   * added when the list is empty.
   */
  public void addInputsRow() {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

    if (settings.getBoolean("pref_show_inputs", false)) {

      InputProvider provider = new InputProvider(mContext);
      ArrayList<Input> mInputList = provider.getInputList();

      ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(
          new InputCardPresenter());

      int InputsLen = mInputList.size();

      if (InputsLen != 0) {
        for (int j = 0; j < InputsLen; j++) {
          listRowAdapter.add(mInputList.get(j));
        }
        String title = getString(R.string.category_label_inputs);
        HeaderItem header = new HeaderItem(0, title);
        ListRow listRow = new ListRow(header, listRowAdapter);
        mRowsAdapter.add(listRow);
      }
    }
  }


  /**
   * News and videos are combined and then shuffled, so the row order changes on each build. When
   * news is enabled, the provider's news list becomes the working list and videos are appended to
   * it. With both disabled the list stays empty and no row is added.
   */
  private void addHighlightsRow() {
    ArrayList<Video> highlightList = new ArrayList<>(); // contains news and videos if enabled

    VideoProvider provider = new VideoProvider(mContext);

    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

    if (settings.getBoolean("pref_disable_news", false)) {
      // do nothing
    } else {
      highlightList = provider.GetNewsList();
    }

    if (settings.getBoolean("pref_disable_video", false)) {
      // do nothing
    } else {
      highlightList.addAll(provider.GetVideoList());
    }

    Collections.shuffle(highlightList);

    ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(
        new VideoCardPresenter());

    int videosLen = highlightList.size();

    if (videosLen != 0) {
      for (int j = 0; j < videosLen; j++) {
        listRowAdapter.add(highlightList.get(j));
      }
      String title = getString(R.string.highlights);
      HeaderItem header = new HeaderItem(0, title);
      ListRow listRow = new ListRow(header, listRowAdapter);
      mRowsAdapter.add(listRow);
    }
  }

  /**
   * The XDS row has no preference gate; it appears whenever the provider's list is non-empty.
   */
  private void addXDSRow() {
    AppProvider provider = new AppProvider(mContext);
    ArrayList<App> mAEIList = provider.GetAEIList();

    ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(
        new AppCardPresenter());

    int mAEIListLen = mAEIList.size();

    if (mAEIListLen != 0) {
      for (int j = 0; j < mAEIListLen; j++) {
        listRowAdapter.add(mAEIList.get(j));
      }

      String title = getString(R.string.xds_live);
      HeaderItem header = new HeaderItem(0, title);
      ListRow listRow = new ListRow(header, listRowAdapter);
      mRowsAdapter.add(listRow);
    }
  }

  private void addWeatherRow() {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

    // The weather row is off by default and holds one card per forecast entry.
    if (settings.getBoolean("pref_weather_rows", false)) {
      WeatherProvider mProvider = new WeatherProvider(mContext);
      ArrayList<Weather> mWeatherList = mProvider.GetWeatherForecast();

      ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(
          new WeatherCardPresenter());

      int mWeatherListsize = mWeatherList.size();

      if (mWeatherListsize != 0) {

        for (int j = 0; j < mWeatherListsize; j++) {
          listRowAdapter.add(mWeatherList.get(j));
        }

        String title = getString(R.string.pref_rows_weather);
        HeaderItem header = new HeaderItem(0, title);
        ListRow listRow = new ListRow(header, listRowAdapter);
        mRowsAdapter.add(listRow);
      }
    }
  }

  private void addFavouritesRow() {

    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

    // The favourites row is on by default.
    if (settings.getBoolean("pref_show_fav", true)) {

      AppProvider mAppProvider = new AppProvider(mContext);
      ArrayList<App> mList = mAppProvider.GetFavouriteList();

      ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(
          new AppCardPresenter());

      int mListsize = mList.size();

      if (mListsize != 0) {
        for (int j = 0; j < mListsize; j++) {
          listRowAdapter.add(mList.get(j));
        }
        String title = getString(R.string.favourite);
        HeaderItem header = new HeaderItem(0, title);
        ListRow listRow = new ListRow(header, listRowAdapter);
        mRowsAdapter.add(listRow);
      }
    }
  }

  private void addMostUsedApps() {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

    // The most-used row is on by default.
    if (settings.getBoolean("pref_show_use", true)) {
      AppProvider mProvider = new AppProvider(mContext);
      ArrayList<App> mMostUsed = mProvider.GetUsedApps();

      ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(
          new AppCardPresenter());

      int mMostUsedsize = mMostUsed.size();

      if (mMostUsedsize != 0) {

        for (int j = 0; j < mMostUsedsize; j++) {
          listRowAdapter.add(mMostUsed.get(j));
        }
        String title = getString(R.string.most_used);
        HeaderItem header = new HeaderItem(0, title);
        ListRow listRow = new ListRow(header, listRowAdapter);
        mRowsAdapter.add(listRow);
      }
    }
  }

  public Fragment createFragment(Object row) {
    Row mCurrentRow = (Row) row;
    mBackgroundManager.setDrawable(null);
    HeaderItem header = mCurrentRow.getHeaderItem();
    if (header.getId() == 0 || header.getId() != 4) {
    }
    throw new IllegalArgumentException(String.format(
        "### Invalid row %s", row));
  }

  /**
   * Loads the image at uri as a bitmap sized to the display plus 75 pixels of height,
   * center-cropped, and sets it as the window background. For example, a 1920 by 1080 display
   * requests 1920 by 1155. Nothing happens when pref_dimmed_bg is off, and load errors show
   * mDefaultBackground instead.
   */
  private void updateBackground(String uri) {

    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

    if (settings.getBoolean("pref_dimmed_bg", true)) {
      int width = mMetrics.widthPixels;
      int height = mMetrics.heightPixels + 75;


      Glide.with(this)
          .load(uri)
          .asBitmap()
          .format(DecodeFormat.PREFER_ARGB_8888)
          .centerCrop()
          .error(mDefaultBackground)
          .into(new SimpleTarget<Bitmap>(width, height) {

            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
              mBackgroundManager.setBitmap(resource);
            }
          });
    }

  }

  /**
   * Cancels any previous timer before creating a new one, so this field holds at most one live
   * timer.
   */
  private void startBackgroundTimer() {
    if(null != mBackgroundTimer) {
      mBackgroundTimer.cancel();
    }
    mBackgroundTimer = new Timer();
  }

  /**
   * Same sizing and error fallback as updateBackground, but it loads a drawable resource id and
   * skips the preference check.
   */
  private void updateBackgroundInt(int resource) {
    int width = mMetrics.widthPixels;
    int height = mMetrics.heightPixels + 75;

    Glide.with(this)
        .load(resource)
        .asBitmap()
        .format(DecodeFormat.PREFER_ARGB_8888)
        .centerCrop()
        .error(mDefaultBackground)
        .into(new SimpleTarget<Bitmap>(width, height) {

          @Override
          public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            mBackgroundManager.setBitmap(resource);
          }
        });
  }

  /**
   * Restores the default backdrop only while pref_dimmed_bg is on.
   */
  private void updateBackgroundDef() {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

    if (settings.getBoolean("pref_dimmed_bg", true)) {
      mBackgroundManager.setDrawable(mDefaultBackground);
    }
  }

  /**
   * Moves focus back to the first row's first item with smooth scrolling.
   */
  public void onBackPressed() {
    RowsFragment mListRowFragment = getRowsFragment();
    mListRowFragment.setSelectedPosition(0, true,
        new ListRowPresenter.SelectItemViewHolderTask(0));
  }

  /**
   * Sets up the ethernet and Wi-Fi icons in the activity layout. Preferences decide whether each
   * icon and its divider are shown (width 65) or hidden (width 0, alpha 0); the current connection
   * then sets the alphas and the Wi-Fi level image. Nothing changes if either icon is absent from
   * the layout.
   */
  public void updateNetWorkState() {
    int networkState = NetWorkUtils.getCurrentNetWrokState(mContext);
    Log.i("### DEBUG MainFragment", "updateNetWorkState->networkState");

    mImgEthernet = (ImageView) getActivity().findViewById(
        R.id.img_ethernet);

    mImgWifi = (ImageView) getActivity().findViewById(R.id.img_wifi);

    // default settings menu appearances
    PreferenceManager.setDefaultValues(mContext, R.xml.pref_network, false);

    // Load default preferences
    SharedPreferences mPreferences;
    // The network preference defaults were written just above, and only when never applied before,
    // so on first run these reads see the XML defaults.
    mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

    if (mImgWifi != null && mImgEthernet != null) {
      ViewGroup.LayoutParams ethParam = mImgEthernet.getLayoutParams();
      ViewGroup.LayoutParams wifiParam = mImgWifi.getLayoutParams();

      if (mPreferences.getBoolean("pref_ethernet", true)) {

        mImgEthernet.setAlpha(255);

        mImgEthernet.setAlpha( 255 );
        ImageView Divider = (ImageView) getActivity().findViewById(R.id.XDSDivider4);
        if (Divider != null) Divider.setVisibility(View.VISIBLE);

        ethParam.width = 65;
      } else {

        mImgEthernet.setAlpha(0);
        ImageView Divider = (ImageView) getActivity().findViewById(R.id.XDSDivider4);
        if (Divider != null) Divider.setVisibility(View.GONE);

        ethParam.width = 0;
      }

      if (mPreferences.getBoolean("pref_wifi", true)) {
        mImgWifi.setAlpha(255);
        ImageView Divider = (ImageView) getActivity().findViewById(R.id.XDSDivider5);
        if (Divider != null) Divider.setVisibility(View.VISIBLE);

        wifiParam.width = 65;
      } else {

        mImgWifi.setAlpha(0);
        ImageView Divider = (ImageView) getActivity().findViewById(R.id.XDSDivider5);
        if (Divider != null)  Divider.setVisibility(View.GONE);
        wifiParam.width = 0;
      }

      if (mImgWifi != null && mImgEthernet != null) {
        // These alphas overwrite the ones chosen from the preferences above; the widths set there
        // still apply.
        if (networkState == NetWorkUtils.STATE_NONE) {

          mImgEthernet.setAlpha(70);

          mImgWifi.setAlpha(180);
          int rssiImage =getResources().getIdentifier("img_wifi_"+0,"drawable", getActivity().getPackageName());
          mImgWifi.setImageResource(rssiImage);

        } else if (networkState == NetWorkUtils.STATE_WIFI) {
          // The Wi-Fi strength picks the drawable by name, so a level of 3 selects img_wifi_3; no
          // connection and ethernet both show level 0.
          int rssi = NetWorkUtils.getWifiStrength(mContext);
          int rssiImage =getResources().getIdentifier("img_wifi_"+rssi,"drawable", getActivity().getPackageName());
          mImgWifi.setImageResource(rssiImage);
          mImgWifi.setAlpha(250);
          mImgEthernet.setAlpha(70);

        } else if (networkState == NetWorkUtils.STATE_ETHERNET) {
          mImgWifi.setAlpha(180);
          int rssiImage =getResources().getIdentifier("img_wifi_"+0,"drawable", getActivity().getPackageName());
          mImgWifi.setImageResource(rssiImage);
          mImgEthernet.setAlpha(200);

        }
      }
    }
  }

  /**
   * Rebuilds the rows while keeping focus. It saves the selected row index and, if that row's view
   * holder exists, its selected item index, then restores both without animation. Positions are
   * restored by index, so if the rebuild adds or removes a row, the same index can land on a
   * different row; an off-screen row restores item 0.
   */
  public void rebuildRows() {
    if (getRowsFragment() != null) {
      int selectedRow = getRowsFragment().getSelectedPosition(); // selected row
      ListRowPresenter.ViewHolder rowViewHolder = (ListRowPresenter.ViewHolder) getRowsFragment().getRowViewHolder(selectedRow);
      int selectedRowItem = 0;
      if (rowViewHolder != null) {
        selectedRowItem = rowViewHolder.getSelectedPosition(); // selected position
      }

      buildRows();

      getRowsFragment().setSelectedPosition(
          selectedRow,
          false,
          new ListRowPresenter.SelectItemViewHolderTask(
              selectedRowItem));

    }
  }

  /**
   * Returns a new map on every call, from package name to display name; unknown packages give
   * null, which callers replace with "Application".
   */
  public HashMap<String,String> getAppName() {
    HashMap<String,String> App_Name_Map = new HashMap<>();

    App_Name_Map.put("com.facebook.katana","Facebook");
    App_Name_Map.put("com.netflix.mediaclient","Netflix");
    App_Name_Map.put("com.plex.android","Plex");
    App_Name_Map.put("com.google.android.youtube.tv","YouTube TV");
    App_Name_Map.put("bbc.iplayer.android","BBC iPlayer");
    App_Name_Map.put("com.spotify.tv.android","Spotify");
    App_Name_Map.put("aei.easylife.easylifetv","Easylife TV");
    App_Name_Map.put("com.accuweather.android","AccuWeather");
    return App_Name_Map;
  }

  /**
   * Runs an InstallApp task with the activity and display name, downloading an APK whose URL ends
   * in the package name plus ".apk". If setup or execute throws, the task is cancelled and a long
   * failure toast is shown.
   */
  public void getApp(final String App_Package, String m_AppName) {
    InstallApp m_Installer;
    Log.d("### pkg ###",App_Package);

    Log.d("### app ###",m_AppName);

    m_Installer = new InstallApp();

    try {
      m_Installer.setContext(getActivity(), m_AppName);
      m_Installer.execute("https://apps.example/tvapps/"+App_Package+".apk");
    } catch (Exception e) {
      m_Installer.cancel(true);
      e.printStackTrace();
      Tools.showLongToast(mContext,"Download failed! Please try again");
    }
  }

  /**
   * The listener installed by setupEventListeners. Selecting the clear-stat card dims it to 75%
   * opacity. A video with a URL becomes the background, any non-video item restores the default,
   * and a video without a URL leaves the background unchanged.
   */
  private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
    @Override
    public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                               RowPresenter.ViewHolder rowViewHolder, Row row)
    {
      if (item instanceof App)
      {
        AppCardView cardView = (AppCardView) itemViewHolder.view;
        App app = (App) item;
        if (app.GetPackage().equals("apps.clear.stat"))
        {
          cardView.setOpacity((float) 0.75);
        }
      } else if (item instanceof Video)
      {
        Video Video = (Video) item;
        if (Video.GetURL() != null)
        {
          updateBackground(Video.GetURL());
        }
      }
      if (!(item instanceof Video)) {
        updateBackgroundDef();
      }
    }
  }

}
