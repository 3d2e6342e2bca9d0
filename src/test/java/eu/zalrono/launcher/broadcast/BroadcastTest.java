/*
 * Robolectric tests drive the title bar's broadcast button: a long click picks a camera source, a
 * click with no session leads through LoginActivity, and a click while signed in binds
 * OverlayService and waits for its status text to read live. The helpers must be used in a set
 * order. setUp registers two cameras and commits the broadcast preference before any home screen
 * is built. overlayServiceBindable has to run before the click that binds the service, because
 * overlayStatus reads that service's windows. await pumps the main looper, since replies arrive on
 * other threads. The two broadcasting tests end by stopping the service through the overlay's
 * keys.
 */
package eu.zalrono.launcher.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.apps.Home;
import eu.zalrono.launcher.services.OverlayService;
import eu.zalrono.launcher.ui.activity.LoginActivity;
import eu.zalrono.launcher.ui.view.CustomTitleView;
import eu.zalrono.launcher.util.SQLiteHandler;
import eu.zalrono.launcher.util.SessionManager;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Broadcasting from the title bar's button, online (signalling server) and on the LAN. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class BroadcastTest {

    /**
     * The Robolectric application on which started activities, stopped services, bound services
     * and broadcasts are recorded and read back.
     */
    private Application app;
    /**
     * Set only by overlayServiceBindable; overlayStatus and the check of its visible field need
     * that call first.
     */
    private OverlayService overlay;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Camera ids 0 and 1 get facing values 0 (back) and 1 (front), so the second item of the
        // source dialog is the front camera with id 1.
        for (int i = 0; i < 2; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = i;
            ShadowCamera.addCameraInfo(i, info);
        }
        // Committed in setUp, so the value is in place before any test builds the home screen.
        prefs().putBoolean("pref_hide_broadcast_home", false).commit();
    }

    /**
     * Returns a fresh editor on the default preferences; nothing is stored until the caller
     * commits it.
     */
    private android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    /**
     * Polls done until it returns true, with a 30 s wall-clock limit checked only after a false
     * poll. Between polls it runs pending main-looper tasks, so callbacks posted from background
     * threads can change the state, and then sleeps 20 ms.
     */
    private static void await(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private CustomTitleView home() {
        return (CustomTitleView) Home.home().findViewById(R.id.browse_title_group);
    }

    // The system's side of bindService: the bound OverlayService
    private void overlayServiceBindable() {
        // The service is created by Robolectric and its binder is registered for that component,
        // so the app's bindService gets this very instance, which the test keeps for later reads.
        overlay = Robolectric.buildService(OverlayService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OverlayService.class), overlay.onBind(null));
    }

    private String overlayStatus() {
        // Takes the most recently added view in the service's window manager as the overlay window
        // whose status text is read.
        List<View> views = ((ShadowWindowManagerImpl) shadowOf((WindowManager) overlay.getSystemService(Context.WINDOW_SERVICE))).getViews();
        return ((TextView) views.get(views.size() - 1).findViewById(R.id.overlay_status)).getText().toString();
    }

    private LoginActivity login(String email, String password) throws Exception {
        Intent started;
        // Skips queued starts until one names LoginActivity; implicit intents with no component
        // are passed over. A LoginActivity start must be queued, or started becomes null and
        // getComponent throws.
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (started.getComponent() == null || !started.getComponent().getClassName().equals(LoginActivity.class.getName()));
        // Built from the intent the app itself started, so its extras reach the activity; setup
        // runs it through create, start and resume.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    private void stopThroughOverlay(CustomTitleView title) {
        // A D-pad left and then a centre press go to the title view before the IME; the assertion
        // requires that this pair leads to OverlayService being stopped.
        title.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        title.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void onlineBroadcastFromTheButton() throws Exception {
        CustomTitleView title = home();
        View button = title.findViewById(R.id.broadcast);
        button.performLongClick();
        AlertDialog sources = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the second camera, the front-facing one, so the stored source names camera 1,
        // facing front.
        shadowOf(sources).clickOnItem(1);
        assertEquals("Camera 1, Facing front", PreferenceManager.getDefaultSharedPreferences(app).getString("Camera Source", ""));

        button.performClick();
        final LoginActivity login = login("ada@example.com", "tv-secret-1");
        // The login counts as done once the activity finishes; the session and the stored
        // default_service are checked only after that.
        await("login", login::isFinishing);
        assertTrue(new SessionManager(app).isLoggedIn());
        assertEquals("living-room", new SQLiteHandler(app).getUserDetails().get("default_service"));

        overlayServiceBindable();
        // By this point camera id 1, the source chosen above, is the last one opened.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        button.performClick();
        // default room, signalling, "createOffer", the offer out as "offerSDP", the box's answer applied
        await("the answer", () -> overlayStatus().equals(app.getString(R.string.broadcast_live)));
        assertEquals("full", overlay.visible);

        // a change to wifi: the wait before the socket's reconnect does not hold the main thread
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Wall-clock time around the connectivity broadcast and one looper idle must stay under 10
        // s, so no reconnect delay can run synchronously on the main thread.
        long start = System.currentTimeMillis();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.currentTimeMillis() - start < 10000);
        stopThroughOverlay(title);
    }

    @Test
    public void lanBroadcastFromTheButton() throws Exception {
        // Committed before home() so the button takes the LAN path instead of signing in.
        prefs().putBoolean("pref_lan", true).commit();
        CustomTitleView title = home();
        overlayServiceBindable();
        title.findViewById(R.id.broadcast).performClick();
        // the LAN box's "requestOffer", the offer through UDPSender, its "answerSDP" applied
        await("the answer", () -> overlayStatus().equals(app.getString(R.string.broadcast_live)));

        // an answer that does not apply sends the client back to waiting for one
        try (MulticastSocket socket = new MulticastSocket()) {
            // The "answerSDP" prefix is followed by a description whose type is offer, so applying
            // it as the remote answer fails.
            byte[] bad = "answerSDP{\"type\":\"offer\",\"sdp\":\"v=0\"}".getBytes();
            // Sent to the same address and port that CustomTitleView uses for the box.
            socket.send(new DatagramPacket(bad, bad.length, InetAddress.getByName(CustomTitleView.SERVERIP), CustomTitleView.SERVERPORT));
        }
        await("the refused answer", () -> overlayStatus().equals(app.getString(R.string.broadcast_waiting)));
        stopThroughOverlay(title);
        // the stop releases the multicast lock and closes the socket, which ends the listener
        assertEquals(0, shadowOf((WifiManager) title.getContext().getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
        // Waits for the log line, under tag "main", that starts with this prefix.
        await("the listener's end", () -> ShadowLog.getLogsForTag("main").stream().anyMatch(l -> l.msg.startsWith("UDP MESSAGE: 99")));
    }

    @Test
    public void loginRefusesEmptyFields() throws Exception {
        home().findViewById(R.id.broadcast).performClick();
        // The password is a single space, and the toast and the still-open activity show that it
        // is refused as empty.
        LoginActivity login = login("ada@example.com", " ");
        assertEquals(app.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void backendErrorShown() throws Exception {
        CustomTitleView title = home();
        title.findViewById(R.id.broadcast).performClick();
        login("dan@example.com", "locked-4");
        // The backend's message is shown verbatim in a toast, and the session stays logged out.
        await("the login error", () -> "This account is suspended. Please contact support.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new SessionManager(app).isLoggedIn());

        // signed in without a default room: getDefault's error_msg, no broadcast
        new SQLiteHandler(app).addUser("Cleo Nodefault", "cleo@example.com", "5c1f0a2e9b7d6", "");
        new SessionManager(app).setLogin(true);
        overlayServiceBindable();
        title.findViewById(R.id.broadcast).performClick();
        await("the default room error", () -> "No default room is set for this account".equals(ShadowToast.getTextOfLatestToast()));
    }
}
