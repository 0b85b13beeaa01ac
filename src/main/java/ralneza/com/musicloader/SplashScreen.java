/*
 * Runs the startup check on its own Volley queue and Handler; onDestroy removes the pending check
 * and stops that queue. The client id it saves under the clientKEY resource string is the value
 * SearchActivity appends to stream URLs. On a first run it also records a firstRun flag.
 */
package ralneza.com.musicloader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

/**
 * Waits SPLASH_TIMEOUT ms (3000), then fetches a status and client id. It opens MainActivity only
 * when the status is "OK" and the id has been saved; when the request fails it tries again.
 */
public class SplashScreen extends AppCompatActivity {

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private RequestQueue requestQueue;
    private Handler handler;
    private String statusUrl;
    private String clientKEY;
    /**
     * Used both for the first delay and for each retry after a failed request.
     */
    private static int SPLASH_TIMEOUT = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = preferences.edit();
        statusUrl = getResources().getString(R.string.statusUrl);
        clientKEY = getResources().getString(R.string.clientKEY);

        requestQueue = Volley.newRequestQueue(getApplicationContext());
        handler = new Handler();
        handler.postDelayed(checkStatus, SPLASH_TIMEOUT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(checkStatus);
        requestQueue.stop();
    }

    public Runnable checkStatus = new Runnable() {
        @Override
        public void run() {

            // Save critical - part
            if (preferences.getBoolean("firstRun", false) == false) {
                editor.putBoolean("firstRun", true);
                editor.apply();
            }
            // Save critical - part end

            // SC Check
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, statusUrl, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    try {
                        String status = jsonObject.getString("status");
                        String clientID = jsonObject.getString("clientID");

                        // A status other than "OK" leaves the screen as it is, with no retry; only
                        // request errors retry.
                        if (status.equals("OK")) {
                            editor.putString(clientKEY, clientID);
                            // commit writes synchronously and returns true only when stored, so
                            // MainActivity opens only once the client id is saved for
                            // SearchActivity to read.
                            if (editor.commit()) {
                                Intent intent = new Intent(SplashScreen.this, MainActivity.class);
                                startActivity(intent);
                            }
                        }
                    } catch (Exception e) {
                        // A response missing status or clientID throws here and is only logged.
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // No answer or a server error: says so and asks again after SPLASH_TIMEOUT.
                    Toast.makeText(SplashScreen.this, R.string.connectionError, Toast.LENGTH_LONG).show();
                    handler.postDelayed(checkStatus, SPLASH_TIMEOUT);
                }
            });

            // Queued on this activity's own queue, not the one SearchActivity uses.
            requestQueue.add(request);

        }
    };
}
