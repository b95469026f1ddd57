/*
 * Builds the player in code: a bar with a play/pause icon and a one-line title, stacked in a
 * FrameLayout over a hidden container for the full-page player. A MediaBrowserHelper subclass
 * talks to AudioService while the fragment is started, and its registered controller callback
 * keeps the icon and title in step with the session. expand() and collapse() swap the bar for the
 * child fragment and resize the root between full height and wrap-content. playAudio() sends a
 * media id through the transport controls, or keeps it in pendingMediaId until the connection
 * comes up.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.AudioService;
import com.calvabex.audio.MediaBrowserHelper;
import com.calvabex.mflib_common.R;

/**
 * The mini audio player at the bottom of the section front: play/pause and the title of what plays
 * (through the audio MediaBrowserService); a tap on the bar expands it into the full-page player
 * (FullPageAudioPlayerFragment), collapse() brings the bar back.
 */
public class MiniAudioPlayerFragment extends Fragment {
    /**
     * Created in onCreateView; onStart and onStop use it, which works because the fragment's view
     * is built before onStart runs.
     */
    private MediaBrowserHelper mediaBrowserHelper;
    private View bar;
    private ImageView playPause;
    private TextView title;
    private FrameLayout fullPageContainer;
    /**
     * Media id asked for before the service connected; it is cleared once sent, so a later
     * connection does not replay it.
     */
    private String pendingMediaId;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundResource(R.color.player_background);
        // The bar height also sets the square size of the play/pause icon.
        int size = getResources().getDimensionPixelSize(R.dimen.miniAudioPlayerHeight);
        LinearLayout barLayout = new LinearLayout(context);
        barLayout.setGravity(Gravity.CENTER_VERTICAL);
        playPause = new ImageView(context);
        playPause.setImageResource(R.drawable.play);
        playPause.setContentDescription("Play or pause");
        playPause.setOnClickListener(v -> togglePlayPause());
        barLayout.addView(playPause, new LinearLayout.LayoutParams(size, size));
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the title take whatever the icon leaves, ellipsized at the
        // end.
        barLayout.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        barLayout.setOnClickListener(v -> expand());
        bar = barLayout;
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        fullPageContainer = new FrameLayout(context);
        // A generated id lets the child FragmentManager target this container in expand() and
        // collapse().
        fullPageContainer.setId(View.generateViewId());
        fullPageContainer.setVisibility(View.GONE);
        root.addView(fullPageContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mediaBrowserHelper = new MediaBrowserHelper(context, AudioService.class) {
            @Override
            protected void onConnected(MediaControllerCompat mediaController) {
                // Replays a request made before the connection; the replay always passes false for
                // downloaded.
                if (pendingMediaId != null) {
                    playAudio(pendingMediaId, false);
                }
            }
        };
        mediaBrowserHelper.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                // Any state other than STATE_PLAYING, including a null state, shows the play icon.
                boolean playing = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
                playPause.setImageResource(playing ? R.drawable.pause : R.drawable.play);
            }

            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                // Null metadata clears the title.
                title.setText(metadata == null ? "" : metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            }
        });
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Ties the helper's connection to the started lifetime of the fragment.
        mediaBrowserHelper.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mediaBrowserHelper.onStop();
    }

    public boolean isExpanded() {
        return fullPageContainer != null && fullPageContainer.getVisibility() == View.VISIBLE;
    }

    public void expand() {
        // Without a view there is nothing to expand into; a second call while expanded would
        // replace the running full-page fragment with a new one.
        if (getView() == null || isExpanded()) {
            return;
        }
        // commitNow attaches the full-page fragment before the container is made visible, so it
        // never shows empty.
        getChildFragmentManager().beginTransaction()
                .replace(fullPageContainer.getId(), new FullPageAudioPlayerFragment()).commitNow();
        // The root's own layout params change, so the player fills its parent instead of the bar
        // height.
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        bar.setVisibility(View.GONE);
        fullPageContainer.setVisibility(View.VISIBLE);
    }

    public void collapse() {
        if (!isExpanded()) {
            return;
        }
        // Removing only when found keeps collapse working when the container holds no child
        // fragment.
        Fragment fullPage = getChildFragmentManager().findFragmentById(fullPageContainer.getId());
        if (fullPage != null) {
            getChildFragmentManager().beginTransaction().remove(fullPage).commitNow();
        }
        fullPageContainer.setVisibility(View.GONE);
        bar.setVisibility(View.VISIBLE);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void setHeight(int height) {
        View root = getView();
        // Expects getView() to be non-null and already placed in a parent that gave it layout
        // params.
        ViewGroup.LayoutParams params = root.getLayoutParams();
        params.height = height;
        root.setLayoutParams(params);
    }

    public void togglePlayPause() {
        MediaControllerCompat.TransportControls controls = mediaBrowserHelper.getTransportControls();
        // No controls means no connection yet; the tap is dropped, not queued.
        if (controls == null) {
            return;
        }
        // The choice follows the shared player model's isPlaying(), not the icon shown.
        if (AudioPlayerViewModel.getInstance().isPlaying()) {
            controls.pause();
        } else {
            controls.play();
        }
    }

    /** Plays the library item with this media id (its URL); waits for the service connection if needed. */
    public void playAudio(String mediaId, boolean downloaded) {
        MediaControllerCompat.TransportControls controls = mediaBrowserHelper.getTransportControls();
        if (controls == null) {
            // Only the latest id is kept; an earlier pending one is overwritten.
            pendingMediaId = mediaId;
            return;
        }
        pendingMediaId = null;
        Bundle extras = new Bundle();
        // The downloaded flag reaches the service in the extras under the key downloaded.
        extras.putBoolean("downloaded", downloaded);
        controls.playFromMediaId(mediaId, extras);
    }
}
