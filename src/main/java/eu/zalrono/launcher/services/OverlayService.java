package eu.zalrono.launcher.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.interfaces.ServiceCallbacks;
import eu.zalrono.launcher.webrtc.ServerlessRTCClient;

/**
 * The broadcast: a ServerlessRTCClient that makes offers and applies answers, and an overlay window
 * with the broadcast state and its icons (stop, hide). visible is "full" (icons shown), "partial"
 * (state only; the icons come back on the next key) or "none" (no overlay). The made offer goes out
 * through ServiceCallbacks.emitOffer, the stop icon through ServiceCallbacks.killService.
 */
public class OverlayService extends Service implements ServerlessRTCClient.IStateChangeListener {

    private static final String TAG = "### DEBUG OverlayService";
    private static final long ICONS_TIMEOUT = 10000;

    private final IBinder mBinder = new LocalBinder();
    private ServiceCallbacks serviceCallbacks;
    private ServerlessRTCClient rtcClient;
    private ServerlessRTCClient.State lastState;
    private Handler handler;
    private WindowManager windowManager;
    private View overlayView;
    private View iconsView;
    private TextView statusView;
    private ImageView[] icons;
    private int selectedIcon;

    public String visible = "none";

    public class LocalBinder extends Binder {
        public OverlayService getServerInstance() {
            return OverlayService.this;
        }
    }

    private final Runnable hideIcons = new Runnable() {
        @Override
        public void run() {
            if (visible.equals("full")) toggleVisibility("partial");
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        overlayView = LayoutInflater.from(this).inflate(R.layout.overlay_view, null);
        statusView = (TextView) overlayView.findViewById(R.id.overlay_status);
        iconsView = overlayView.findViewById(R.id.overlay_icons);
        icons = new ImageView[]{(ImageView) overlayView.findViewById(R.id.overlay_stop),
                (ImageView) overlayView.findViewById(R.id.overlay_hide)};
        // Back acts on the icon to the right: hide
        selectedIcon = icons.length - 1;

        rtcClient = new ServerlessRTCClient(this, this);
        rtcClient.init();

        toggleVisibility("full");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        toggleVisibility("none");
        rtcClient.releaseCamera();
        rtcClient.destroy();
        super.onDestroy();
    }

    public void setCallbacks(ServiceCallbacks callbacks) {
        serviceCallbacks = callbacks;
    }

    public void makeOffer() {
        rtcClient.makeOffer();
    }

    public void processAnswer(String answer) {
        rtcClient.processAnswer(answer);
    }

    // A new client (and camera) for the next offer, e.g. after a network change
    public void recreateConnection() {
        rtcClient.releaseCamera();
        rtcClient.destroy();
        rtcClient = new ServerlessRTCClient(this, this);
        rtcClient.init();
    }

    // Called on the client's thread
    @Override
    public void onStateChanged(final ServerlessRTCClient.State state) {
        Log.d(TAG, "state " + state);
        String offer = null;
        // The offer is complete (ICE gathered) when the client goes on to wait for the answer
        if (state == ServerlessRTCClient.State.WAITING_FOR_ANSWER && lastState == ServerlessRTCClient.State.CREATING_OFFER) {
            offer = rtcClient.sessionDescriptionToJSON(rtcClient.getPc().getLocalDescription()).toString();
        }
        lastState = state;
        final String madeOffer = offer;
        handler.post(new Runnable() {
            @Override
            public void run() {
                statusView.setText(state == ServerlessRTCClient.State.CHAT_ESTABLISHED ? R.string.broadcast_live
                        : state == ServerlessRTCClient.State.CHAT_ENDED ? R.string.broadcast_ended : R.string.broadcast_waiting);
                if (madeOffer != null && serviceCallbacks != null) serviceCallbacks.emitOffer(madeOffer);
            }
        });
    }

    @SuppressWarnings("deprecation")
    public void toggleVisibility(String mode) {
        handler.removeCallbacks(hideIcons);
        if (mode.equals("none")) {
            if (overlayView.getParent() != null) windowManager.removeView(overlayView);
        } else if (overlayView.getParent() == null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.BOTTOM;
            windowManager.addView(overlayView, params);
        }
        iconsView.setVisibility(mode.equals("full") ? View.VISIBLE : View.GONE);
        if (mode.equals("full")) handler.postDelayed(hideIcons, ICONS_TIMEOUT);
        visible = mode;
        showSelection();
    }

    // Any key brings the icons back
    public void addIcons() {
        if (!visible.equals("none")) toggleVisibility("full");
    }

    // 0: left, 1: right
    public void toggleIcons(int direction) {
        selectedIcon = direction == 0 ? Math.max(0, selectedIcon - 1) : Math.min(icons.length - 1, selectedIcon + 1);
        showSelection();
    }

    public void action() {
        if (icons[selectedIcon].getId() == R.id.overlay_stop) {
            if (serviceCallbacks != null) serviceCallbacks.killService();
        } else {
            toggleVisibility("none");
        }
    }

    private void showSelection() {
        for (int i = 0; i < icons.length; i++) {
            icons[i].setSelected(i == selectedIcon);
            icons[i].setAlpha(i == selectedIcon ? 1.0f : 0.4f);
        }
    }
}
