/*
 * Polls the live TV feed on a worker thread each timer tick and shows a bar with the stream title
 * that opens the video player when tapped. getInstance builds the single instance only when a
 * non-blank live video URL is configured and wires its updater task to updateLiveTVAlertBar. A
 * feed with a stream URL shows the bar and records the tick time. A missing feed or empty URL
 * reports GONE to the listener, which hides the bar.
 */
package com.calvabex.alertbar;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;

import java.util.Date;
import java.util.TimerTask;

public class LiveTVAlertBar extends BaseAlertBar implements View.OnClickListener {
    private static LiveTVAlertBar liveTVAlertBar;
    private String liveTVStreamingUrl = null;
    private String title = null;
    private String sharingUrl = null;
    private boolean isPaid = false;

    private LiveTVAlertBar(Activity parent, int alertBarResId) {
        super(parent, alertBarResId);
    }

    /**
     * Returns null when the configured live video URL is empty or only whitespace; the arguments
     * are used only when the instance is built.
     */
    public static LiveTVAlertBar getInstance(Activity parent, int alertBarResId) {
        if (liveTVAlertBar == null) {
            String liveVideoUrl = AppConfig.getLiveVideoUrl();
            if (!TextUtils.isEmpty(liveVideoUrl) && !TextUtils.isEmpty(liveVideoUrl.trim())) {
                liveTVAlertBar = new LiveTVAlertBar(parent, alertBarResId);

                TimerTask updaterTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (liveTVAlertBar != null) {
                            liveTVAlertBar.updateLiveTVAlertBar();
                        }
                    }
                };

                liveTVAlertBar.setUpdaterTask(updaterTask);
            }
        }

        return liveTVAlertBar;
    }

    @Override
    public void show() {
        // The click listener is attached on each show; the title comes from the last fetch that
        // returned a feed.
        parent.findViewById(alertBarResId).setOnClickListener(this);
        TextView itemTitle = parent.findViewById(android.R.id.title);
        itemTitle.setText(title);
        super.show();
    }

    private void updateLiveTVAlertBar() {
        if (isUpdating) {
            return;
        }

        // Unlike the news bar, the time check has no user-close exception and no unchanged-content
        // check follows, so each due fetch with a stream shows the bar again.
        if (lastUpdatedTimestamp > 0) {
            long now = new Date().getTime();

            if (lastUpdatedTimestamp  + UPDATE_INTERVAL > now) {
                return;
            }
        }

        Log.d("", "Checking live tv feed...");
        // the time this tick started the fetch, kept on success, so the next tick finds it due
        final long started = tickTimestamp;
        Thread liveTVAlertThread = new Thread() {
            @Override
            public void run() {
                isUpdating = true;

                try {
                    final Activity parent = getParent();
                    ContentTable.ContentItem liveTVFeed = NetworkHelper.getLiveTVFeed(parent);
                    // Reset first so a null feed falls to the GONE branch; the title, share URL
                    // and paid flag then keep their previous values.
                    liveTVStreamingUrl = null;
                    if (liveTVFeed != null) {
                        liveTVStreamingUrl = liveTVFeed.getUri();
                        title = liveTVFeed.getTitle();
                        sharingUrl = liveTVFeed.getShareUrl();
                        isPaid = liveTVFeed.isPaid();
                    }

                    parent.runOnUiThread(() -> {
                        try {
                            // Example: a feed whose URI is empty counts as no stream, so the bar
                            // is hidden even though a title arrived.
                            if (!TextUtils.isEmpty(liveTVStreamingUrl)) {
                                show();
                                startAlertBar();
                                lastUpdatedTimestamp = started;
                            } else {
                                parent.findViewById(R.id.abDivider).setVisibility(View.GONE);
                                if (onVisibilityChangedListener != null) {
                                    onVisibilityChangedListener.onVisibilityChanged(liveTVAlertBar, View.GONE);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    isUpdating = false;
                }
            }
        };

        liveTVAlertThread.start();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only clicks on the bar view itself start playback, passing the configured preroll ad tag
        // along with the stream.
        if (id == alertBarResId) {
            String adTagUrl = AppConfig.getLiveVideoPrerollAd();
            VideoPlayerActivity.startActivity(parent, VideoPlayerActivity.VIDEO_ORIGIN_ALERT_TABLE, title, liveTVStreamingUrl, sharingUrl, adTagUrl);
            parent.overridePendingTransition(R.anim.slide_right_to_middle, R.anim.fade_out);
        }
    }

    @Override
    public void destroy() {
        // Stops the timer and clears the singleton, so the next getInstance builds a new bar.
        stopAlertBar();
        liveTVAlertBar = null;
    }
}
