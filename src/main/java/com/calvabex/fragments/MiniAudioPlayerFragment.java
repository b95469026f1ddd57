package com.calvabex.fragments;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.AudioService;
import com.calvabex.audio.MediaBrowserHelper;

import java.util.Observable;
import java.util.Observer;

/**
 * The mini audio player bar (title and play/pause of what AudioService plays), which expands into
 * the full page player (FullPageAudioPlayerFragment) and collapses back.
 */
public class MiniAudioPlayerFragment extends Fragment implements Observer {

    private MediaBrowserHelper mediaBrowserHelper;
    private View bar;
    private TextView title;
    private ImageButton playPause;
    private FrameLayout fullPageContainer;
    private boolean expanded;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout barLayout = new LinearLayout(inflater.getContext());
        title = new TextView(inflater.getContext());
        title.setSingleLine(true);
        title.setPadding(24, 0, 24, 0);
        barLayout.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        playPause = new ImageButton(inflater.getContext());
        playPause.setOnClickListener(v -> togglePlayPause());
        barLayout.addView(playPause);
        barLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);
        barLayout.setOnClickListener(v -> expand());
        bar = barLayout;
        root.addView(bar);
        fullPageContainer = new FrameLayout(inflater.getContext());
        fullPageContainer.setId(View.generateViewId());
        fullPageContainer.setVisibility(View.GONE);
        root.addView(fullPageContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mediaBrowserHelper = new MediaBrowserHelper(inflater.getContext(), AudioService.class);
        updateBar();
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        mediaBrowserHelper.onStart();
        AudioPlayerViewModel.getInstance().addObserver(this);
        updateBar();
    }

    @Override
    public void onStop() {
        AudioPlayerViewModel.getInstance().deleteObserver(this);
        mediaBrowserHelper.onStop();
        super.onStop();
    }

    @Override
    public void update(Observable observable, Object arg) {
        if (getActivity() != null) getActivity().runOnUiThread(this::updateBar);
    }

    private void updateBar() {
        if (title == null) return;
        MediaMetadataCompat metadata = AudioPlayerViewModel.getInstance().getCurrentMediaMetadata();
        String text = metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
        title.setText(TextUtils.isEmpty(text) ? "" : text);
        playPause.setImageResource(AudioPlayerViewModel.getInstance().isPlaying()
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    public void togglePlayPause() {
        MediaControllerCompat.TransportControls controls = mediaBrowserHelper == null ? null : mediaBrowserHelper.getTransportControls();
        if (controls == null) return;
        if (AudioPlayerViewModel.getInstance().isPlaying()) controls.pause();
        else controls.play();
    }

    /**
     * Plays this item of the audio library (a downloaded item is played from its file by the
     * player itself).
     */
    public void playAudio(String mediaId, boolean downloaded) {
        MediaControllerCompat.TransportControls controls = mediaBrowserHelper == null ? null : mediaBrowserHelper.getTransportControls();
        if (controls != null) controls.playFromMediaId(mediaId, null);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        if (expanded || fullPageContainer == null || !isAdded()) return;
        expanded = true;
        getChildFragmentManager().beginTransaction()
                .replace(fullPageContainer.getId(), new FullPageAudioPlayerFragment())
                .commitAllowingStateLoss();
        bar.setVisibility(View.GONE);
        fullPageContainer.setVisibility(View.VISIBLE);
    }

    public void collapse() {
        if (!expanded || !isAdded()) return;
        expanded = false;
        Fragment fullPage = getChildFragmentManager().findFragmentById(fullPageContainer.getId());
        if (fullPage != null) getChildFragmentManager().beginTransaction().remove(fullPage).commitAllowingStateLoss();
        fullPageContainer.setVisibility(View.GONE);
        bar.setVisibility(View.VISIBLE);
    }
}
