package com.mivania.adlayer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Hosts a splash ad in R.id.splash. ADLSplashManager passes the adapter's name and its own
 * orientation as extras; the adapter finishes this activity when the ad ends or fails.
 */
public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Intent intent = getIntent();
        String name = intent.getStringExtra("name");
        // A missing extra means portrait, and any value other than landscape also gives portrait.
        int orientation = intent.getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT);
        setRequestedOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE ?
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        SplashAdapter adapter = null;
        if (name != null) {
            adapter = ADLSplashManager.getInstance().getAdapterByName(name);
        }
        // With no name or an unknown adapter there is nothing to show, so the activity closes at
        // once.
        if (adapter == null) {
            finish();
            // No transition, so the empty splash does not flash on screen.
            overridePendingTransition(0, 0);
            return;
        }
        adapter.loadAndShow(this);
    }
}
