/*
 * Hosts the Cast playback controls under a toolbar that carries a media route button. On creation
 * it logs a casting event to three analytics services. Backing out reports a cancelled result
 * carrying a "resume_video" flag of false.
 */
package com.calvabex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;

/**
 * Expanded Chromecast controls. Closes itself when no cast session is connected or connecting.
 */
public class ExpandedControlsActivity extends AppCompatActivity {
    /**
     * At 22 characters this fits the 23-character log tag limit of older Android releases; it is
     * also appended to the analytics labels.
     */
    private static final String TAG = "ExpandedControlsActvty";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cast_expanded_controls);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Hide the default title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // This sets the title as empty text.
        toolbar.setTitle("");
        // The up arrow routes through onBackPressed, so it sets the same cancelled result as the
        // system back key.
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        // Analytics failures are printed and swallowed so they cannot stop the screen from
        // opening.
        try {
            FBAnalytics.logEvent("Chromecast");
            Analytics.logEvent("Chromecast", "Casting the videos", TAG + " Infront");
            WhizGoogleAnalytics.logEvent("Chromecast", "Casting the video", TAG + " Infront");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        CastContext castContext = CastContext.getSharedInstance(this);
        CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
        // The session is looked up on every resume, so the screen also closes if casting ended
        // while it was in the background; super.onResume still runs after finish.
        if (castSession == null || (!castSession.isConnected() && !castSession.isConnecting())) {
            finish();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.browse, menu);

        // Tints the route button before the Cast factory binds it to the router; R.menu.browse
        // must contain media_route_menu_item, or findItem returns null and the cast fails.
        UIUtils.setAppColor(this, (MediaRouteButton)menu.findItem(R.id.media_route_menu_item).getActionView(), false);

        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);

        return true;
    }

    @Override
    public void onBackPressed()
    {
        // Set before super.onBackPressed finishes the activity, so the starter receives
        // RESULT_CANCELED with "resume_video" false.
        setResult(RESULT_CANCELED, new Intent().putExtra("resume_video", false));
        super.onBackPressed();
    }
}
