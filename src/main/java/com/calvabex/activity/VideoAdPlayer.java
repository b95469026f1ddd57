package com.calvabex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Plays the video ad of an audio preroll full screen (extras "url" and "clickThroughUrl"). When it
 * closes it tells the audio player by the broadcast INTENT_ACTION_VIDEO_AD, whose boolean extra
 * "is_ad_finished" is true only when the ad played to its end.
 */
public class VideoAdPlayer extends Activity {
    public static final String INTENT_ACTION_VIDEO_AD = "com.calvabex.activity.VideoAdPlayer.VIDEO_AD";

    private boolean adFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        VideoView videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(root);

        String clickThroughUrl = getIntent().getStringExtra("clickThroughUrl");
        videoView.setOnCompletionListener(mp -> {
            adFinished = true;
            finish();
        });
        videoView.setOnErrorListener((mp, what, extra) -> {
            finish();
            return true;
        });
        videoView.setOnTouchListener((view, event) -> {
            // A tap opens the advertiser's page, when the ad has one.
            if (event.getAction() == MotionEvent.ACTION_UP && !TextUtils.isEmpty(clickThroughUrl)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickThroughUrl)));
            }
            return true;
        });
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        videoView.start();
    }

    @Override
    public void finish() {
        Intent result = new Intent(INTENT_ACTION_VIDEO_AD);
        result.setPackage(getPackageName());
        result.putExtra("is_ad_finished", adFinished);
        sendBroadcast(result);
        super.finish();
    }
}
