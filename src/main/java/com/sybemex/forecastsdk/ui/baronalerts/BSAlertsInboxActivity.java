/*
 * Shows the alerts inbox by placing an inbox fragment into a FrameLayout built in code. A running
 * flag is kept in SharedPreferences named after the activity's local class name; isRunning reads
 * it, and setRunning and stopRunning write it synchronously.
 */
package com.sybemex.forecastsdk.ui.baronalerts;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.core.BaseActivity;

public class BSAlertsInboxActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replace ContentView with Fragment parent
        setContentView(R.layout.activity_inbox);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setId(R.id.inbox_fragment);
        // This second call replaces the inflated layout; the frame carries the id that the
        // fragment transaction targets.
        setContentView(frameLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // On recreation the fragment manager restores the fragment, so adding it again would
        // duplicate it.
        if (savedInstanceState == null) {
            Fragment fragment = new BSAlertsInboxFragment();
            Bundle bundle = new Bundle();
            // With allowDone set to 1, the fragment shows the add-location menu when velocity is
            // in use.
            bundle.putInt("allowDone", 1);
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.inbox_fragment, fragment).commit();
        }

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public boolean isRunning() {
        SharedPreferences sharedPreferences = this.getSharedPreferences(this.getLocalClassName(), MODE_PRIVATE);
        // Reads true when the flag has never been written.
        return sharedPreferences.getBoolean("active", true);
    }

    @Override
    public void setRunning() {
        SharedPreferences sharedPreferences = this.getSharedPreferences(this.getLocalClassName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("active", true);
        editor.commit();
    }

    @Override
    public void stopRunning() {
        SharedPreferences sharedPreferences = this.getSharedPreferences(this.getLocalClassName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("active", false);
        editor.commit();
    }
}
