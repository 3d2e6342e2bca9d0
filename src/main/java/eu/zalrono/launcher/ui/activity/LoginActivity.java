/*
 * Collects an email and password, posts them as form fields through the shared Volley queue, and
 * handles the JSON reply. On success it stores the user in the local database, marks the session
 * as logged in and closes. A progress dialog is shown from the moment the request is queued until
 * either listener runs. Backend refusals, malformed replies and network errors each end in a toast
 * and leave the screen open for another try.
 */
package eu.zalrono.launcher.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import eu.zalrono.launcher.R;
import eu.zalrono.launcher.data.AppConfig;
import eu.zalrono.launcher.data.AppController;
import eu.zalrono.launcher.util.SQLiteHandler;
import eu.zalrono.launcher.util.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in to the broadcast backend (AppConfig.URL_LOGIN) and keeps the user in SQLiteHandler and
 * SessionManager. The broadcast button opens it when nobody is signed in.
 */
public class LoginActivity extends Activity {

    private static final String TAG = "### DEBUG LoginActivity";

    private EditText inputEmail;
    private EditText inputPassword;
    /**
     * Created once and reused for every attempt. It is not cancelable, so the user cannot dismiss
     * it while a request is pending.
     */
    private ProgressDialog pDialog;
    private SessionManager session;
    private SQLiteHandler db;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        inputEmail = (EditText) findViewById(R.id.email);
        inputPassword = (EditText) findViewById(R.id.password);
        Button btnLogin = (Button) findViewById(R.id.btnLogin);

        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        // Both helpers are given the application context rather than the activity.
        db = new SQLiteHandler(getApplicationContext());
        session = new SessionManager(getApplicationContext());

        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Both fields are trimmed, so input of only spaces counts as empty, and the
                // password is sent without leading or trailing spaces.
                String email = inputEmail.getText().toString().trim();
                String password = inputPassword.getText().toString().trim();

                if (!email.isEmpty() && !password.isEmpty()) {
                    checkLogin(email, password);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.login_empty, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void checkLogin(final String email, final String password) {
        // Tag for the request queue
        String tag_string_req = "req_login";

        pDialog.setMessage(getString(R.string.login_progress));
        pDialog.show();

        // Volley calls both listeners on the main thread, so they can touch the dialog and show
        // toasts directly.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_LOGIN, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login response: " + response);
                pDialog.dismiss();

                try {
                    JSONObject jObj = new JSONObject(response);

                    // The reply must carry a boolean "error". A missing key throws JSONException
                    // and lands in the catch below, and so does a missing uid, user object or user
                    // field.
                    if (!jObj.getBoolean("error")) {
                        String uid = jObj.getString("uid");
                        JSONObject user = jObj.getJSONObject("user");

                        db.addUser(user.getString("name"), user.getString("email"), uid,
                                user.getString("default_service"));
                        session.setLogin(true);

                        finish();
                    } else {
                        // The backend's own "error_msg" text is shown unchanged.
                        Toast.makeText(getApplicationContext(), jObj.getString("error_msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Login error: " + error.getMessage());
                // Both listeners dismiss the dialog; without this the non-cancelable dialog would
                // stay over the screen.
                pDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("password", password);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
}
