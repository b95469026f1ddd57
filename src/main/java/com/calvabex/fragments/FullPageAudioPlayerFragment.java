/*
 * Drives a full-screen audio player whose playback runs in AudioService and is reached through a
 * MediaBrowserHelper connection. Taps on the transport buttons go to the helper's transport
 * controls. The service reports back through MediaBrowserListener, which updates the play/pause
 * icon, loading spinner, titles, artwork, duration and which controls are enabled. Network
 * callbacks from MFApp set isOnline, which gates seek and skip when the current item cannot play
 * offline. A volume SeekBar and a Settings content observer keep the music stream volume and the
 * bar in step. Views are bound in onCreateView, the connection opens in onStart and closes in
 * onStop.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.AudioService;
import com.calvabex.audio.MediaBrowserHelper;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.AudioDownloadsTable;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.onAdContainerReadyListener;
import com.calvabex.stations.StationsModel;
import com.calvabex.ui.MediaSeekBar;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.List;
import java.util.Locale;

public class FullPageAudioPlayerFragment extends Fragment
        implements MFApp.NetworkStatusListerner, PlaybackSpeedControllerFragment.OnPlaybackSpeedChangeListener {
    /**
     * Null until MediaBrowserConnection.onConnected runs, so every reader checks for null first.
     */
    private MediaControllerCompat mMediaController;

    private View rootView;
    private ImageView ivSectionImage;
    private MediaSeekBar progressBar;
    private TextView tvPodcastName;
    private TextView tvEpisodeName;
    private TextView tvSectionName;
    private TextView tvElapsedTime;
    private TextView tvDuration;
    private TextView tvLiveLabel;
    private ImageSwitcher btnPlayPause;
    private ImageView btnRewind10s;
    private ImageView btnForward10s;
    private ImageView btnPrevTrack;
    private ImageView btnNextTrack;
    private ProgressBar loading;

    /**
     * Shared by showErrSnackBar and the direct UIUtils snackbar calls, so showErrSnackBar may
     * reuse or dismiss a snackbar that one of those calls created.
     */
    private Snackbar snackbar;
    private String errMsgDeviceOffline;
    /**
     * Last playing flag seen by onPlaybackStateChanged, kept so the play/pause image is only
     * replaced when the state really flips.
     */
    private boolean mIsPlaying;
    /**
     * Starts true and is changed only by the network callbacks; the rewind, forward and skip
     * buttons and the seek bar read it.
     */
    private boolean isOnline = true;
    private TextView tvPlaybackSpeed;
    private ImageView btnMenu;
    private SeekBar volumeLevelBar;
    /**
     * Created in onCreateView and connected or disconnected in onStart and onStop; most click
     * handlers send commands through its transport controls.
     */
    private MediaBrowserHelper mMediaBrowserHelper;
    /**
     * Non-null only between onViewCreated and onDestroyView, which keeps one registration per
     * view.
     */
    private SettingsContentObserver mSettingsContentObserver;

    private void loadBannerAd() {
        SectionHandler.NewsSection section = SectionHandler.getSection(AudioPlayerViewModel.getInstance().getCurrentMediaSectionId());
        if(section != null) {
            AdUtils.initBannerAdWaterFall(getActivity(), section, new onAdContainerReadyListener() {
                @Override
                public void onAdContainerReady(View adView) {
                    try {
                        FrameLayout adContainer = rootView.findViewById(R.id.adContainer);
                        adContainer.removeAllViews();
                        adContainer.addView(adView);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }, false);
        }
    }

    /**
     * Inflates the layout, binds every view and attaches its click handler, then styles the views
     * and creates the media connection. The steps run in that order because setupUI reads views
     * bound here, and the connection callbacks use progressBar, which setupUI assigns.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.audio_player_full_page, container, false);

        ivSectionImage = rootView.findViewById(R.id.ivSectionImage);
        tvPodcastName = rootView.findViewById(R.id.tvPodcastName);
        tvEpisodeName = rootView.findViewById(R.id.tvEpisodeName);
        tvSectionName = rootView.findViewById(R.id.tvSectionName);
        tvElapsedTime = rootView.findViewById(R.id.tvElapsedTime);
        tvDuration = rootView.findViewById(R.id.tvDuration);
        tvLiveLabel = rootView.findViewById(R.id.tvLiveLabel);
        loading = rootView.findViewById(R.id.loading);
        tvPlaybackSpeed = rootView.findViewById(R.id.tvPlaybackSpeed);
        tvPlaybackSpeed.setOnClickListener(view -> showPlaybackSpeedControllerDialog());
        // With no saved preference the speed is 1.0, so the label starts as "1x".
        float playSpeed = UserPrefs.getAudioPlaybackSpeed(1.0f);
        tvPlaybackSpeed.setText(getPlaybackSpeedString(playSpeed));
        btnMenu = rootView.findViewById(R.id.ivMenu);
        // The menu is rebuilt on every tap, so "Remove Download" shows only if the now-playing URL
        // counts as downloaded at that moment.
        btnMenu.setOnClickListener(view -> {
            String nowPlaying = AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl();
            boolean isDownloaded = AudioDownloadsModel.getInstance().isDownloaded(nowPlaying);
            PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
            if (isDownloaded) {
                popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, "Remove Download");
            }
            // Menu.FIRST sets this item's sort order, which can place it above the optional remove
            // item.
            popupMenu.getMenu().add(Menu.NONE, 2, Menu.FIRST, "Go To Section");
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                if (menuItem.getItemId() == 1) {
                    // Remove Download clicked...
                    AudioDownloadsTable.AudioDownloadItem downloadItem =
                            AudioDownloadsModel.getInstance().getDownloadInfo(AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl());
                    // The analytics event is logged only when a download record exists, and the
                    // section name falls back to an empty string. The delete below runs either
                    // way.
                    if (downloadItem != null) {
                        SectionHandler.NewsSection section = SectionHandler.getSection(downloadItem.getSectionId());
                        FBAnalytics.EventBuilder eventBuilder = new FBAnalytics.EventBuilder();
                        eventBuilder.setEventName("AudioAction");
                        eventBuilder.add(FBAnalytics.Param.CONTENT_URL, downloadItem.getAudioUrl())
                                .add(FBAnalytics.Param.SECTION_NAME, section != null ? section.mLabel : "").add(FBAnalytics.Param.VIDEO_TITLE, downloadItem.getTitle())
                                .add("method", "Delete Download");
                        FBAnalytics.logEvent(eventBuilder.build());
                    }
                    AudioDownloadsModel.getInstance().deleteDownloadItem(AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl());
                } else if (menuItem.getItemId() == 2) {
                    // Go to Section option clicked...
                    SectionHandler.setCurrentSection(AudioPlayerViewModel.getInstance().getCurrentMediaSectionId());
                    ((MiniAudioPlayerFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.common_audio_player_fragment_container)).collapse();
                }
                return true;
            });
            popupMenu.show();
        });
        AppCompatImageView ivMinimize = rootView.findViewById(R.id.ivMinimize);
        ivMinimize.setOnClickListener(view -> {
            // Same collapse as the menu's section item, but wrapped so that a missing activity, a
            // missing fragment or a failed cast only prints a stack trace.
            try {
                ((MiniAudioPlayerFragment)
                        getActivity().getSupportFragmentManager().findFragmentById(R.id.common_audio_player_fragment_container)).collapse();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        });
        btnPlayPause = rootView.findViewById(R.id.btnPlayPause);
        // If playing, pause. If paused, an advert always resumes. Other media resumes only when it
        // is downloaded or MFApp reports the device online, so offline taps on streamed audio do
        // nothing. This check uses MFApp.isIsOnline rather than the isOnline field.
        btnPlayPause.setOnClickListener(view -> {
            if (mMediaBrowserHelper != null) {
                if (AudioPlayerViewModel.getInstance().isPlaying()) {
                    mMediaBrowserHelper.getTransportControls().pause();
                } else {
                    if (AudioPlayerViewModel.getInstance().isCurrentMediaAdvt()) {
                        mMediaBrowserHelper.getTransportControls().play();
                    } else {
                        String nowPlaying = AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl();
                        if (AudioDownloadsModel.getInstance().isDownloaded(nowPlaying) || MFApp.isIsOnline()) {
                            mMediaBrowserHelper.getTransportControls().play();
                        }
                    }
                }
            }
        });
        btnRewind10s = rootView.findViewById(R.id.ivRewind10s);
        btnRewind10s.setOnClickListener(view -> {
            // Seeking and skipping are refused with the offline snackbar only when the current
            // item cannot play offline and the network callbacks last reported offline.
            if (!AudioPlayerViewModel.getInstance().canPlayOffline() && !isOnline) {
                snackbar = UIUtils.showSnackbarWithDismissAction(rootView, getString(R.string.errOffline));
            } else {
                mMediaBrowserHelper.getTransportControls().rewind();
            }
        });
        btnForward10s = rootView.findViewById(R.id.ivForward10s);
        btnForward10s.setOnClickListener(view -> {
            if (!AudioPlayerViewModel.getInstance().canPlayOffline() && !isOnline) {
                snackbar = UIUtils.showSnackbarWithDismissAction(rootView, getString(R.string.errOffline));
            } else {
                mMediaBrowserHelper.getTransportControls().fastForward();
            }
        });
        btnPrevTrack = rootView.findViewById(R.id.ivPreviousTrack);
        btnPrevTrack.setOnClickListener(view -> {
            if (!AudioPlayerViewModel.getInstance().canPlayOffline() && !isOnline) {
                snackbar = UIUtils.showSnackbarWithDismissAction(rootView, getString(R.string.errOffline));
            } else {
                mMediaBrowserHelper.getTransportControls().skipToPrevious();
            }
        });
        btnNextTrack = rootView.findViewById(R.id.ivNextTrack);
        btnNextTrack.setOnClickListener(view -> {
            if (!AudioPlayerViewModel.getInstance().canPlayOffline() && !isOnline) {
                snackbar = UIUtils.showSnackbarWithDismissAction(rootView, getString(R.string.errOffline));
            } else {
                mMediaBrowserHelper.getTransportControls().skipToNext();
            }
        });
        TextView tvManageDownloads = rootView.findViewById(R.id.tvManageDownloads);
        tvManageDownloads.setOnClickListener(v -> {
            try {
                AudioDownloadsFragment downloadsFragment = new AudioDownloadsFragment();
                downloadsFragment.show(getParentFragmentManager(), AudioDownloadsFragment.class.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        TextView tvStations = rootView.findViewById(R.id.tvStations);
        // Checked once when the view is created: the stations link is shown only if at least one
        // favourite station exists.
        if (StationsModel.getInstance() == null || StationsModel.getInstance().getFavoriteStationsList() == null ||
                StationsModel.getInstance().getFavoriteStationsList().size() <= 0) {
            tvStations.setVisibility(View.GONE);
        } else {
            tvStations.setVisibility(View.VISIBLE);
            tvStations.setOnClickListener(v -> {
                try {
                    DiscoverStationsFragment.newInstance(false).show(
                            getParentFragmentManager(), DiscoverStationsFragment.class.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
        volumeLevelBar = rootView.findViewById(R.id.volumeLevelBar);
        // The bar spans 0 to the music stream's maximum and starts at its current level. If the
        // AudioManager is null, the bar is left unbound.
        AudioManager am = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            volumeLevelBar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeLevelBar.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
            SeekBar.OnSeekBarChangeListener volumeSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser is not checked, so progress set by the settings observer also
                    // passes through here and writes the same level back. Flags of 0 mean no
                    // system volume UI is shown.
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            };
            volumeLevelBar.setOnSeekBarChangeListener(volumeSeekBarListener);
        }
        setupUI();
        // The listener is registered before onStart connects, so the first state and metadata
        // reports reach the UI.
        mMediaBrowserHelper = new MediaBrowserConnection(getContext());
        mMediaBrowserHelper.registerCallback(new MediaBrowserListener());
        errMsgDeviceOffline = getString(R.string.errOffline);
        return rootView;
    }

    /**
     * Tints the seek bar, buttons and links for enabled and disabled states using the app colour
     * scheme.
     */
    private void setupUI() {
        int themeColor = AppConfig.getAppColorScheme();
        // A ColorStateList picks the first entry whose states match. With the disabled entry
        // first, a view with state_enabled off takes index 0 of each colour array, and an enabled
        // view takes index 1.
        int[][] states = new int[][] {
                new int[] {-android.R.attr.state_enabled}, // disabled
                new int[] {android.R.attr.state_enabled} // enabled
        };
        // Gray for a disabled seek bar and the second colour when it is enabled; the same list is
        // used for thumb, progress and track.
        int[] thumbColors = new int[] {
                Color.GRAY,
                -1118482
        };
        progressBar = rootView.findViewById(R.id.playProgress);
        progressBar.setThumbTintList(new ColorStateList(states, thumbColors));
        progressBar.setProgressTintList(new ColorStateList(states, thumbColors));
        progressBar.setProgressBackgroundTintList(new ColorStateList(states, thumbColors));
        // Max stays 0 until a playing state supplies a duration in onPlaybackStateChanged.
        progressBar.setProgress(0);
        progressBar.setMax(0);
        int[] colors = new int[] {
                0xff666666,
                themeColor
        };
        TextView tvManageDownloads = rootView.findViewById(R.id.tvManageDownloads);
        TextView tvStations = rootView.findViewById(R.id.tvStations);
        btnMenu.setColorFilter(themeColor);
        // The play and pause images are children of the ImageSwitcher, so each is tinted
        // separately.
        ImageView ivPlayBtn = btnPlayPause.findViewById(R.id.play);
        ivPlayBtn.setImageTintList(new ColorStateList(states, colors));
        ImageView ivPauseBtn = btnPlayPause.findViewById(R.id.pause);
        ivPauseBtn.setImageTintList(new ColorStateList(states, colors));
        btnRewind10s.setImageTintList(new ColorStateList(states, colors));
        btnForward10s.setImageTintList(new ColorStateList(states, colors));
        btnPrevTrack.setImageTintList(new ColorStateList(states, colors));
        btnNextTrack.setImageTintList(new ColorStateList(states, colors));
        tvPlaybackSpeed.setTextColor(new ColorStateList(states, colors));
        // The spinner takes the theme colour in every state, since it is never disabled.
        loading.setIndeterminateTintList(ColorStateList.valueOf(themeColor));
        tvManageDownloads.setTextColor(themeColor);
        TextViewCompat.setCompoundDrawableTintList(tvManageDownloads, ColorStateList.valueOf(themeColor));
        tvStations.setTextColor(themeColor);
        TextViewCompat.setCompoundDrawableTintList(tvStations, ColorStateList.valueOf(themeColor));
    }

    private void showPlaybackSpeedControllerDialog() {
        // The dialog is placed by the speed label's top and the root width minus the header height
        // dimension; this fragment becomes the listener for the chosen speed.
        PlaybackSpeedControllerFragment playbackSpeedControllerFragment =
                PlaybackSpeedControllerFragment.newInstance(tvPlaybackSpeed.getTop(),
                        rootView.getWidth() - getResources().getDimensionPixelSize(R.dimen.headerHeight));
        playbackSpeedControllerFragment.setPlaybackSpeedChangeListener(this);
        playbackSpeedControllerFragment.show(getParentFragmentManager(), PlaybackSpeedControllerFragment.class.getName());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Network callbacks are received only while started; they are removed again in onStop.
        MFApp.addNetworkStatusListener(this);
        mMediaBrowserHelper.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The seek bar drops its controller before the browser disconnects, so it stops reading
        // from a session that is going away.
        progressBar.disconnectController();
        mMediaBrowserHelper.onStop();
        MFApp.removeNetworkStatusListener(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Watch system settings so the volume bar follows volume changes
            if (mSettingsContentObserver == null) {
                // A Handler made here uses the main thread's looper, so onChange can touch the
                // volume bar directly. Observing Settings.System with descendants included means
                // volume changes made elsewhere reach the bar.
                mSettingsContentObserver = new SettingsContentObserver(new Handler());
                MFApp.getContext().getContentResolver().registerContentObserver(
                        Settings.System.CONTENT_URI, true, mSettingsContentObserver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mSettingsContentObserver != null) {
            // Unregisters with the same application context used to register, and clears the field
            // so the next onViewCreated registers again.
            MFApp.getContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
            mSettingsContentObserver = null;
        }
    }

    /**
     * Posted to the view's queue so callers on any thread can use it. A null message dismisses the
     * current snackbar; any other message shows an indefinite maroon snackbar with white text,
     * reusing the existing one if there is one.
     */
    private void showErrSnackBar(String msg) {
        rootView.post(() -> {
            try {
                if (msg == null) {
                    if (snackbar != null) {
                        snackbar.dismiss();
                        snackbar = null;
                    }
                    return;
                } else {
                    if (this.snackbar == null) {
                        snackbar = Snackbar.make(rootView, msg, Snackbar.LENGTH_INDEFINITE);
                        snackbar.getView().setBackgroundColor(
                                getResources().getColor(R.color.maroon, rootView.getContext().getTheme()));
                        TextView tvSnackMsg = snackbar.getView().findViewById(R.id.snackbar_text);
                        tvSnackMsg.setTextColor(getResources().getColor(android.R.color.white, rootView.getContext().getTheme()));
                    } else {
                        snackbar.setText(msg);
                    }
                    snackbar.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void updateUIControls() {
        // The seek bar stays usable offline only when the current item can play offline; the
        // update is posted so network callbacks can call it from any thread.
        rootView.post(() -> progressBar.setEnabled(isOnline || AudioPlayerViewModel.getInstance().canPlayOffline()));
    }

    /**
     * Live media (enable false) hides the menu, shows the live label, hides the time labels but
     * keeps their space, and disables speed, seek and track buttons. On-demand media does the
     * reverse, then narrows prev and next using the queue.
     */
    private void enablePlayerControls(boolean enable) {
        if (enable) {
            btnMenu.setVisibility(View.VISIBLE);
            tvLiveLabel.setVisibility(View.GONE);
            tvElapsedTime.setVisibility(View.VISIBLE);
            tvDuration.setVisibility(View.VISIBLE);
        } else {
            btnMenu.setVisibility(View.GONE);
            tvLiveLabel.setVisibility(View.VISIBLE);
            tvElapsedTime.setVisibility(View.INVISIBLE);
            tvDuration.setVisibility(View.INVISIBLE);
        }
        tvPlaybackSpeed.setEnabled(enable);
        btnPrevTrack.setEnabled(enable);
        btnRewind10s.setEnabled(enable);
        btnNextTrack.setEnabled(enable);
        btnForward10s.setEnabled(enable);
        progressBar.setEnabled(enable);

        // Compares the now-playing URL with the media ids at the ends of the queue. For example,
        // with queue A, B, C: playing B enables both buttons, playing A disables prev, and playing
        // C disables next. An empty or null queue disables both.
        if ((enable) && (mMediaController != null)) {
            try {
                String nowPlaying = AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl();
                List<MediaSessionCompat.QueueItem> toPlay = mMediaController.getQueue();
                boolean hasPrev = false;
                boolean hasNext = false;

                if (toPlay != null && toPlay.size() > 0) {
                    hasPrev = !toPlay.get(0).getDescription().getMediaId().equals(nowPlaying);
                    hasNext = !toPlay.get(toPlay.size() - 1).getDescription().getMediaId().equals(nowPlaying);
                }
                btnPrevTrack.setEnabled(hasPrev);
                btnNextTrack.setEnabled(hasNext);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNetworkConnected() {
        // Marks the device online, lets the seek bar follow, and dismisses any error snackbar.
        Log.d("MF:AudioPlayerFragment", "onNetworkConnected()");
        isOnline = true;
        updateUIControls();
        showErrSnackBar(null);
    }

    @Override
    public void onNetworkDisconnected() {
        Log.d("MF:AudioPlayerFragment", "onNetworkDisconnected()");
        // Marks the device offline, updates the seek bar, and shows the offline message with a
        // dismiss action, stored so it can be dismissed when the network returns.
        isOnline = false;
        updateUIControls();
        snackbar = UIUtils.showSnackbarWithDismissAction(rootView, getString(R.string.errOffline));
    }

    @Override
    public void onPlaybackSpeedChanged(float speed) {
        // The speed is sent to the service and the label updated only once the helper exists; the
        // preference is not written here.
        if (mMediaBrowserHelper != null) {
            mMediaBrowserHelper.getTransportControls().setPlaybackSpeed(speed);
            tvPlaybackSpeed.setText(getPlaybackSpeedString(speed));
        }
    }

    /**
     * Formats the label by speed. For example, 1.0 gives "1x", 2.0 gives "2x", 0.5 gives "0.5x",
     * 1.5 gives "1.5x" and 1.25 gives "1.25x". The exact == tests hold for these values because
     * each is exactly representable in binary.
     */
    private String getPlaybackSpeedString(float speed) {
        if ((speed == 1.0f) || (speed == 2.0f)) {
            return String.format(Locale.US, "%.0fx", speed);
        } else if ((speed == 0.5) || (speed == 1.5)) {
            return String.format(Locale.US, "%.1fx", speed);
        } else {
            return String.format(Locale.US, "%.2fx", speed);
        }
    }

    /**
     * Receives session callbacks from the connected controller and mirrors playback state and
     * metadata into the views.
     */
    private class MediaBrowserListener extends MediaControllerCompat.Callback {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat playbackState) {
            // A null state counts as not playing, which shows the play image.
            boolean playing = playbackState != null && playbackState.getState() == PlaybackStateCompat.STATE_PLAYING;
            if (playing != mIsPlaying) {
                mIsPlaying = playing;
                btnPlayPause.setImageResource(mIsPlaying ? R.drawable.ic_pause_circle_outline : R.drawable.ic_play_circle_outline);
            }
            if (playbackState != null) {
                // The error icon is shown only in STATE_ERROR and hidden for every other non-null
                // state.
                rootView.findViewById(R.id.ivError).setVisibility(
                        playbackState.getState() == PlaybackStateCompat.STATE_ERROR ? View.VISIBLE : View.GONE);
                switch (playbackState.getState()) {
                    case PlaybackStateCompat.STATE_PLAYING:
                        btnPlayPause.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                        // The duration comes from the playback state's extras under
                        // METADATA_KEY_DURATION, and is read only while the seek bar is visible. A
                        // missing key gives 0, and the value becomes both the seek bar maximum and
                        // the duration label.
                        if (mMediaController != null && progressBar.getVisibility() == View.VISIBLE) {
                            Bundle extras = mMediaController.getPlaybackState().getExtras();
                            if (extras != null) {
                                long duration = extras.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                                int totalDuration = (int) duration;
                                progressBar.setMax(totalDuration);
                                Utils.setTextViewTime(tvDuration, totalDuration);
                            }
                        }
                        break;
                    case PlaybackStateCompat.STATE_BUFFERING:
                    case PlaybackStateCompat.STATE_CONNECTING:
                        // While buffering or connecting, the spinner takes the play/pause button's
                        // place; INVISIBLE keeps its layout space.
                        btnPlayPause.setVisibility(View.INVISIBLE);
                        loading.setVisibility(View.VISIBLE);
                        break;
                    case PlaybackStateCompat.STATE_NONE:
                    case PlaybackStateCompat.STATE_STOPPED:
                    case PlaybackStateCompat.STATE_PAUSED:
                        btnPlayPause.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                        break;
                    case PlaybackStateCompat.STATE_ERROR:
                        btnPlayPause.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                        // An error shows the offline snackbar only when MFApp reports no network;
                        // other errors only show the error icon set above.
                        if(!MFApp.isIsOnline()) {
                            snackbar = UIUtils.showSnackbarWithDismissAction(rootView, getString(R.string.errOffline));
                        }
                        break;
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat mediaMetadata) {
            Log.d("TEST", "MediaBrowserListener::onMetadataChanged()");
            if (mediaMetadata == null) {
                return;
            }
            CharSequence title = mediaMetadata.getDescription().getTitle();
            if (!TextUtils.isEmpty(title)) {
                tvPodcastName.setText(title);
            }
            String episodeName = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
            if (!TextUtils.isEmpty(episodeName)) {
                tvEpisodeName.setVisibility(View.VISIBLE);
                tvEpisodeName.setSelected(true);
                tvEpisodeName.setText(episodeName);
            } else {
                tvEpisodeName.setVisibility(View.GONE);
            }
            String sectionName = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
            if (!TextUtils.isEmpty(sectionName)) {
                tvSectionName.setVisibility(View.VISIBLE);
                tvSectionName.setText(sectionName);
            } else {
                tvSectionName.setVisibility(View.GONE);
            }
            String isLive = mediaMetadata.getString("IS_LIVE");
            // Controls are enabled only when IS_LIVE is present and not "true". A missing IS_LIVE
            // therefore shows the item as live, the same as "true".
            enablePlayerControls(!TextUtils.isEmpty(isLive) && (!isLive.equals("true")));
            String sectionImageUrl = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
            if (TextUtils.isEmpty(sectionImageUrl)) {
                // Fall back to the current section's icon
                SectionHandler.NewsSection section = SectionHandler.getSection(AudioPlayerViewModel.getInstance().getCurrentMediaSectionId());
                sectionImageUrl = (section == null) ? "" : section.mIconUrl;
            }
            try {
                // The splash image is both the placeholder while loading and the image shown if
                // the load fails.
                Drawable imagePlaceHolder = ContextCompat.getDrawable(ivSectionImage.getContext(), R.drawable.splash_screen_image);
                Glide.with(ivSectionImage)
                        .load(sectionImageUrl)
                        .error(imagePlaceHolder)
                        .fitCenter()
                        .placeholder(imagePlaceHolder)
                        .into(ivSectionImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            super.onQueueChanged(queue);
        }
    }

    /**
     * Binds the helper to AudioService and wires the resulting controller into this fragment.
     */
    private class MediaBrowserConnection extends MediaBrowserHelper {
        private MediaBrowserConnection(Context context) {
            super(context, AudioService.class);
        }

        @Override
        protected void onConnected(@NonNull MediaControllerCompat mediaController) {
            // Stores the controller for queue checks and hands it to the seek bar with the two
            // time labels, so the seek bar can keep elapsed time and duration up to date.
            mMediaController = mediaController;
            progressBar.setMediaController(mediaController, tvElapsedTime, tvDuration);
        }

        @Override
        protected void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
            // Every loaded child is appended to the session queue in order; nothing is added if
            // the controller is not available yet.
            super.onChildrenLoaded(parentId, children);
            final MediaControllerCompat mediaController = getMediaController();
            if (mediaController != null) {
                for (final MediaBrowserCompat.MediaItem mediaItem : children) {
                    mediaController.addQueueItem(mediaItem.getDescription());
                }
            }
        }
    }

    /**
     * Reacts to any change under Settings.System by rereading the music stream volume into the
     * bar.
     */
    public class SettingsContentObserver extends ContentObserver {
        SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (volumeLevelBar != null) {
                AudioManager audioManager = (AudioManager) volumeLevelBar.getContext().getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    volumeLevelBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
            }
        }
    }
}
