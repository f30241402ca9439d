/*
 * Sets up process-wide state and hands over to the player: onCreate fills the static Volley queue
 * and Mixpanel client, registers an interstitial-close listener, then starts PlayerActivity with
 * the incoming "id" extra and finishes. Other activities read and write these statics.
 */
package app.funny.video;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ironsource.mediationsdk.IronSource;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

public class MainActivity extends AppCompatActivity {
    public static String vID, vUrl;
    public static RequestQueue queue;
    public static MixpanelAPI mp;
    public static int nbAds = 2;
    public static ProgressDialog progressMain;

    public static void runUrl(String url) {
        // Fire-and-forget GET that drops both the response and the error; queue stays null until
        // onCreate has run.
        queue.add(new StringRequest(Request.Method.GET, url, response -> {}, error -> {}));
    }

    public static void setParam(String key, String value, Context context) {
        context.getSharedPreferences("params", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        queue = Volley.newRequestQueue(this);
        mp = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token), true);
        // progressMain must be set before any interstitial closes, or this dismiss call fails on
        // null.
        IronSource.setInterstitialListener(() -> progressMain.dismiss());
        startActivity(new Intent(this, PlayerActivity.class).putExtra("id", getIntent().getStringExtra("id")));
        finish();
    }
}
