/*
 * Leanback title bar for a TV home screen. Besides showing title text and a clock, it launches
 * assistant search, the app list and settings, and starts or controls a live video broadcast. A
 * click on the broadcaster icon runs checkLaunch, which calls initSocket. That reads the LAN
 * preference into isLan, registers a network-change receiver and binds OverlayService. When the
 * binding arrives, online mode fetches a room name by HTTP and joins it over Socket.IO, while LAN
 * mode listens on a UDP multicast group; both paths carry offer and answer SDP strings between the
 * signalling channel and the service. UI callbacks, socket callbacks and background threads share
 * the broadcasting, firstConnection, mSocket, socket and overlayService fields, and killService
 * tears down the binding and the signalling channel.
 */
package eu.zalrono.launcher.ui.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.v17.leanback.widget.TitleViewAdapter;
import android.support.v7.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.data.AppConfig;
import eu.zalrono.launcher.data.AppController;
import eu.zalrono.launcher.interfaces.ServiceCallbacks;
import eu.zalrono.launcher.receivers.NetworkReceiver;
import eu.zalrono.launcher.services.OverlayService;
import eu.zalrono.launcher.tasks.UDPSender;
import eu.zalrono.launcher.ui.activity.AllAppsActivity;
import eu.zalrono.launcher.ui.activity.ConfigActivity;
import eu.zalrono.launcher.ui.activity.LoginActivity;
import eu.zalrono.launcher.util.NetWorkUtils;
import eu.zalrono.launcher.util.SQLiteHandler;
import eu.zalrono.launcher.util.SessionManager;
import eu.zalrono.launcher.util.Tools;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.VideoCapturerAndroid;

/**
 * Serves as its own TitleViewAdapter.Provider, so a leanback fragment can drive the title through
 * mTitleViewAdapter. It also implements ServiceCallbacks, so the bound OverlayService, after
 * setCallbacks, can call back into it, as it does through the killService override.
 */
@SuppressWarnings("deprecation")
public class CustomTitleView extends RelativeLayout implements TitleViewAdapter.Provider, ServiceCallbacks {

    private final Context mContext;
    private final TextView mTitleView;
    private final TextClock mClockView;
    private final ImageView mWeatherView;
    private final ImageView mSearchOrb;
    private final ImageView mAppsMenuView;
    private final ImageView mSettingsView;
    private final ImageView broadcasterView;
    private final ImageView weatherView;
    private SessionManager session;
    private OverlayService overlayService;
    /**
     * Last network type seen by the receiver, one of the NetWorkUtils STATE_ constants; it starts
     * as STATE_NONE so the first move to Wi-Fi or Ethernet counts as a change.
     */
    private int lastNetworkState;
    /**
     * True from connectRTC or initUDPConnection until killService or a lost binding. checkLaunch
     * uses it to choose between starting a broadcast and showing the overlay, and
     * reconnectSocketLater checks it again after its wait.
     */
    private boolean broadcasting;
    private AnimationDrawable anim;
    private String username;
    private String offerSDP;
    /**
     * Last answer SDP received from the Socket.IO server, passed on to the overlay service.
     */
    private String answerSDP;
    private Socket mSocket;
    private Boolean reconnected = false;
    private SQLiteHandler db;
    private Boolean localRXFound = false;
    /**
     * Read from the pref_lan preference in initSocket before the service is bound, so the
     * connection callback and every later branch see a value; false selects Socket.IO signalling,
     * true selects UDP multicast.
     */
    private Boolean isLan;
    /**
     * Multicast group and port joined by the LAN listener thread; in LAN mode offers go out
     * through the same socket.
     */
    public static final String SERVERIP = "224.1.1.1";
    public static final int SERVERPORT = 4444;
    private Boolean isConnected;
    /**
     * Set true whenever a broadcast starts; the first offer request then only makes an offer, and
     * later ones rebuild the peer connection first.
     */
    private Boolean firstConnection;
    /**
     * Room name returned by the default-service request; it also forms the TX- user name sent to
     * the server.
     */
    private String service;
    /**
     * Acquired in initUDPConnection so Wi-Fi delivers multicast packets to this app, and released
     * in killService.
     */
    WifiManager.MulticastLock multicastLock;
    MulticastSocket socket;
    private Intent LaunchIntent;
    /**
     * Labels for the camera picker: index 0 is the HDMI IN label standing for capturer device 0,
     * followed by the names of devices 1 onward.
     */
    private ArrayList<String> sources;
    private String[] sourcesArray;
    /**
     * Real name of capturer device 0, stored in place of the HDMI IN label when that entry is
     * picked.
     */
    private String HDMIRealName;
    private NetworkReceiver networkStateReceiver;
    /**
     * Registered at most once by createReceiver and unregistered when the view leaves its window.
     */
    private BroadcastReceiver mBroadcastReceiver;

