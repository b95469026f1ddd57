/*
 * Plays the URL from the youTubeUrl intent extra in a full-window WebView with JavaScript on and
 * app cache, database and DOM storage off, closing on the close button or back.
 */
package com.calvabex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.calvabex.mflib_common.R;

public class YouTubePlayerActivity extends MFFragmentActivity implements View.OnClickListener {
    private WebView webkit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which is called next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.youtube_video_dialog);

        try {
            Intent intent = getIntent();
            String youtubeurl = intent.getStringExtra("youTubeUrl");
            webkit = findViewById(R.id.webkit);
            findViewById(android.R.id.closeButton).setOnClickListener(this);
            WebSettings webSetting = webkit.getSettings();
            webSetting.setJavaScriptEnabled(true);
            webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
            webSetting.setPluginState(WebSettings.PluginState.ON);
            webSetting.setAppCacheEnabled(false);
            webSetting.setDatabaseEnabled(false);
            webSetting.setDomStorageEnabled(false);
            webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            webSetting.setUserAgentString(webSetting.getUserAgentString() + " Whiz-App");
            webkit.loadUrl(youtubeurl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Loading a blank page replaces the video page before the activity is destroyed, so
            // its playback stops.
            webkit.loadUrl("about:blank");
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity directly instead of stepping through the WebView history.
        finish();
    }

    @Override
    public void onClick(View view) {
        int vid = view.getId();
        if (vid == android.R.id.closeButton) {
            finish();
        }
    }

}
