/*
 * Shows play and pause buttons, a volume bar and an optional auto-play setting for one news
 * section passed in through newInstance. Taps on play and pause go to LiveAudioService. A receiver
 * listens for the package-scoped PLAYER_STATE action and passes its integer state to
 * updateButtonState, which shows play, pause or the loading spinner. The volume bar writes the
 * music stream volume directly, and a settings observer keeps the bar in step with volume changes
 * made elsewhere. The receiver and the observer are both registered in onViewCreated and released
 * in onDestroyView.
 */
package com.calvabex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.calvabex.ads.AdUtils;
import com.calvabex.audioplayer.LiveAudioService;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

public class LiveAudioPlayerFragment extends Fragment {

	private ImageView btnPlay;
	private ImageView btnPause;
	private SeekBar volumeLevelBar;
	private SettingsContentObserver mSettingsContentObserver;
	private ProgressBar loading;
	/**
	 * Created once with the fragment and reused each time the view is recreated.
	 */
	private PlayerStateBroadcastReceiver playerStateBroadcastReceiver = new PlayerStateBroadcastReceiver();
	private SectionHandler.NewsSection liveAudioNewsSection;
	private View rootView;
	private final static String ARG_LIVE_AUDIO_SECTION = "liveAudioSection";

	/**
	 * The section travels in the arguments bundle as a Serializable. onCreate reads it back under
	 * the same key, so it survives when the framework recreates the fragment.
	 */
	public static LiveAudioPlayerFragment newInstance(SectionHandler.NewsSection newsSection ) {

		LiveAudioPlayerFragment fragment = new LiveAudioPlayerFragment();

		Bundle args = new Bundle();
		args.putSerializable(ARG_LIVE_AUDIO_SECTION,newsSection);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Maps a player state onto the controls. States 1, 4, 5 and 6 show only play, 2 shows only the
	 * spinner, and 3 shows only pause. Any other value leaves the views as they are. Before the
	 * view exists the buttons are null, so the method returns early.
	 */
	void updateButtonState(int state) {
		if (btnPlay == null || btnPlay.getContext() == null) {
			return;
		}
		switch (state) {
			case 1:
			case 4:
			case 5:
				btnPlay.setVisibility(View.VISIBLE);
				btnPause.setVisibility(View.GONE);
				loading.setVisibility(View.GONE);
				break;
			case 2:
				btnPlay.setVisibility(View.GONE);
				btnPause.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);
				break;
			case 3:
				loading.setVisibility(View.GONE);
				btnPlay.setVisibility(View.GONE);
				btnPause.setVisibility(View.VISIBLE);
				break;
			case 6:
				loading.setVisibility(View.GONE);
				btnPlay.setVisibility(View.VISIBLE);
				btnPause.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments the section stays null, and null is what reaches playAudio and the ad
		// loader.
		if (getArguments() != null) {
			liveAudioNewsSection = (SectionHandler.NewsSection) getArguments().getSerializable(ARG_LIVE_AUDIO_SECTION);
		}

	}

	@Override
	public View onCreateView(	LayoutInflater inflater,
								ViewGroup container,
								Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.radio_player, container, false);
		btnPlay = (ImageView) rootView.findViewById(R.id.play);
		btnPause = (ImageView) rootView.findViewById(R.id.pause);
		volumeLevelBar = (SeekBar) rootView.findViewById(R.id.volumeLevelBar);
		loading = (ProgressBar) rootView.findViewById(R.id.loading);

		UIUtils.setAppColor(btnPlay);
		UIUtils.setAppColor(btnPause);
		UIUtils.setAppColor(rootView.findViewById(R.id.volumeUp));
		UIUtils.setAppColor(rootView.findViewById(R.id.volumeDown));
		UIUtils.setAppColor(volumeLevelBar);
		UIUtils.setAppColor(loading);

		btnPlay.setOnClickListener(view -> LiveAudioService.playAudio(getActivity(), liveAudioNewsSection));

		btnPause.setOnClickListener(view -> LiveAudioService.pauseAudio(getActivity()));

		//Set max and current progress of the volume SeekBar
		AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		// If the AudioManager is unavailable, the bar keeps its layout defaults and has no
		// listener.
		if (am != null) {
			volumeLevelBar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			volumeLevelBar.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
			volumeLevelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Progress is already in stream units because the bar's max is the stream's
					// maximum; for example, max 15 and progress 7 sets volume 7. This callback
					// also runs for the observer's setProgress, which only writes the same value
					// back. Flags 0 shows no system volume UI.
					am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
		}

		// The auto-play row appears only when the resource flag enables it. When the stored
		// preference is on, playback starts each time this view is created.
		if (getResources().getBoolean(R.bool.enableAutoPlayRadioOnAppStart)) {
			rootView.findViewById(R.id.autoPlaySettings).setVisibility(View.VISIBLE);
			UserPrefs prefs = new UserPrefs(getActivity());
			boolean autoPlayAudioEnabled = prefs.isLiveAudioAutoPlayEnabled();
			CheckBox chkAutoPlay = (CheckBox) rootView.findViewById(R.id.chkAutoPlayAudio);
			chkAutoPlay.setChecked(autoPlayAudioEnabled);
			chkAutoPlay.setOnCheckedChangeListener((buttonView, isChecked) -> {
				UserPrefs prefs1 = new UserPrefs(getActivity());
				prefs1.setLiveAudioAutoPlayEnabled(isChecked);
			});
			if(autoPlayAudioEnabled){
				LiveAudioService.playAudio(getActivity(),liveAudioNewsSection);
			}
		} else {
			rootView.findViewById(R.id.autoPlaySettings).setVisibility(View.GONE);
		}

		// Each ad view delivered for this section replaces whatever the container already holds,
		// and any exception while swapping views is only logged.
		AdUtils.initBannerAdWaterFall(getActivity(), liveAudioNewsSection, adView -> {
			try {
				((FrameLayout)rootView.findViewById(R.id.radioAdContainer)).removeAllViews();
				((FrameLayout)rootView.findViewById(R.id.radioAdContainer)).addView(adView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		},false);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		try {
			// Registered on the application context while the view exists and unregistered in
			// onDestroyView; it keeps syncing the bar to volume changes made elsewhere.
			if (mSettingsContentObserver == null) {
				mSettingsContentObserver = new SettingsContentObserver(new Handler());
				MFApp.getContext().getContentResolver()
						.registerContentObserver(
								Settings.System.CONTENT_URI, true,
								mSettingsContentObserver);
			}

			IntentFilter filter = new IntentFilter();
			filter.addAction(getContext().getPackageName() + ".PLAYER_STATE");

			getActivity().registerReceiver(playerStateBroadcastReceiver, filter);
			// This runs after registerReceiver, so any state broadcast it causes reaches the new
			// receiver.
			LiveAudioService.updateButtonState(getActivity(), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		if (mSettingsContentObserver != null) {
			MFApp.getContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
			mSettingsContentObserver = null;
		}
		try {
			// unregisterReceiver throws IllegalArgumentException if registration in onViewCreated
			// failed, hence the catch.
			getActivity().unregisterReceiver(playerStateBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroyView();
	}

	private class PlayerStateBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent i) {
			// A missing extra defaults to 1, which shows the play button.
			int state = i.getIntExtra("playerState", 1);
			updateButtonState(state);
		}
	}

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
			// The observer is registered for all descendants of Settings.System, so it fires for
			// unrelated settings too. It therefore just re-reads the music volume each time.
			if (volumeLevelBar != null) {
				AudioManager audioManager = (AudioManager) volumeLevelBar.getContext().getSystemService(Context.AUDIO_SERVICE);
				if (audioManager != null) {
					volumeLevelBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				}
			}
		}
	}
}
