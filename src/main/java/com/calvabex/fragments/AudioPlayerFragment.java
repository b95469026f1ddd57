/*
 * Drives a podcast player screen bound to AudioService and mirrors the service's state in its
 * views. onCreate reads the stream details from the arguments and binds the service; once
 * connected, the fragment registers as the service's update listener and hands it the stream. User
 * actions go out as PlayerCommand values through AudioService.sendPlayerCommand, while the service
 * calls back with player state, audio length and completion. While playing, a single-thread
 * scheduler reads the position every second to move the seek bar and the elapsed-time label;
 * onDestroyView stops that scheduler, unbinds and stops the service.
 */
package com.calvabex.fragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calvabex.audioplayer.AudioService;
import com.calvabex.audioplayer.PlayerCommand;
import com.calvabex.mflib_common.R;

import java.util.Formatter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AudioPlayerFragment extends  Fragment implements AudioService.AudioPlayerUpdatesListener {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_AUDIO_URL = "audioUrl";
    private static final String ARG_AUDIO_TITLE = "audioTitle";
    private static final String ARG_SEGMENT_TITLE = "segmentTitle";
    private static final String ARG_AUDIO_LENGTH = "audioLength";

    /**
     * Becomes true only if bindService returns without throwing, and guards the unbind in
     * onDestroyView so it runs once.
     */
    private boolean isAudioServiceBound = false;
    private String audioUrl;
    private String audioTitle;
    private String segmentTitle;
    private String audioLength;
    private int selectedAudioIndex = 0;
    private int selectedAudioSegmentIndex = 0;

    /**
     * Null whenever progress is not being watched; created on demand by
     * startWatchingPlaybackProgress.
     */
    private ScheduledExecutorService playbackProgressWatcher = null;

    private SeekBar progressBar;
    private TextView tvElapsedTime;
    private TextView tvTitle;
    private TextView tvSegmentTitle;
    private TextView tvDuration;
    private ImageView btnPlayPause;
    private ProgressBar loading;

    private View rootView;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; the seek listener,
     * setData and the progress task check it before use.
     */
    private AudioService audioService = null;

    private AudioPlayerEventListener playerEventListener;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to AudioService.AudioBinder to reach the service object directly,
            // which requires the service to run in this process.
            audioService = ((AudioService.AudioBinder)service).getService();
            audioService.setAudioPlayerUpdatesListener(AudioPlayerFragment.this);
            // Hands over whatever stream the fields hold at connect time, whether from the
            // arguments or from an earlier setData call.
            audioService.setAudioStream(audioUrl, audioTitle, segmentTitle, audioLength);
            audioService.setClientContext(getContext());

            Log.d("MF", "onServiceConnected(): Audio service not started yet...");
        }

        public void onServiceDisconnected(ComponentName className) {
            audioService = null;
            Log.d("AudioService", "AudioPlayerFragment.onServiceDisconnected");
        }
    };

    /**
     * Passing the values as arguments keeps them when the system re-creates the fragment, since
     * onCreate reads them back from the bundle.
     */
    public static AudioPlayerFragment newInstance(String audioUrl, String audioTitle, String segmentTitle, String audioLength) {
        AudioPlayerFragment fragment = new AudioPlayerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_AUDIO_URL, audioUrl);
        args.putString(ARG_AUDIO_TITLE, audioTitle);
        args.putString(ARG_SEGMENT_TITLE, segmentTitle);
        args.putString(ARG_AUDIO_LENGTH, audioLength);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            audioUrl = getArguments().getString(ARG_AUDIO_URL);
            audioTitle = getArguments().getString(ARG_AUDIO_TITLE);
            segmentTitle = getArguments().getString(ARG_SEGMENT_TITLE);
            audioLength = getArguments().getString(ARG_AUDIO_LENGTH);
        }

        try {
            // Binding is asynchronous: audioService stays null until onServiceConnected, and
            // BIND_AUTO_CREATE creates the service if it is not already running.
            getActivity().bindService(new Intent(getActivity(), AudioService.class), audioServiceConnection, Context.BIND_AUTO_CREATE);
            isAudioServiceBound = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.podcast_player, container, false);

        btnPlayPause = rootView.findViewById(R.id.playPause);
        // PAUSE is sent while playing and PLAY otherwise, so the one button toggles.
        btnPlayPause.setOnClickListener(view -> AudioService.sendPlayerCommand(getActivity(), AudioService.isPlaying() ? PlayerCommand.PAUSE : PlayerCommand.PLAY));

        View btnRewind = rootView.findViewById(R.id.rewind);
        btnRewind.setOnClickListener(view -> AudioService.sendPlayerCommand(getActivity(), PlayerCommand.REWIND));

        View btnForward = rootView.findViewById(R.id.forward);
        btnForward.setOnClickListener(view -> AudioService.sendPlayerCommand(getActivity(), PlayerCommand.FORWARD));

        View btnManageDownloads = rootView.findViewById(R.id.manage_downloads);
        btnManageDownloads.setOnClickListener(view -> {
            try {
                // The downloads list is added, not replaced, in the list container and recorded on
                // the back stack, so back removes it and returns here; the pop-enter animation is
                // 0, so that step is not animated.
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right, 0, R.anim.slide_middle_to_left)
                        .addToBackStack(AudioDownloadsFragment.class.getName())
                        .add(R.id.sfListFragmentContainer, new AudioDownloadsFragment(), AudioDownloadsFragment.class.getName())
                        .commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        progressBar = rootView.findViewById(R.id.playProgress);
        progressBar.setProgress(0);
        // The maximum stays 0 until onAudioLengthReceived supplies the length in seconds, so
        // seeking has no range before that.
        progressBar.setMax(0);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user send SEEKTO; the progress task's own setProgress calls
                // report fromUser false, so they never trigger a seek.
                if(audioService != null && fromUser) {
                    // seek command
                    AudioService.sendPlayerCommand(getActivity(), PlayerCommand.SEEKTO, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        tvElapsedTime = rootView.findViewById(R.id.txtElapsedTime);
        loading = rootView.findViewById(R.id.loading);

        tvTitle = rootView.findViewById(R.id.title);
        // The title is set only when both URL and title are non-empty; otherwise the layout's own
        // text stays.
        if(audioUrl != null && !TextUtils.isEmpty(audioUrl) && !TextUtils.isEmpty(audioTitle))
            tvTitle.setText(audioTitle);

        tvSegmentTitle = rootView.findViewById(R.id.segmentTitle);
        if(TextUtils.isEmpty(segmentTitle))
            tvSegmentTitle.setVisibility(View.GONE);
        else {
            tvSegmentTitle.setVisibility(View.VISIBLE);
            tvSegmentTitle.setText(segmentTitle);
        }

        tvDuration = rootView.findViewById(R.id.txtDuration);
        if(!TextUtils.isEmpty(audioLength)) {
            // Drops a leading zero-hours part: "00:04:35" becomes "04:35", while "04:35" (length
            // 5) is left as it is.
            if (audioLength.length() > 5 && audioLength.startsWith("00:"))
                audioLength = audioLength.substring(3);

            tvDuration.setText(audioLength);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The progress watcher is stopped first so no scheduled tick keeps running after the views
        // are gone.
        stopWatchingPlaybackProgress();
        if(isAudioServiceBound) {
            try {
                if(audioService != null)
                    audioService.setClientContext(null);
                getActivity().unbindService(audioServiceConnection);
                if(audioService != null)
                    audioService.stopSelf();
                isAudioServiceBound = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onDestroyView();
    }

    public void setData(String audioUrl, String audioTitle, String segmentTitle, String audioLength) {
        // Counts as the same audio only when URL, title and length all match and are non-null; the
        // segment title is not compared, so changing only it keeps the current stream, while a
        // null length always counts as new audio.
        boolean isSameAudio = this.audioUrl != null && this.audioUrl.equals(audioUrl) && this.audioTitle != null && this.audioTitle.equals(audioTitle) && audioLength != null && audioLength.equals(this.audioLength);
        this.audioUrl = audioUrl;
        this.audioTitle = audioTitle;
        this.segmentTitle = segmentTitle;
        this.audioLength = audioLength;

        // Before the service connects, only the fields change and the views stay as they are;
        // onServiceConnected later passes these fields to the service.
        if(audioService != null) {
            // For a new stream, STOP is sent before the new stream is set; PLAY is sent
            // either way.
            if(!isSameAudio) {
                AudioService.sendPlayerCommand(getActivity(), PlayerCommand.STOP);
                audioService.setAudioStream(audioUrl, audioTitle, segmentTitle, audioLength);
            }

            AudioService.sendPlayerCommand(getActivity(), PlayerCommand.PLAY);

            if(audioUrl != null && !TextUtils.isEmpty(audioUrl) && !TextUtils.isEmpty(audioTitle))
                tvTitle.setText(audioTitle);

            if(TextUtils.isEmpty(segmentTitle))
                tvSegmentTitle.setVisibility(View.GONE);
            else {
                tvSegmentTitle.setVisibility(View.VISIBLE);
                tvSegmentTitle.setText(segmentTitle);
            }

            if(!TextUtils.isEmpty(audioLength)) {
                if (audioLength.length() > 5 && audioLength.startsWith("00:"))
                    audioLength = audioLength.substring(3);

                tvDuration.setText(audioLength);
            }
        }
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getAudioTitle() {
        return audioTitle;
    }

    public String getSegmentTitle() {
        return segmentTitle;
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        updateButtonState(playerState);
    }

    /**
     * Each state first resets the button background. State 2 swaps the button for the spinner; 3
     * shows the pause icon and starts the watcher; 5 resets elapsed time and progress and then
     * falls into 4; 4 and 6 show the play icon and stop the watcher, 6 also hiding the spinner.
     * Any other value changes nothing else.
     */
    private void updateButtonState(int playerState) {
        btnPlayPause.setBackgroundResource(R.drawable.bg_visible_selection);
        switch(playerState) {
            case 2:
                btnPlayPause.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                break;
            case 3:
                loading.setVisibility(View.GONE);
                btnPlayPause.setVisibility(View.VISIBLE);
                btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
                startWatchingPlaybackProgress();
                break;
            case 5:
                tvElapsedTime.setText("00:00");
                progressBar.setProgress(0);
                // falls through
            case 4:
                btnPlayPause.setVisibility(View.VISIBLE);
                btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
                stopWatchingPlaybackProgress();
                break;
            case 6:
                loading.setVisibility(View.GONE);
                btnPlayPause.setVisibility(View.VISIBLE);
                btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
                stopWatchingPlaybackProgress();
                break;
        }
    }

    private void stopWatchingPlaybackProgress() {
        if (playbackProgressWatcher != null) {
            // shutdownNow cancels the repeating task; the field is cleared because a shut-down
            // executor accepts no new tasks, so the next start must create a new one.
            playbackProgressWatcher.shutdownNow();
            playbackProgressWatcher = null;
        }
    }

    private void startWatchingPlaybackProgress() {
        if (playbackProgressWatcher == null)
            playbackProgressWatcher = Executors.newSingleThreadScheduledExecutor();

        // First tick after one second, then once a second on the executor's own thread, not the UI
        // thread.
        this.playbackProgressWatcher.scheduleAtFixedRate(() -> {
            if(audioService != null) {
                final int currentPositionInMs = audioService.getCurrentPosition();
                progressBar.setProgress(currentPositionInMs);
                // The position is split into hours, minutes and seconds: 3725 gives 1, 2 and 5,
                // formatted "01:02:05"; 125 gives 0, 2 and 5, formatted "02:05".
                int hours = currentPositionInMs / 3600;
                int minutes = (currentPositionInMs % 3600) / 60;
                int seconds = currentPositionInMs % 60;

                Formatter formatter = new Formatter();

                if(hours > 0)
                    formatter.format("%02d:%02d:%02d", hours, minutes, seconds);
                else
                    formatter.format("%02d:%02d", minutes, seconds);

                String elapsedTime = formatter.toString();
                if (elapsedTime.length() == 8 && elapsedTime.startsWith("00:"))
                    elapsedTime = elapsedTime.substring(3);

                final String time = elapsedTime;
                // The label is updated through post so the text change runs on the UI thread.
                tvElapsedTime.post(() -> tvElapsedTime.setText(time));
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    @Override
    public void onPlaybackComplete() {
        // Forwards completion with the URL that was playing; nothing is sent when no listener is
        // set.
        if(playerEventListener != null)
            playerEventListener.onPlaybackComplete(audioUrl);
    }

    @Override
    public void onAudioLengthReceived(int audioLength) {
        // The seek bar's maximum becomes the reported length, giving SEEKTO its range; until then
        // it stays 0.
        progressBar.setMax(audioLength);

        // Same split as the progress task: a length of 4000 gives 1, 6 and 40, shown as
        // "01:06:40"; 300 gives "05:00".
        int hours = audioLength / 3600;
        int minutes = (audioLength % 3600) / 60;
        int seconds = audioLength % 60;

        Formatter formatter = new Formatter();

        if(hours > 0)
            formatter.format("%02d:%02d:%02d", hours, minutes, seconds);
        else
            formatter.format("%02d:%02d", minutes, seconds);

        String elapsedTime = formatter.toString();
        if (elapsedTime.length() == 8 && elapsedTime.startsWith("00:"))
            elapsedTime = elapsedTime.substring(3);

        tvDuration.setText(elapsedTime);
    }

    /**
     * May be null; onPlaybackComplete checks for that before calling it.
     */
    public void setPlayerEventListener(AudioPlayerEventListener eventListener) {
        playerEventListener = eventListener;
    }

    private class AudioPlayerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Implemented by whoever wants to know when a stream finishes; the URL passed is the
     * fragment's current audioUrl.
     */
    public interface AudioPlayerEventListener {
        void onPlaybackComplete(String audioFileUrl);
    }
}