    public CustomTitleView(Context context) {
        this(context, null);
    }

    public CustomTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        //Create a new instance of a sql db
        db = new SQLiteHandler(mContext.getApplicationContext());

        LayoutInflater layoutInflater = LayoutInflater.from(context);

        // Inflates into this layout itself, so the findViewById calls that follow look up children
        // of this view.
        layoutInflater.inflate(R.layout.custom_titleview, this);

        mTitleView = (TextView) this.findViewById(R.id.title_tv);
        mClockView = (TextClock) this.findViewById(R.id.clock);
        mWeatherView = (ImageView) this.findViewById(R.id.weather);
        mSearchOrb = (ImageView) this.findViewById(R.id.XDSSearch);
        mAppsMenuView = (ImageView) this.findViewById(R.id.AppsMenu);
        mSettingsView = (ImageView) this.findViewById(R.id.XDSMenu);
        // The settings icon animates while unfocused. The focus listener below shows a still image
        // on focus and starts a fresh animation on blur.
        mSettingsView.setBackgroundResource(R.drawable.animated_icon);
        final AnimationDrawable settingsAnimation = (AnimationDrawable) mSettingsView.getBackground();
        settingsAnimation.start();

        mSettingsView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    settingsAnimation.stop();
                    mSettingsView.setBackgroundResource(R.drawable.ic_live_os_icon_selected_2);
                } else {
                    // setBackgroundResource creates a new drawable here, so it has to be cast and
                    // started again; the settingsAnimation captured above is not reused.
                    mSettingsView.setBackgroundResource(R.drawable.animated_icon);
                    ((AnimationDrawable)mSettingsView.getBackground()).start();
                }
            }
        });

        // Builds the source list. The loop starts at 1 because device 0 is already represented by
        // HDMI IN; with capturers named a, b and c, the list is HDMI IN, b, c and HDMIRealName is
        // a.
        sources = new ArrayList<>();
        sources.add("HDMI IN");
        HDMIRealName = VideoCapturerAndroid.getDeviceName(0);
        for(int i=1; i<VideoCapturerAndroid.getDeviceCount(); i++) {
            sources.add(VideoCapturerAndroid.getDeviceName(i));
        }

        // Transform ArrayList to array for the source selection dialog
        sourcesArray = new String[sources.size()];
        // toArray fills the presized array, giving the String array that AlertDialog.setItems
        // needs.
        sourcesArray = sources.toArray(sourcesArray);

        // Initial network state
        lastNetworkState = NetWorkUtils.STATE_NONE;

        mSearchOrb.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent myIntent = null;

                final PackageManager packageManager = mContext.getApplicationContext().getPackageManager();

                // When the first package is enabled, ACTION_ASSIST is resolved to a concrete
                // activity so the intent names an explicit component. If nothing resolves,
                // myIntent goes back to null, which triggers the fallback below.
                if (Tools.isPackageEnabled("com.google.android.katniss", packageManager)) {

                    myIntent = new Intent();
                    myIntent.setAction(Intent.ACTION_ASSIST);
                    myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    ResolveInfo info = packageManager.resolveActivity(myIntent, 0);
                    if (info != null) {
                        String packageName = info.activityInfo.packageName;
                        String className = info.activityInfo.name;
                        ComponentName cName = new ComponentName(packageName, className);
                        myIntent.setComponent(cName);
                    } else {
                        myIntent = null;
                    }
                }

                // Fall back to the Google search app
                if (myIntent == null) {

                    // The fallback needs both the second package enabled and a resolvable assist
                    // activity; either failure ends with a short toast and nothing is launched.
                    if (!Tools.isPackageEnabled("com.google.android.googlequicksearchbox", packageManager)) {
                        Tools.showShortToast(mContext, "Activity not found!");
                        return;
                    }

                    myIntent = new Intent();
                    myIntent.setAction(Intent.ACTION_ASSIST);
                    myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    ResolveInfo info = packageManager.resolveActivity(myIntent, 0);
                    if (info == null) {
                        Tools.showShortToast(mContext, "Activity not found!");
                        return;
                    }
                    String packageName = info.activityInfo.packageName;
                    String className = info.activityInfo.name;
                    ComponentName cName = new ComponentName(packageName, className);
                    myIntent.setComponent(cName);
                }
                // NEW_TASK lets startActivity work from a non-Activity context, and NO_HISTORY
                // keeps the search activity off the back stack once the user leaves it.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                mContext.startActivity(myIntent);
            }
        });

        mAppsMenuView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Built from the application context, so NEW_TASK is needed; EXCLUDE_FROM_RECENTS
                // and NO_HISTORY keep the app list out of recents and out of the back stack.
                Intent myIntent = new Intent(mContext.getApplicationContext(), AllAppsActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                mContext.startActivity(myIntent);
            }
        });

        mSettingsView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same launch flags as the app list, here for the configuration screen.
                Intent myIntent = new Intent(mContext.getApplicationContext(), ConfigActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                mContext.startActivity(myIntent);
            }
        });

        broadcasterView = (ImageView) findViewById(R.id.broadcast);
        broadcasterView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts a broadcast when none is running; otherwise shows the overlay in full.
                checkLaunch(v);
            }
        });

        broadcasterView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                // A long press opens the camera source picker; returning true consumes the press
                // so no click follows it.
                showOptionsMenu();

                return true;
            }
        });

        broadcasterView.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                // A 1 pixel padding marks focus only while broadcasting; in every branch the
                // background stays transparent.
                if (broadcasting) {
                    if (hasFocus) {
                        broadcasterView.setPadding(1, 1, 1, 1);
                        broadcasterView.setBackgroundColor(getResources().getColor(R.color.transparent));
                    } else {
                        broadcasterView.setPadding(0, 0, 0, 0);
                        broadcasterView.setBackgroundColor(getResources().getColor(R.color.transparent));
                    }
                } else {
                    broadcasterView.setPadding(0, 0, 0, 0);
                    broadcasterView.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
            }
        });

        // Looks up the same R.id.weather view as mWeatherView.
        weatherView = (ImageView) findViewById(R.id.weather);

        // An empty click listener keeps the weather icon clickable without doing anything on
        // click.
        weatherView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
            }
        });

        weatherView.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // The enclosing weather layout is looked up on each focus change and drawn at full
                // opacity when focused and half opacity otherwise.
                RelativeLayout weatherLayout = (RelativeLayout) findViewById(R.id.weather_layout);
                if (hasFocus) {
                    weatherLayout.setAlpha((float) 1.0);
                } else {
                    weatherLayout.setAlpha((float) 0.5);
                }
            }
        });

    }

    /**
     * Runs once the bindService call in initSocket connects. It registers this view for callbacks
     * and then starts the signalling path chosen by isLan.
     */
    ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {

            OverlayService.LocalBinder b = (OverlayService.LocalBinder) binder;
            overlayService = b.getServerInstance();
            overlayService.setCallbacks(CustomTitleView.this); // register

            if (!isLan) {
                // Fetching user details from sqlite
                HashMap<String, String> user = db.getUserDetails();
                // The stored user's email is sent to the server to get the room to join.
                String email = user.get("email");

                getDefaultRoom(email);

            } else {

                initUDPConnection();
            }

        }

        // Runs when the bound service is lost; it resets the icon and the broadcasting flag so the
        // next click starts over.
        public void onServiceDisconnected(ComponentName arg0) {
            overlayService = null;
            broadcasting = false;
            broadcasterView.setImageResource(R.drawable.broadcaster);
        }
    };

    /**
     * The drawable itself is never shown; any non-null badge only hides the title text and keeps
     * the clock visible.
     */
    public void setBadgeDrawable(Drawable drawable) {
        if (drawable != null) {
            mTitleView.setVisibility(View.GONE);
            mClockView.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Shows the given title text together with the clock, if the text is not null.
     *
     * @param titleText the title to show
     */

    public void setTitle(CharSequence titleText) {
        if (titleText != null) {
            mTitleView.setText(titleText);
            mTitleView.setVisibility(View.VISIBLE);
            mClockView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Intercepts keys before the IME while the overlay is partly or fully shown, so D-pad input
     * drives the overlay icons instead of the launcher rows. Every key-down in that state calls
     * addIcons and is consumed, even keys with no branch below. For example, BACK with visible set
     * to partial is swallowed with no action, while BACK with full selects icon 1 and runs its
     * action.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {

        boolean res = false;

        Log.d("KEY EVENT" ,"KEY EVENT"+Integer.toString(event.getAction()));

        // overlayService is checked first because it is null before binding and after killService.
        if (event.getAction() == KeyEvent.ACTION_DOWN && overlayService != null
                && (overlayService.visible.equals("partial") || overlayService.visible.equals("full"))) {

            overlayService.addIcons();
            res = true;

            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                // left arrow
                overlayService.toggleIcons(0);
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // right arrow
                overlayService.toggleIcons(1);
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                // click button
                overlayService.action();
            } else if (overlayService.visible.equals("full") && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // back button
                overlayService.toggleIcons(1);
                overlayService.action();
            }
        }

        return res;
    }

    /**
     * Sends the local offer over the active channel: either a Socket.IO offerSDP event, or a UDP
     * datagram whose text is offerSDP followed by the SDP.
     */
    public void emitOffer(String offerSDP) {
        if (!isLan)
            mSocket.emit("offerSDP", offerSDP);
        else
            new UDPSender().execute(socket, "offerSDP" + offerSDP);
    }

    /**
     * Starting point of a broadcast. With no login outside LAN mode it logs out instead; otherwise
     * it registers the network receiver and binds OverlayService, and the work continues in
     * mConnection once the binding is made. session is created here, and logoutUser depends on it.
     */
    public void initSocket() {

        session = new SessionManager(mContext.getApplicationContext());

        // Opens the default preference file, named as package name plus _preferences, directly so
        // it can read pref_lan.
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);

        isLan = sharedPref.getBoolean("pref_lan", false);

        if (!session.isLoggedIn() && !isLan) {
            logoutUser();
        } else {

            createReceiver();

            // Launching the overlay service
            LaunchIntent = new Intent(mContext, OverlayService.class);

            // Bind to the overlay service
            mContext.bindService(LaunchIntent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }


    /**
     * For horizontal moves only, honours an explicit nextFocusLeft or nextFocusRight id on the
     * focused child, as long as that target exists inside this view and is focusable. Every other
     * case falls back to the normal search. For example, FOCUS_RIGHT from a view whose
     * nextFocusRightId names a focusable child returns that child directly.
     */
    @Override
    public View focusSearch(View focused, int direction) {
        View view = null;

        if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
            int focusId = View.NO_ID;
            switch (direction) {
                case View.FOCUS_LEFT:
                    focusId = focused.getNextFocusLeftId();
                    break;
                case View.FOCUS_RIGHT:
                    focusId = focused.getNextFocusRightId();
                    break;
            }

            if (focusId != View.NO_ID) {
                view = findViewById(focusId);
            }
        }

        if (view == null || !view.isFocusable()) {
            return super.focusSearch(focused, direction);
        } else {
            return view;
        }
    }

    /**
     * Marks the socket connected on the first connect event after connectSocket has reset
     * isConnected to false.
     */
    private final Emitter.Listener onConnect = new Emitter.Listener() {

        @Override
        public void call(Object... args) {

            if (!isConnected) {
                if (null != username) {

                }
            isConnected = true;
            }
        }
    };

    private final Emitter.Listener onDisconnect = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            Log.d("", "LOGSOCKET DISCONNECTED");
        }
    };

    private final Emitter.Listener onConnectError = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            Log.d("ContentValues", "LOGSOCKET Error connecting");
        }
    };

    /**
     * The answer arrives as a JSON object with an sdp field. If the field is missing, the error is
     * logged and the message dropped; otherwise the SDP goes to the service, completing the
     * exchange started by onCreateOffer.
     */
    private final Emitter.Listener onAnswerSDP = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {

            JSONObject data = (JSONObject) args[0];

            try {
                answerSDP = data.getString("sdp");
            } catch (JSONException e) {
                Log.e("ContentValues", e.getMessage());
                return;
            }
            overlayService.processAnswer(answerSDP);
            reconnected = false;
        }
    };

    /**
     * The server asks for an offer. The first request after a broadcast starts only makes an
     * offer; later ones first rebuild the peer connection so the new offer is made on a fresh one.
     */
    private final Emitter.Listener onCreateOffer = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            offerSDP = null;
            if (!firstConnection) {
                offerSDP = null;
                overlayService.recreateConnection();
                overlayService.makeOffer();
            } else
                overlayService.makeOffer();
            firstConnection=false;
        }
    };

    /**
     * Only reads username and numUsers, logging a JSON error if either is missing; nothing else is
     * done with them.
     */
    private final Emitter.Listener onUserLeft = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {

            JSONObject data = (JSONObject) args[0];

            try {
                data.getString("username");
                data.getInt("numUsers");
            } catch (JSONException e) {
                Log.e("ContentValues", e.getMessage());
                return;
            }
        }

    };

    public void checkLaunch(View v) {

        if (!broadcasting) {
                // Without an active network it shows a toast and starts nothing.
                if (isNetworkAvailable()) {
                        initSocket();
                } else {
                    Toast.makeText(mContext, R.string.no_internet_broadcast, Toast.LENGTH_LONG).show();
                }
        } else if (overlayService != null) {
            overlayService.toggleVisibility("full");
        }
    }

    /**
     * POSTs the email form field to the default-service endpoint through the shared Volley queue.
     * If the response has error false, default_service gives the room and connectRTC starts
     * Socket.IO signalling. If error is true, error_msg is shown. Unparsable JSON and network
     * failures each show a toast, and broadcasting stays false so a later click can try again.
     */
    private void getDefaultRoom(final String email) {
        // Tag for the request queue
        String tag_string_req = "req_default";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_DEFAULT, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonResponse = new JSONObject(response);


                    // Check for error node in json
                    if (!jsonResponse.getBoolean("error")) {

                        service = jsonResponse.getString("default_service");

                        connectRTC();

                    } else {
                        // Error in get service. Get the error message
                        String errorMsg = jsonResponse.getString("error_msg");

                        // Show the error message
                        Toast.makeText(getContext(),
                                errorMsg, Toast.LENGTH_LONG).show();

                    }
                } catch (JSONException e) {

                    // JSON error
                    e.printStackTrace();

                    Toast.makeText(getContext(),R.string.no_default, Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getContext(),error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            // Volley calls getParams to build the form-encoded POST body.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("email", email);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }


    /**
     * Sets state before connecting, so the first createOffer event takes the plain makeOffer
     * branch and the icon shows the running animation.
     */
    private void connectRTC() {
        firstConnection = true;
        broadcasting = true;

        setBroadcastingImageResource();
        connectSocket();
    }

    /**
     * Creates a fresh Socket.IO client each time and registers every handler before connecting. It
     * then announces this side as type TX in the room named by service, with user name TX- plus
     * the room, so service lobby gives TX-lobby. Emits made before the connection opens are
     * buffered by the client and sent once it connects.
     */
    public void connectSocket() {

        {
            try {
                mSocket = IO.socket(AppConfig.URL_SOCKET);
            } catch (URISyntaxException e) {
                Log.d("", "SOCKET CONNECTION FAILED");
            }
            // Reset so onConnect handles the first connect of this socket.
            isConnected = false;
            mSocket.on(Socket.EVENT_CONNECT, onConnect);
            mSocket.on(Socket.EVENT_DISCONNECT, onDisconnect);
            mSocket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
            mSocket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
            mSocket.on("answerSDPReceived", onAnswerSDP);
            mSocket.on("createOffer", onCreateOffer);
            mSocket.on("user left", onUserLeft);
            mSocket.connect();

            username = "TX-" + service;
            mSocket.emit("set type", "TX");
            mSocket.emit("set room", service);
            mSocket.emit("add user", username);

        }
    }

    /**
     * off needs the identical listener objects that on received, which is why the handlers are
     * kept in final fields.
     */
    public void disconnectSocket() {
        mSocket.disconnect();
        mSocket.off(Socket.EVENT_CONNECT, onConnect);
        mSocket.off(Socket.EVENT_DISCONNECT, onDisconnect);
        mSocket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
        mSocket.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        mSocket.off("answerSDPReceived", onAnswerSDP);
        mSocket.off("createOffer", onCreateOffer);
        mSocket.off("user left", onUserLeft);
        isConnected = false;
    }


    /**
     * Ends a broadcast. All unbind and stop steps share one try, so a failure in any step, such as
     * unbinding when not bound, skips the remaining steps but still lets the state below be reset.
     * Then the current mode's channel is closed: the Socket.IO client, or the multicast lock and
     * socket.
     */
    @Override
    public void killService() {

        try {
            mContext.unbindService(mConnection);
            mContext.stopService(LaunchIntent);
            overlayService.stopService(LaunchIntent);
            overlayService.stopSelf();
        } catch (Exception ignored) {

        }
        overlayService = null;
        broadcasting = false;
        broadcasterView.setImageResource(R.drawable.broadcaster);

        if (!isLan) {
            disconnectSocket();
        } else {
            multicastLock.release();
            // Closing the socket makes the blocked receive in the listener thread throw, which
            // ends that thread's loop.
            if (socket != null) socket.close();
        }

    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public TitleViewAdapter getTitleViewAdapter() {
        return mTitleViewAdapter;
    }

    /**
     * Adapter handed to leanback. Only setTitle is forwarded; the search affordance is null and
     * the badge and visibility calls do nothing.
     */
    private final TitleViewAdapter mTitleViewAdapter = new TitleViewAdapter() {

        @Override
        public void setBadgeDrawable(Drawable drawable) {

        }

        @Override
        public void setTitle(CharSequence titleText) {
            CustomTitleView.this.setTitle(titleText);
        }

        @Override
        public View getSearchAffordanceView() {
            return null;
        }

        @Override
        public void setOnSearchClickedListener(OnClickListener listener) {

        }

        @Override
        public void updateComponentsVisibility(int type) {

        }

        private void updateBadgeVisibility(boolean show) {
            if (show) {
                mClockView.setVisibility(View.VISIBLE);
                mTitleView.setVisibility(View.VISIBLE);
            } else {
                mClockView.setVisibility(View.GONE);
                mTitleView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * LAN counterpart of getDefaultRoom plus connectSocket. It holds a multicast lock, marks the
     * broadcast as running, and starts a thread that joins the multicast group and handles
     * messages until the socket fails or is closed.
     */
    private void initUDPConnection(){

    WifiManager wifi =
            (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        multicastLock =
            wifi.createMulticastLock("multicastLock");
        // With reference counting, each acquire needs a matching release; killService makes that
        // one release.
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();
        Log.d("main","UDP MESSAGE: 1");
        firstConnection = true;
        broadcasting = true;

        setBroadcastingImageResource();

        Thread socketListener = new Thread() {
        public void run() {
            Log.d("SocketListner", "SocketListener Thread running");
            try {
                InetAddress group = InetAddress.getByName(SERVERIP);
                // socket is assigned on this thread, so until this runs other code can still see
                // it as null.
                socket = new MulticastSocket(SERVERPORT);
                socket.joinGroup(group);
                Log.d("main","UDP MESSAGE: 2 "+ group);
                while(true){
                    Log.d("main","UDP MESSAGE: 3"+ socket.getInetAddress() +" "+ socket.getLocalAddress());
                    // A new 64 KiB buffer per packet starts zero-filled, and trim removes the
                    // trailing zero characters along with whitespace, so text holds only the
                    // payload.
                    byte[] message = new byte[65536];
                    Log.d("main","UDP MESSAGE: 4");
                    DatagramPacket packet = new DatagramPacket(message, message.length);
                    socket.receive(packet);
                    Log.d("main","UDP MESSAGE: 5"+ packet.getSocketAddress());
                    String text = new String(packet.getData()).trim();
                    Log.d("main","UDP MESSAGE: 6"+ text);
                    // Datagrams that arrive before the service binding completes, or after
                    // killService, are dropped.
                    if (overlayService == null) continue;
                    // Matching is by substring. A datagram containing requestOffer starts an offer
                    // the same way onCreateOffer does. In one containing answerSDP, that marker is
                    // removed to leave the SDP, so answerSDPv=0 becomes v=0.
                    if(text.contains("requestOffer")) {
                        offerSDP = null;
                        if (!firstConnection) {
                            offerSDP = null;
                            overlayService.recreateConnection();
                            overlayService.makeOffer();
                        } else
                            overlayService.makeOffer();
                        firstConnection = false;
                    }else if(text.contains("answerSDP")){
                        overlayService.processAnswer(text.replace("answerSDP",""));
                        reconnected = false;
                    }
                }
            } catch (IOException e) {
                Log.e(getClass().getName(), e.getMessage());
                Log.d("main","UDP MESSAGE: 99 "+e.getMessage());
            }
        }
    };
        socketListener.start();
}

    /**
     * The AnimationDrawable is taken from the image just set, and its start is posted to the
     * view's message queue rather than called right away.
     */
    private void setBroadcastingImageResource(){
        broadcasterView.setImageResource(R.drawable.broadcast_animation);
        anim = (AnimationDrawable) broadcasterView.getDrawable();
        Runnable broadcasterTask = new Runnable() {
            @Override
            public void run() {
                anim.start();
            }
        };
        broadcasterView.post(broadcasterTask);
    }

    /**
     * Picking an entry writes its name to the default preferences under Camera Source, with the
     * HDMI IN label replaced by the real name of device 0; apply saves asynchronously.
     */
    public void showOptionsMenu() {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.select_source)
                .setCancelable(true)
                .setItems(sourcesArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        if (sourcesArray[which] == "HDMI IN"){
                            editor.putString("Camera Source", HDMIRealName);
                        }else{
                            editor.putString("Camera Source", sourcesArray[which]);
                        }
                        editor.apply();
                    }
                })
                .show();
    }

    // Registers a receiver for network change broadcasts.
    private void createReceiver() {

        if (mBroadcastReceiver == null) {

            // The filter matches a custom action string, and the receiver reacts only to intents
            // whose NetworkChanged extra is true.
            IntentFilter filter = new IntentFilter("eu.zalrono.home.ui.activity.MainActivity");

            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    Boolean networkChanged = intent.getBooleanExtra("NetworkChanged", false);

                    if (networkChanged) {
                        int currentNetWrokState = NetWorkUtils.getCurrentNetWrokState(context);

                        // Only a real change of type counts: repeated Wi-Fi notices are ignored,
                        // and a drop to none is recorded without action. A move to Wi-Fi or
                        // Ethernet rebuilds the peer connection and, when a Socket.IO client
                        // exists, schedules a socket reconnect. For example, Wi-Fi, then none,
                        // then Wi-Fi again triggers the rebuild on the second Wi-Fi.
                        if (currentNetWrokState != lastNetworkState) {
                            lastNetworkState = currentNetWrokState;
                            if (currentNetWrokState != NetWorkUtils.STATE_NONE) {

                                switch (currentNetWrokState) {
                                    case NetWorkUtils.STATE_WIFI:

                                        if (overlayService != null)
                                            overlayService.recreateConnection();

                                        if (mSocket != null) {
                                            reconnectSocketLater();
                                        }

                                        break;


                                    case NetWorkUtils.STATE_ETHERNET:

                                        if (overlayService != null)
                                            overlayService.recreateConnection();

                                        if (mSocket != null) {
                                            reconnectSocketLater();
                                        }

                                        break;

                                }
                            }
                        }
                    }
                }
            };

            mContext.registerReceiver(mBroadcastReceiver, filter);
        }
    }

    // Wait before reconnecting the socket, off the main thread
    private void reconnectSocketLater() {
        // Runs on its own thread so the 30 second sleep does not block the receiver. The isLan and
        // broadcasting check comes after the wait, so a broadcast stopped in the meantime is not
        // reconnected.
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!isLan && broadcasting) {
                    disconnectSocket();
                    connectSocket();
                }
            }
        }.start();
    }

    /**
     * Pairs with createReceiver; clearing the field lets a later initSocket register again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    /**
     * Clears the login flag and the stored users before opening LoginActivity; session must
     * already be set, which initSocket does just before calling this.
     */
    private void logoutUser() {
        session.setLogin(false);

        db.deleteUsers();

        // Launching the login activity
        Intent intent = new Intent(mContext, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

}
