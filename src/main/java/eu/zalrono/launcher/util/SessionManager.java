/*
 * Keeps one logged-in flag in the EasylifeLogin private shared preferences. The constructor opens
 * the file and a single editor, isLoggedIn reads the flag with a default of false, and setLogin
 * writes it.
 */
package eu.zalrono.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SessionManager {
	// LogCat tag
	private static String TAG = SessionManager.class.getSimpleName();

	// Shared Preferences
	SharedPreferences pref;

	SharedPreferences.Editor editor;
	Context _context;

	// Shared pref mode
	int PRIVATE_MODE = Context.MODE_PRIVATE;

	// Shared preferences file name
	private static final String PREF_NAME = "EasylifeLogin";

	private static final String KEY_IS_LOGGED_IN = "isLoggedIn";

	public SessionManager(Context context) {
		this._context = context;
		pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		editor = pref.edit();
	}

	public boolean isLoggedIn(){
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }

	public void setLogin(boolean isLoggedIn) {

		// commit writes synchronously before returning, so a later isLoggedIn call sees the new
		// value.
		editor.putBoolean(KEY_IS_LOGGED_IN, isLoggedIn);

		// commit changes
		editor.commit();
		
		Log.d(TAG, "User login session modified!");
	}
}
