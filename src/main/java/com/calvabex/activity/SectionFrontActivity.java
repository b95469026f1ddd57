/*
 * Runs the main section-front screen. At launch it picks what to show (a section, the home page,
 * the my-home page or the video chat page) from the launch extras and the saved last section.
 * After that it swaps fragments into the list and home-page containers whenever SectionHandler
 * reports a section change, and it routes clicks, back presses, scrolls and permission results.
 * One second after onCreate a start-up chain runs the consent, push, CCPA and domain-verification
 * prompts; a step that reports a shown dialog stops the chain, and the consent and push dialogs'
 * callbacks run the remaining steps themselves. Section content is loaded on worker threads into
 * the shared SectionContentModel, which the click, share, back and configuration handlers all
 * read. Audio reaches AudioService through one MediaBrowserHelper, whose controller queue is
 * filled from the AudioLibrary singleton and whose playback waits on subscription checks.
 */
package com.calvabex.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calvabex.ads.ForegroundAd;
import com.calvabex.ads.nativo.NativoAdManager;
import com.calvabex.alertbar.AlertBar;
import com.calvabex.alerttable.AlertTable;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.Blueconic;
import com.calvabex.analytics.BlueconicManager;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.Parsely;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.audio.AudioAutoStartHelper;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.AudioService;
import com.calvabex.audio.MediaBrowserHelper;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.castutils.ChromeCastUtils;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ProductsTable;
import com.calvabex.database.SectionTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.fragments.AboutDialogFragment;
import com.calvabex.fragments.AboutFragment;
import com.calvabex.fragments.AlarmBottomDialog;
import com.calvabex.fragments.AudioDownloadsFragment;
import com.calvabex.fragments.AudioSectionFrontFragment;
import com.calvabex.fragments.CCPAMessageDialogFragment;
import com.calvabex.fragments.DomainVerificationPromptBottomSheetDialogFragment;
import com.calvabex.fragments.HomePageFragment;
import com.calvabex.fragments.LocationPermissionDialogFragment;
import com.calvabex.fragments.LoginDialogFragment;
import com.calvabex.fragments.MiniAudioPlayerFragment;
import com.calvabex.fragments.MyHomeFragment;
import com.calvabex.fragments.PayMeterDialogFragment;
import com.calvabex.fragments.PrivacySettingsFragment;
import com.calvabex.fragments.PushNotificationConsentDialogFragment;
import com.calvabex.fragments.SectionFrontFragment;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.fragments.SettingsPageFragment;
import com.calvabex.fragments.TimelineSettingsFragment;
import com.calvabex.fragments.UserConsentBottomSheetDialogFragment;
import com.calvabex.fragments.VideoChatFragment;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.loginmanager.SubscriptionManager;
import com.calvabex.mflib_common.R;
import com.calvabex.model.PaymeterModel;
import com.calvabex.model.SectionContentModel;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.Auth0LoginListener;
import com.calvabex.presenter.BrowserLoginListener;
import com.calvabex.presenter.DefaultAuth0LoginListener;
import com.calvabex.presenter.OnContentDisplayedListener;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.timeline.TimeLineHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.AppUpdateHelper;
import com.calvabex.utils.InAppReviewManager;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionType;
import com.calvabex.utils.SharingHelper;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for the header views wired in setupUI, the list and page
 * scroll listener that hides and shows the header, and the SectionHandler section-change listener
 * registered in initActivity. Its onSectionChanged is the one place that decides which fragment
 * fills the screen for each section type.
 */
public class SectionFrontActivity extends MFFragmentActivity implements
		View.OnClickListener, SectionHandler.OnSectionChangeListener,
		SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, View.OnScrollChangeListener,
		SettingsPageFragment.OnSettingsMenuClosedListener,
		TimelineSettingsFragment.OnTimelineSettingsChangedListener,
		VideoChatFragment.VideoChatEventListener, InstallStateUpdatedListener,
		AudioDownloadsFragment.DownloadFragmentClosedListener, OnContentDisplayedListener,
		MyHomeFragment.OnPageScrollListener {

	/**
	 * Created lazily by loadAudioSectionFrontFragment and kept for reuse. The download receiver
	 * and onDownloadFragmentClosed refresh it when the current list's first item has type 3.
	 */
	private AudioSectionFrontFragment audioSectionFrontFragment;
	/**
	 * Non-null once loadVideoChatSection has created it, and cleared again in finish(). Back
	 * handling and goBackToHomePage treat a non-null value as "a video chat page exists to return
	 * to".
	 */
	private VideoChatFragment videoChatFragment;

	/**
	 * Static, so it is shared by every instance of this activity. When it is true at onResume, a
	 * DOWNLOAD_COMPLETE broadcast carrying "Download Complete" is sent and the flag is reset. The
	 * receiver also resets it when it reloads an audio list.
	 */
	public static boolean refreshAudioDownloadStatus = false;
	/**
	 * This action is filtered for in onResume and checked in audioDownloadBroadcastReceiver;
	 * onResume also uses it for its own rebroadcast.
	 */
	public static final String NOTIFY_DOWNLOAD_COMPLETE = "DOWNLOAD_COMPLETE";

	/**
	 * Set by setupUI. While it is null, onResume takes the full initialisation path instead of the
	 * warm-start refresh.
	 */
	private FragmentContainerView sfListFragmentContainer;
	/**
	 * Replaced by onSectionChanged when it is missing or when the change is not an update of the
	 * current section. onScroll does nothing while it is null.
	 */
	private SectionFrontFragment sectionFrontFragment;
	/**
	 * Added once by showMyHomeFragment and never removed here. While it is set, Back, a tap on the
	 * logo and an emptied back stack all return to it.
	 */
	private MyHomeFragment myHomeSectionFragment;
	/**
	 * Created once by showHomePage. While it is set, the last back-stack entry is treated as lying
	 * over the home page, so popping down to it returns to the home page.
	 */
	private HomePageFragment homePageFragment;
	/**
	 * The request code passed with the POST_NOTIFICATIONS request and matched again in
	 * onRequestPermissionsResult.
	 */
	private final int REQUEST_CODE_NOTIFICATION = 100;

	/**
	 * The header bar, looked up in setupUI. Many methods dereference it without a check, so they
	 * must run after setupUI.
	 */
	private View header = null;
	/**
	 * The first visible list position from the previous onScroll call. Comparing it with the new
	 * one gives the scroll direction.
	 */
	private int prevFirstVisibleItem = 0;
	/**
	 * Counts calls to showHomePageToolTip that passed its section check. The tip shows on the
	 * first two calls only; the third call makes the count 3, which is above 2, so it returns.
	 */
	private int toolTipCount = 0;
	/**
	 * Set when a push notification started audio in initActivity. autoStartLiveRadioPlayer then
	 * returns at once, so the auto-start cannot replace the pushed audio.
	 */
	private boolean launchedFromAudioPushNotification = false;
	/**
	 * Written on the main thread in initActivity and read, then reset, on the autostart worker
	 * thread. The alarm therefore starts the radio at most once per launch.
	 */
	private boolean launchedFromRadioAlarm = false;

	/**
	 * A LIFO stack: Back consults only the most recently added listener.
	 * removeOnBackPressedListener pops the top one whoever registered it, so adds and removes must
	 * pair up in order.
	 */
	private final Stack<OnBackPressedListener> onBackPressedListeners
			= new Stack<>();
	/**
	 * Created in onCreate before the delayed start-up chain calls checkForUpdate on it. onResume
	 * creates it again if it is null.
	 */
	private AppUpdateHelper mAppUpdater = null;
	/**
	 * Created by the first prepareMediaBrowser call; stopped and cleared in onDestroy.
	 */
	private MediaBrowserHelper mMediaBrowserHelper = null;
	/**
	 * Set in the browser's onConnected callback. It stays null until the service connection is
	 * made, so queue and playback code checks it or goes through prepareMediaBrowser first.
	 */
	private MediaControllerCompat mMediaController = null;
	/**
	 * A new receiver instance is made and registered on each onResume when the enableAlarm
	 * resource is true, and unregistered in onPause.
	 */
	private AlarmBroadcastReceiver alarmBroadcastReceiver = null;
	/**
	 * Actions handled by AlarmBroadcastReceiver: PLAY starts the alarm's stream, STOP pauses
	 * playback.
	 */
	public static final String NOTIFY_ALARM_PLAY = "ALARM_FOREGROUND_PLAY";
	public static final String NOTIFY_ALARM_STOP = "ALARM_FOREGROUND_STOP";

	public SectionFrontActivity() {
	}

	/**
	 * A listener returning true consumes the Back press: the activity then neither pops its back
	 * stack nor exits. Listeners are consulted only when the back stack has entries, and only
	 * after the video chat, mini player, my-home and home-page checks.
	 */
	public interface OnBackPressedListener {
		boolean onBackPressed();
	}

	public void updateSectionTimestamp(Fragment fragment, long timestamp) {
	}

	/**
	 * Does nothing when the app has no about text. Phones stack an AboutFragment over the list
	 * container on the back stack, so Back removes it; other devices show AboutDialogFragment
	 * instead.
	 */
	public void showAboutFragment() {
		if (!Utils.isAboutTextAvailable(this)) {
			return;
		}
		// The selection is logged to both analytics back ends before anything is shown.
		FBAnalytics.EventBuilder eventBuilder = new FBAnalytics.EventBuilder("Settings");
		eventBuilder.add(FBAnalytics.Param.SETTINGS_ITEM, "About App");
		FBAnalytics.logEvent(eventBuilder.build());

		WhizGoogleAnalytics.logEvent("Settings", "Selection", "About App");
		
		if(MFApp.isPhone()) {
			FragmentTransaction ft2 = getSupportFragmentManager()
					.beginTransaction();
			String aboutFragTag = "ABOUT_PAGE_FRAGMENT";
			ft2.addToBackStack(aboutFragTag);
			ft2.add(R.id.sfListFragmentContainer, new AboutFragment(),
					aboutFragTag);
			ft2.commit();
		} else {
			new AboutDialogFragment().show(getSupportFragmentManager(), "ABOUT_DIALOG_FRAGMENT");
		}
	}

	/**
	 * Returns true only when a consent sheet was actually shown. That needs the consent not yet
	 * accepted and a consent JSON whose user_consent_html is non-empty. For example, a config of
	 * "{}" yields an empty html from optString, so false is returned and the start-up chain goes
	 * on. Malformed JSON is logged and also gives false.
	 */
	private boolean showUserConsentDialog() {

		if (!UserPrefs.isUserConsentAccepted()) {
			String jsonConsent = AppConfig.getUserConsentScreen();

			if (!TextUtils.isEmpty(jsonConsent)) {
				try {
					JSONObject jsonObject = new JSONObject(jsonConsent);
					String html = jsonObject
							.optString("user_consent_html");

					if (!TextUtils.isEmpty(html)) {
						UserConsentBottomSheetDialogFragment userConsentDialogFragment = new UserConsentBottomSheetDialogFragment();
						userConsentDialogFragment
								.setUserConsentDialogEventListener(isAccepted -> {
									// On acceptance, the rest of the start-up chain runs from
									// here, because onCreate's chain stopped when this sheet
									// opened. A current VIDEO_CHAT section also has its video
									// started. Declining calls finish(), which closes the screen.
									if (isAccepted) {
										if (!showPushConfirmationDialog() && !showCCPAMessageDialog()) {
											if (!showDomainVerificationDialog()) {
												mAppUpdater.checkForUpdate(SectionFrontActivity.this);
											}
											initGeofenceIfNeeded();
										}
										SectionContentModel sectionContent = SectionContentModel.getInstance();
										SectionHandler.NewsSection newsSection = sectionContent.getSection();

										if (newsSection != null) {
											if (newsSection.mSectionType == SectionType.VIDEO_CHAT) {
												if (videoChatFragment != null) {
													videoChatFragment.playVideo();
												}
											}
										}

									} else {
										finish();
									}
								});

						// Not cancelable, so the sheet goes away only through an accept or decline
						// choice.
						userConsentDialogFragment.setCancelable(false);

						// After onSaveInstanceState, DialogFragment.show() would throw, so the
						// sheet is added with commitAllowingStateLoss instead. Either way it
						// carries the same tag.
						if (getSupportFragmentManager().isStateSaved()) {
							FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
							transaction.add(userConsentDialogFragment, "UserConsentBottomSheetDialogFragment").commitAllowingStateLoss();
						} else {
							userConsentDialogFragment.show(getSupportFragmentManager(), "UserConsentBottomSheetDialogFragment");
						}

						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return false;
	}

	/**
	 * showAppStartAd only posts work to the main looper, so its body runs after onCreate has
	 * returned.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		showAppStartAd();
		super.onCreate(savedInstanceState);
		Log.d("", "SectionFrontActivity::onCreate()");

		setPortraitOnlyOnPhone();

		// Created here because the one-second chain below and the consent callback both call
		// checkForUpdate on it.
		mAppUpdater = new AppUpdateHelper();
		setContentView(R.layout.section_front);
		overridePendingTransition(R.anim.slide_right_to_middle, R.anim.fade_out);
		// Order: consent, push, CCPA, then domain verification with the update check, then
		// geofence. For example, if consent was accepted earlier, push is already configured and
		// the device is offline, the CCPA step returns false, domain verification returns false,
		// checkForUpdate runs, and geofencing starts.
		new Handler().postDelayed(() -> {

			if (!showUserConsentDialog()) {
				if (!showPushConfirmationDialog()) {
					if (!showCCPAMessageDialog()) {
						if (!showDomainVerificationDialog()) {
							mAppUpdater.checkForUpdate(SectionFrontActivity.this);
						}
						initGeofenceIfNeeded();
					}
				}
			}
		}, 1000);

		MFApp.onCreateDefaultActivity();

		startAnaltytics();

		// The cast button is set up here and again in onResume. When casting is not configured, it
		// is hidden.
		if (ChromeCastUtils.isChromeCastConfigured(this)) {
			findViewById(R.id.media_route_button).setVisibility(View.VISIBLE);
			ChromeCastUtils.setUpChromecastButton(this, true);
		} else {
			findViewById(R.id.media_route_button).setVisibility(View.GONE);
		}
		// A failure in this startup call is only logged, so onCreate still goes on to set up tabs,
		// ads, login validation and the ticker.
		try {
			((MFApp)getApplication()).baronSdkBeginStartup(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		initChromeTabs();

		NativoAdManager.init(this);
		
		// The Auth0 check runs only when online and logged in; the ticker is inflated only when
		// the config has one.
		validateAuth0User();
		createTickerView();
	}

	/**
	 * Called from onSectionContentDisplayed while no mini player exists. It starts the radio on a
	 * worker thread for a radio-section launch, an alarm launch, or when AudioAutoStartHelper
	 * supplies metadata. It returns at once after a push has already started audio.
	 */
	private void autoStartLiveRadioPlayer() {
		if (launchedFromAudioPushNotification) {
			return;
		}

		// A worker thread; createAudioPlayerUI and prepareMediaBrowser post their view work back
		// to the UI thread.
		new Thread("autoStartLiveRadioPlayer") {
			@Override
			public void run() {
				boolean isRadioSectionClicked = getIntent()
						.getBooleanExtra("AudioPlayer", false);

				// the launch's extras are cleared by now: initActivity() kept the alarm's flag
				boolean isRadioAlarmClicked = launchedFromRadioAlarm;
				launchedFromRadioAlarm = false;

				MediaMetadataCompat meta = AudioAutoStartHelper.getAudioMetaData();
				// With no alarm, no radio-section extra and no auto-start metadata, nothing is
				// started.
				if(!isRadioAlarmClicked && !isRadioSectionClicked && meta == null) {
					return;
				}
				// A radio-section launch shows the player and connects with no media URL, so
				// onChildrenLoaded only fills the queue and starts nothing.
				if(isRadioSectionClicked) {
					createAudioPlayerUI();
					prepareMediaBrowser(null);
				} else {
					// Otherwise the library is replaced by the single auto-start item and the
					// browser is prepared with its URI. A non-zero section id from the alarm
					// forces playback; 0 leaves it to the auto-play setting.
					createAudioPlayerUI();
					AudioLibrary.getInstance().clear();
					AudioLibrary.getInstance().addAudioItem(meta);

					String mediaUrl = meta.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);

					// the alarm plays its station whether or not auto-play at app start is on
					prepareMediaBrowser(mediaUrl, isRadioAlarmClicked ? (int) meta.getLong(AudioLibrary.KEY_SECTION_ID) : 0);

					// The section is read back from the item's SECTION_ID only to name it in the
					// analytics event below.
					long sectionId = meta.getLong("SECTION_ID");

					String contentTitle = meta
							.getString(MediaMetadataCompat.METADATA_KEY_TITLE);

					SectionHandler.NewsSection section = SectionHandler
							.getSection(sectionId);
					String sectionName = null;

					// For type 14 the logged section name is the handle id of the first favorite
					// station, not the section label.
					if (section.mSectionType == 14) {
						sectionName = StationsModel.getInstance()
								.getFavoriteStationsList().get(0)
								.getHandleId();
					} else {
						sectionName = section.mLabel;
					}

					// The analytics event is logged with method "Autoplay", which separates these
					// starts from the push and section-front plays logged elsewhere.
					FBAnalytics.EventBuilder eventBuilder = new FBAnalytics.EventBuilder();
					eventBuilder.setEventName("AudioPlayed");
					eventBuilder
							.add(FBAnalytics.Param.CONTENT_URL, mediaUrl)
							.add(FBAnalytics.Param.SECTION_NAME, sectionName)
							.add(FBAnalytics.Param.VIDEO_TITLE, contentTitle)
							.add("method", "Autoplay");

					FBAnalytics.logEvent(eventBuilder.build());
				}
			}
		}.start();
	}

	/**
	 * Passes section id 0, so playback starts only when nothing is playing or paused and auto-play
	 * is enabled.
	 */
	private void prepareMediaBrowser(String mediaUrl) {
		prepareMediaBrowser(mediaUrl, 0);
	}

	/**
	 * Connects to AudioService through a MediaBrowserHelper built on the first call, then calls
	 * onStart on every call. When the browser's children load, every AudioLibrary item is appended
	 * to the controller queue. If a media URL was given, playback starts after a subscription
	 * check, and only if the checker reports true.
	 */
	private void prepareMediaBrowser(String mediaUrl, int sectionId) {

		try {
			// Only one helper is ever built per activity; onDestroy stops it and sets the field
			// back to null.
			if(mMediaBrowserHelper == null) {
				mMediaBrowserHelper = new MediaBrowserHelper(this, AudioService.class) {
					@Override
					protected void onConnected(MediaControllerCompat mediaController) {
						Log.d("MFApp", "onConnected(MFApp) " + SectionFrontActivity.this);
						// Stored so the queue and playback methods elsewhere in the activity can
						// reach the controller.
						SectionFrontActivity.this.mMediaController = mediaController;
					}

					@Override
					protected void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
						// The superclass handling runs first, before the queue is filled here.
						super.onChildrenLoaded(parentId, children);

						// Without a controller nothing is queued or played.
						MediaControllerCompat mediaController = getMediaController();
						if(mediaController == null) {
							return;
						}
						// Items are appended; the queue is not cleared here first.
						for(MediaBrowserCompat.MediaItem m : AudioLibrary.getInstance().getMediaItems()) {
							mediaController.addQueueItem(m.getDescription());
						}

						if (mediaUrl != null) {

							// Playback starts when there is no playback state, when a section id
							// was passed, or when the player is neither playing nor paused. For
							// example, a playing stream with section id 0 is left alone, so an
							// auto-start does not cut into it.
							if(mediaController.getPlaybackState() == null
									|| sectionId > 0
									|| (mediaController.getPlaybackState().getState() != PlaybackStateCompat.STATE_PLAYING
									&& mediaController.getPlaybackState().getState() != PlaybackStateCompat.STATE_PAUSED)) {
								// The view model gets the item's metadata and its validated flag
								// is cleared before the asynchronous check reports back.
								AudioPlayerViewModel.getInstance().setMediaMetadata(AudioLibrary.getInstance().getMetadata(mediaUrl));
								AudioPlayerViewModel.getInstance().setSubscriptionValidated(false);
								// validate subscription before playing
								if (sectionId > 0) {
									// With a section id, the check target follows the section
									// type: type 14 uses the stations section, LIVEAUDIO uses the
									// section itself, and LIST uses the stored story for the URL,
									// or the section when no story matches. Any other type starts
									// nothing.
									SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);
									if (section.mSectionType == 14) {
										if (StationsModel.getInstance() != null) {
											SubscriptionManager.getInstance().validateSubscription(SectionFrontActivity.this, StationsModel.getInstance().getSection())
													.addObserver((o, ret) -> {
														if ((boolean) ret) {
															mediaController.getTransportControls().playFromMediaId(mediaUrl, null);
														}
													});
										}
									} else if (section.mSectionType == SectionType.LIVEAUDIO) {
										SubscriptionManager.getInstance().validateSubscription(SectionFrontActivity.this, section)
												.addObserver((o, ret) -> {
													if ((boolean) ret) {
														mediaController.getTransportControls().playFromMediaId(mediaUrl, null);
													}
												});
									} else if (section.mSectionType == SectionType.LIST) {
										ContentTable.ContentItem content =
												ContentTable.getInstance().findStoryContentByUrl(mediaUrl, sectionId);
										if (content != null) {
											SubscriptionManager.getInstance().validateSubscription(SectionFrontActivity.this, content)
													.addObserver((o, ret) -> {
														if ((boolean) ret) {
															mediaController.getTransportControls().playFromMediaId(mediaUrl, null);
														}
													});
										} else {
											SubscriptionManager.getInstance().validateSubscription(SectionFrontActivity.this, section)
													.addObserver((o, ret) -> {
														if ((boolean) ret) {
															mediaController.getTransportControls().playFromMediaId(mediaUrl, null);
														}
													});
										}
									}
								} else if (sectionId > 0
										|| AudioAutoStartHelper.isAutoPlayEnabled(SectionFrontActivity.this)) {
									// Only reached with section id 0, so this plays only when
									// auto-play is enabled. The check uses the stations section
									// when a stations model exists, otherwise the section of the
									// media now held by the view model.
									if (StationsModel.getInstance() != null) {
										SubscriptionManager.getInstance().validateSubscription(SectionFrontActivity.this, StationsModel.getInstance().getSection())
												.addObserver((o, ret) -> {
													if ((boolean) ret) {
														mediaController.getTransportControls().playFromMediaId(mediaUrl, null);
													}
												});
									} else {
										SectionHandler.NewsSection section = SectionHandler.getSection(
												AudioPlayerViewModel.getInstance().getCurrentMediaSectionId());
										SubscriptionManager.getInstance().validateSubscription(SectionFrontActivity.this, section)
												.addObserver((o, ret) -> {
													if ((boolean) ret) {
														mediaController.getTransportControls().playFromMediaId(mediaUrl, null);
													}
												});
									}
								}
							}
						}
					}
				};
			}

			// onStart runs on the UI thread because callers include worker threads such as the
			// autostart thread. Any failure in building or starting the helper is only logged.
			runOnUiThread(() -> mMediaBrowserHelper.onStart());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when the mini player view does not exist yet. The inflation is only posted to
	 * the UI thread, so the view may still be missing when the call returns; this is why
	 * sendPlaybackRequest retries. Returns false once the player view exists.
	 */
	public boolean createAudioPlayerUI() {
		if (findViewById(R.id.miniAudioPlayer) == null) {

			runOnUiThread(() -> {

				// If two posted calls run back to back, the second finds the stub already replaced
				// and does nothing.
				if (findViewById(R.id.miniAudioPlayerViewStub) != null) {
					ViewStub stub = findViewById(R.id.miniAudioPlayerViewStub);
					stub.inflate();

					// The list container's bottom margin is raised by the player height, so the
					// list ends above the player.
					View frame = findViewById(R.id.sfListFragmentContainer);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame.getLayoutParams();
					params.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.miniAudioPlayerHeight);
					frame.setLayoutParams(params);

					// When a ticker is present it also moves above the player, and the list margin
					// grows by the ticker's scaled height. For example, a ticker height of 40 adds
					// Utils.scalePixels(this, 40) to the player height.
					if (findViewById(R.id.tickerLayout) != null) {
						View tickerView = findViewById(R.id.tickerLayout);
						RelativeLayout.LayoutParams tickerParams = (RelativeLayout.LayoutParams) tickerView.getLayoutParams();
						tickerParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.miniAudioPlayerHeight);
						tickerView.setLayoutParams(tickerParams);

						String tickerJson = AppConfig.getTicker();
						if (tickerJson != null && tickerJson.length() > 0) {
							try {
								JSONObject jsonObject = new JSONObject(tickerJson);
								int height = jsonObject.optInt("height");
								params.bottomMargin += Utils.scalePixels(this, height);
								frame.setLayoutParams(params);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});

			return true;
		}

		return false;
	}

	/**
	 * Needs a ticker config and no ticker view yet. The stub is inflated, then the WebView is
	 * sized to the scaled "height" and loads "url" with JavaScript on. A JSON error leaves the
	 * inflated view at its layout height without a page.
	 */
	private void createTickerView() {
		String tickerJson = AppConfig.getTicker();
		if (tickerJson != null && findViewById(R.id.tickerLayout) == null) {
			if (findViewById(R.id.tickerViewStub) != null) {
				ViewStub stub = findViewById(R.id.tickerViewStub);
				stub.inflate();
				// the ticker page of the config, at its height
				try {
					JSONObject ticker = new JSONObject(tickerJson);
					WebView tickerView = findViewById(R.id.tickerLayout);
					tickerView.getLayoutParams().height = Utils.scalePixels(this, ticker.optInt("height"));
					tickerView.getSettings().setJavaScriptEnabled(true);
					tickerView.loadUrl(ticker.optString("url"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs on its own thread. Subscriber status is 1 when any of the three login flags is set,
	 * otherwise 0.
	 */
	private void startAnaltytics() {
		new Thread("startAnaltytics") {
			@Override
			public void run() {
				Parsely.startTracking(getApplicationContext());

				AnalyticsManager.initAnalytics(SectionFrontActivity.this);

				// For example, a user logged in only through Auth0 still reports status 1.
				int status = UserPrefs.isLoggedIn() || UserPrefs.getAuthorisation()
						|| UserPrefs.isAuth0LoggedIn()
						? 1 : 0;
				AnalyticsManager.setUserSubscriberStatus(status);
			}
		}.start();
	}

	@Override
	public void onResume() {
		// Read before super.onResume() so the value reflects the fragment state as it stood while
		// paused.
		isSettingsPageOpen = isSettingsFragmentOpen();
		super.onResume();

		SectionContentModel sectionContent = SectionContentModel.getInstance();
		SectionHandler.NewsSection newsSection = sectionContent.getSection();

		// A full start is taken when no section or home-type fragment exists, or when setupUI has
		// not yet run. Otherwise the warm path refreshes sections and reloads a stale current
		// section.
		if ((newsSection == null && myHomeSectionFragment == null
				&& homePageFragment == null && videoChatFragment == null)
			|| sfListFragmentContainer == null) {

			try {
				// On failure onResume returns here, before its receivers are registered; onPause
				// catches the resulting unregister errors.
				if(!SectionHandler.initSections(this, null)) {
					showToast("Something went wrong. Cannot load news. Please try again later");
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast("Something went wrong. Cannot load news. Please try again later");
				return;
			}

			// Alert bars are built before initActivity. The alert table is skipped whenever the
			// my-home model exists and shows alerts itself, and that same condition guards every
			// AlertTable call in this class.
			AlertBar.createAlerBars(this, R.id.breakingNewsLayout, R.id.liveTVLayout);

			if (MyHomeSectionModel.getInstance() == null
					|| !MyHomeSectionModel.getInstance().isShowAlerts()) {
				AlertTable.getInstance(this, R.id.alertTableListLayout);
			}
			initActivity();
		} else {

			// On a warm start the section list is fetched again in the background; the current
			// screen stays as it is.
			new Thread("RefreshAppConfig-WarmStart") {
				@Override
				public void run() {
					NetworkHelper.getSections(SectionFrontActivity.this, false);
				}
			}.start();

			// A visible settings page blocks the reload, so the section is not rebuilt underneath
			// it.
			boolean updateSection = false;
			Fragment f = getSupportFragmentManager()
					.findFragmentByTag("SETTINGS_PAGE_FRAGMENT");
			if (f == null || !f.isVisible()) {
				updateSection = true;
			}

			if (newsSection != null && updateSection) {
				try {
					boolean isTimelineUpdateNeeded = false;
					// TIMELINE tracks one timeline timestamp in prefs. Other sections use their own
					// timestamp in SectionTable.
					if(newsSection.mSectionType == SectionType.TIMELINE) {
						isTimelineUpdateNeeded = Utils.isUpdateNeeded(UserPrefs.getTimelineLastUpdated());
					} else {
						isTimelineUpdateNeeded =
								Utils.isUpdateNeeded(SectionTable.getInstance().getLastUpdated(newsSection.mSectionId));
					}

					// A reload is asked for only when Utils.isUpdateNeeded judges the stored time
					// stale.
					if (isTimelineUpdateNeeded) {
						SectionHandler.reloadCurrentSection(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Runs on both the full and warm paths.
		Weather.setWeather(this, R.id.weatherLayout, false);
		AlertBar.update();

		if (MyHomeSectionModel.getInstance() == null
				|| !MyHomeSectionModel.getInstance().isShowAlerts()) {
			AlertTable.update();
		}

		if(ChromeCastUtils.isChromeCastConfigured(this)) {
			ChromeCastUtils.setUpChromecastButton(this, true);
		} else {
			findViewById(R.id.media_route_button).setVisibility(View.GONE);
		}

		MFApp.onResumeDefaultActivity();

		// Registered on every resume and paired with the unregister in onPause.
		IntentFilter downloadFilter = new IntentFilter();
		downloadFilter.addAction(NOTIFY_DOWNLOAD_COMPLETE);
		registerReceiver(audioDownloadBroadcastReceiver, downloadFilter);

		// The same enableAlarm check guards the unregister in onPause. The extra
		// "show_bottom_sheet" action lets an alarm in the foreground open its sheet.
		if (getResources().getBoolean(R.bool.enableAlarm)) {
			alarmBroadcastReceiver = new AlarmBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(NOTIFY_ALARM_PLAY);
			filter.addAction(NOTIFY_ALARM_STOP);
			filter.addAction("show_bottom_sheet");
			registerReceiver(alarmBroadcastReceiver, filter);
		}

		// A download that finished while this screen was away is announced now through the regular
		// receiver, which shows its toast.
		if (refreshAudioDownloadStatus) {
			Intent downloadIntent = new Intent();
			downloadIntent.putExtra("toastMsg", "Download Complete");
			downloadIntent.setAction(NOTIFY_DOWNLOAD_COMPLETE);
			MFApp.getContext().sendBroadcast(downloadIntent);
			refreshAudioDownloadStatus = false;
		}

		// Covers a resume where the field is null, such as the full path after an early return.
		if (mAppUpdater == null) {
			mAppUpdater = new AppUpdateHelper();
		}

		// Checks on each resume whether an app update is pending.
		mAppUpdater.checkIfAppUpdateIsPending(this,
				findViewById(R.id.section_front_container));
	}
	/**
	 * On DOWNLOAD_COMPLETE, an audio list (first item of type 3) is reloaded. The extra "toastMsg"
	 * is then shown, or download_cancel_text when that extra is empty or missing; a broadcast with
	 * no extras at all shows no toast. The rebroadcast from onResume therefore shows "Download
	 * Complete".
	 */
	private final BroadcastReceiver audioDownloadBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				ArrayList<ContentTable.ContentItem> list =
						SectionContentModel.getInstance().getContentList();
				// Any other action is ignored, and any exception is only logged.
				if (NOTIFY_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
					if (list != null && list.size() != 0) {
						if (list.get(0).getTypeId() == 3) {
							if (audioSectionFrontFragment != null) {
								audioSectionFrontFragment.loadSectionContent();
							}
							refreshAudioDownloadStatus = false;
						}
					}
					if (intent.getExtras() != null) {
						String toastMsg = intent.getExtras().getString("toastMsg");
						if (toastMsg != null && toastMsg.length() > 0) {
							Toast.makeText(SectionFrontActivity.this,
									toastMsg, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(SectionFrontActivity.this,
									R.string.download_cancel_text,
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Reverses onResume: the alert widgets are paused and both receivers unregistered, each inside
	 * its own try because a receiver may never have been registered.
	 */
	@Override
	public void onPause() {
		Log.d("", "SectionFrontActivity::onPause()");

		AlertBar.pause();
		if (MyHomeSectionModel.getInstance() == null
				|| !MyHomeSectionModel.getInstance().isShowAlerts()) {
			AlertTable.pause();
		}

		MFApp.onPauseDefaultActivity();

		try {
			if(audioDownloadBroadcastReceiver != null) {
				unregisterReceiver(audioDownloadBroadcastReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (getResources().getBoolean(R.bool.enableAlarm)) {
			if (alarmBroadcastReceiver != null) {
				try {
					unregisterReceiver(alarmBroadcastReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		super.onPause();
	}

	/**
	 * Tries the home page first, then my home, then video chat, and returns false when none of
	 * them applies.
	 */
	private boolean goBackToHomePage() {
		if (homePageFragment != null || SectionHandler.canShowHomePage()) {
			showHomePage();
		} else if (myHomeSectionFragment != null
				|| MyHomeSectionModel.getInstance() != null) {
			showMyHomeFragment();
		} else if (videoChatFragment != null) {
			loadVideoChatSection(null);
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Checks run in this order: a visible video chat page may consume the press; an expanded mini
	 * player collapses; a fullscreen my-home page defers to the superclass; a my-home or home page
	 * not yet created is shown; then the back stack is handled. Any exception stops audio and
	 * leaves through the superclass.
	 */
	@Override
	public void onBackPressed() {
		Log.d("", "SectionFrontActivity::onBackPressed()");

		try {
			// The section type is read from the shared model, not from the fragments.
			SectionContentModel sectionContent = SectionContentModel.getInstance();
			SectionHandler.NewsSection newsSection = sectionContent.getSection();

			if (newsSection != null) {

				if (newsSection.mSectionType == SectionType.VIDEO_CHAT) {
					if (videoChatFragment != null && videoChatFragment.isVisible()) {
						if(videoChatFragment.onBackPressed()) {
							return;
						}
					}
				}
			}

			// An expanded player takes the press before any page navigation.
			MiniAudioPlayerFragment audioPlayerFragment = (MiniAudioPlayerFragment) getSupportFragmentManager()
					.findFragmentById(R.id.common_audio_player_fragment_container);

			if (audioPlayerFragment != null && audioPlayerFragment.isExpanded()) {
				audioPlayerFragment.collapse();
				return;
			}

			// A my-home model without its fragment means my home has not been shown yet, so Back
			// shows it instead of leaving.
			if (myHomeSectionFragment != null) {
				if (myHomeSectionFragment.isVisible()
						&& myHomeSectionFragment.isFullscreen()) {
					super.onBackPressed();
					Log.d("MF", "SectionFrontActivity::onBackPressed() FULLSCREEN");
					return;
				}
			} else {
				if (MyHomeSectionModel.getInstance() != null) {
					showMyHomeFragment();
					return;
				}
			}
			// Likewise, a home page that can be shown but does not exist yet is shown first.
			if (homePageFragment == null && SectionHandler.canShowHomePage()) {
				showHomePage();
				return;
			}

			// Handling of fragments stacked over the list container.
			int count = getSupportFragmentManager()
					.getBackStackEntryCount();

			if(count > 0) {
				boolean processed = true;
				// Only the top listener is asked; a true answer leaves everything as it is.
				if (!onBackPressedListeners.isEmpty()) {
					OnBackPressedListener listener = onBackPressedListeners.peek();
					processed = !listener.onBackPressed();
				}

				if(processed) {
					// With a single entry and no home-type page beneath it, that entry is the
					// section list itself, so Back stops the audio service and closes the screen.
					if(count == 1 && homePageFragment == null
							&& myHomeSectionFragment == null && videoChatFragment == null) {
						stopService(new Intent(SectionFrontActivity.this, AudioService.class));
						finish();
					} else {
						// After the pop, one entry is discounted when a home-type page exists,
						// because the remaining entry is the list that covers it. For example,
						// with a home page and the stack [SectionFront, Settings], Back pops
						// Settings and leaves count 1, which becomes 0, so showHomePage runs and
						// clears the stack.
						getSupportFragmentManager().popBackStackImmediate();
						count = getSupportFragmentManager()
								.getBackStackEntryCount();
						if (count > 0 && (homePageFragment != null || myHomeSectionFragment != null
								|| videoChatFragment != null)) {
							count --;
						}

						// When nothing is left, the order is my home, then the home page, then
						// video chat.
						if (count == 0) {
							boolean goBack = false;

							if (myHomeSectionFragment != null) {
								showMyHomeFragment();
								goBack = true;
							} else if (homePageFragment != null) {
								showHomePage();
								goBack = true;
							} else if (videoChatFragment != null) {
								loadVideoChatSection(null);
								goBack = true;
							}

							// With no home-type page, the audio service is stopped before the
							// superclass handles Back.
							if (!goBack) {
								stopService(new Intent(SectionFrontActivity.this,
										AudioService.class));
								super.onBackPressed();
							}
						}
					}
				}
			} else {
				// With an empty stack, a MY_HOME section that is not on screen is shown, then a
				// type 18 home page that is not on screen.
				boolean goBack = false;
				if (SectionHandler.findSectionByType(SectionType.MY_HOME) != null) {
					if (myHomeSectionFragment == null || !myHomeSectionFragment.isVisible()) {
						Log.d("MF", "onBackPressed => calling showMyHomeFragment()");
						showMyHomeFragment();
						goBack = true;
					}
				}

				// Checked only when my home did not take the press.
				if (!goBack && SectionHandler.findSectionByType(18) != null) {
					if (homePageFragment == null || !homePageFragment.isVisible()) {
						Log.d("MF", "onBackPressed => calling showHomePage()");
						showHomePage();
						goBack = true;
					}
				}

				// Leaving clears the saved last section, so the next launch does not return to it,
				// and stops the audio service.
				if(!goBack) {
					UserPrefs.setLastOpenSectionId(0);
					stopService(new Intent(SectionFrontActivity.this, AudioService.class));
					super.onBackPressed();
				}
			}
		} catch (Exception e) {
			// Any failure still lets the user leave, with audio stopped.
			e.printStackTrace();
			stopService(new Intent(SectionFrontActivity.this, AudioService.class));
			super.onBackPressed();
		}
	}

	/**
	 * The media browser connection is stopped here so AudioService is not left bound to a
	 * destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		Log.d("", "SectionFrontActivity::onDestroy()");

		Parsely.stopTracking(this);

		MFApp.onDestroyDefaultActivity();

		// The field is cleared so a later prepareMediaBrowser would build a new helper.
		if (mMediaBrowserHelper != null) {
			mMediaBrowserHelper.onStop();
			mMediaBrowserHelper = null;
		}
		super.onDestroy();
	}

	/**
	 * Tears down the alert widgets and the shared content model, so a section front created next
	 * starts with no section and no list. restartApp calls this too.
	 */
	@Override
	public void finish() {
		Log.d("", "SectionFrontActivity::finish()");


		// The alert table is destroyed under the same my-home condition as elsewhere.
		AlertBar.destroy();
		if (MyHomeSectionModel.getInstance() == null
				|| !MyHomeSectionModel.getInstance().isShowAlerts()) {
			AlertTable.destroy();
		}

		// The fragment fields are cleared because onResume and the back handling use them to
		// decide what to show.
		homePageFragment = null;
		sectionFrontFragment = null;
		videoChatFragment = null;
		SectionContentModel.getInstance().destroy();

		super.finish();
	}

	/**
	 * Called only from onResume's full start. It sends the push token to Blueconic, reads and
	 * clears the saved last section, builds the UI, chooses the starting screen from the launch
	 * extras, and finally clears those extras.
	 */
	private void initActivity() {
		Log.d("", "SectionFrontActivity::initActivity()");
		try {
			// braze
			String pushId = UserPrefs.getPushToken();
			if (!TextUtils.isEmpty(pushId)) {
				if (BlueconicManager.getInstance() != null) {

					Blueconic.setProperty(this,
							"braze_android_token",
							pushId);

					// this is to add the Blueconic alias to Braze external id
					Intent it = new Intent(MFApp.getContext().getPackageName()
							+ ".ADD_ALIAS_BC_ID");
					it.setPackage(MFApp.getContext().getPackageName());
					MFApp.getContext().sendBroadcast(it);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// The saved id is read once and reset to 0 at once, so it applies to this launch only.
		int lastOpenSectionId = 0;
		try {
			lastOpenSectionId = UserPrefs.getLastOpenSectionId();
			if (lastOpenSectionId > 0) {
				UserPrefs.setLastOpenSectionId(0);

				// Sections are initialised again here; with the UseCustomTabs flag on, the webkit
				// and help URLs are queued for custom tabs.
				if (SectionHandler.initSections(this, null)) {
					if (RemoteConfig.getBoolean("UseCustomTabs")) {
						addFutureUrls(SectionHandler.getAllWebkitUrls());
						addFutureUrl(AppConfig.getFaqUrl());
						addFutureUrl(AppConfig.getLoginHelpUrl());
						addFutureUrl(AppConfig.getForgotPasswordUrl());
						addFutureUrl(AppConfig.getPrivacyPolicyUrl());
						addFutureUrl(AppConfig.getTermsConditionsUrl());
					}
				} else {
					showToast("Something went wrong. Cannot load news. Please try again later");
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// A section front re-created by a clear-top start was destroyed without finish(); its
			// section must not look like this one's, or the section would not load.
			SectionContentModel.getInstance().destroy();
			setupUI();
			SectionHandler.setOnSectionChangeListener(this);

			// Launch extras: PushType picks the audio handling, SectionId names the pushed
			// section, AudioPlayer and RadioAlarm flag the radio launches.
			Intent intent = getIntent();
			int pushType = intent.getIntExtra("PushType", 0);
			boolean isRadioSectionClicked = intent
					.getBooleanExtra("AudioPlayer", false);
			boolean isRadioAlarmClicked = intent
					.getBooleanExtra("RadioAlarm", false);
			int sectionId = intent.getIntExtra("SectionId", 0);
			SectionHandler.NewsSection ps = SectionHandler
					.getSection(sectionId);
			boolean isPushNotificationClicked = false;
			// A radio-section launch is handled like a push and goes through the push branch
			// below.
			if (isRadioSectionClicked) {
				// We consider this as a push notification also
				isPushNotificationClicked = true;
			} else {
				isPushNotificationClicked = intent
						.getBooleanExtra("PushNotification", false);
			}

			PushMessageHandler.logPushOpenedEvent(this, intent);

			// Branches run in priority order: alarm, then a push with a known section id, then
			// audio already in the view model, then the normal start. For example, a push with
			// SectionId 0 finds no section and falls through to the later branches.
			if(isRadioAlarmClicked) {
				// User clicked radio alarm
				launchedFromRadioAlarm = true;
				// The alarm sheet opens first; the radio itself is started later by
				// autoStartLiveRadioPlayer through launchedFromRadioAlarm.
				new AlarmBottomDialog().show(getSupportFragmentManager(),
						"bottomSheet");
				SectionContentModel.getInstance().destroy();
				// A saved last section wins over the default section, and only the default-section
				// path logs SectionViewed.
				if (lastOpenSectionId > 0) {
					SectionHandler.setCurrentSection(lastOpenSectionId);
				} else {
				    SectionHandler.NewsSection defaultSection =  SectionHandler.getDefaultSection(true);
				    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("SectionViewed").
                            add(FBAnalytics.Param.SECTION_NAME, defaultSection.mLabel)
                            .add("method", "Open")
                            .build());
					SectionHandler.loadDefaultSection(false);
				}
			} else if (isPushNotificationClicked && sectionId > 0 && ps != null) {
				// The model is emptied before the pushed section is handled.
				SectionContentModel.getInstance().destroy();
				// An ISAY push first shows the home page, the last section or the default section.
				// The ISAY section is then still passed to SectionSelectorFragment.loadSection
				// below.
				if (ps.mSectionType == SectionType.ISAY) {
					if (SectionHandler.canShowHomePage()) {
						showHomePage();
					} else if (lastOpenSectionId > 0) {
						SectionHandler.setCurrentSection(lastOpenSectionId);
					} else {
						SectionHandler.loadDefaultSection(false);
                        SectionHandler.NewsSection defaultSection =  SectionHandler.getDefaultSection(true);
                        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("SectionViewed").
                                add(FBAnalytics.Param.SECTION_NAME, defaultSection.mLabel)
                                .add("method", "Open")
                                .build());
					}
				}

				// A radio-section push loads the default section first when the pushed section has
				// type 14 or LIVEAUDIO, then shows the player with no URL to play.
				if (isRadioSectionClicked) {
					if (ps.mSectionType == 14
							|| ps.mSectionType == SectionType.LIVEAUDIO) {
						SectionHandler.loadDefaultSection(false);
					}
					createAudioPlayerUI();
					prepareMediaBrowser(null);
				} else if (pushType == 6) {
					String mediaUrl = intent.getStringExtra("AudioUrl");
					if (!TextUtils.isEmpty(mediaUrl)) {
						// A match replaces the library with that one story and forces playback
						// with the section id. The analytics event is logged even when no story
						// matched.
						ContentTable.ContentItem ci =
								ContentTable.getInstance().findStoryContentByUrl(mediaUrl, sectionId);

						if (ci != null) {
							ci.getMediaCount();
							AudioLibrary.getInstance().clear();
							AudioLibrary.getInstance().addAudioItem(ps, ci);
							createAudioPlayerUI();
							prepareMediaBrowser(mediaUrl, sectionId);
							launchedFromAudioPushNotification = true;
						}

						String pushTitle = intent.getStringExtra("PushTitle");

						FBAnalytics.EventBuilder eventBuilder = new FBAnalytics.EventBuilder("AudioPlayed");
						eventBuilder
								.add(FBAnalytics.Param.CONTENT_URL, mediaUrl)
								.add(FBAnalytics.Param.VIDEO_TITLE, pushTitle)
								.add(FBAnalytics.Param.SECTION_NAME, ps.mLabel)
								.add("method", "Push");

						FBAnalytics.logEvent(eventBuilder.build());

						SectionContentModel.getInstance().destroy();
					}
				} else if (pushType == 5 && ps.mSectionType == SectionType.LIVEAUDIO) {
					// PushType 5 for a LIVEAUDIO section plays the section's own URL.
					String mediaUrl = ps.mUrl;
					if (!TextUtils.isEmpty(mediaUrl)) {
						AudioLibrary.getInstance().clear();
						AudioLibrary.getInstance().addLiveAudioSection(ps);
						createAudioPlayerUI();
						prepareMediaBrowser(mediaUrl, sectionId);
						launchedFromAudioPushNotification = true;

						String pushTitle = intent.getStringExtra("PushTitle");

						FBAnalytics.EventBuilder eventBuilder = new FBAnalytics.EventBuilder("AudioPlayed");
						eventBuilder
								.add(FBAnalytics.Param.CONTENT_URL, mediaUrl)
								.add(FBAnalytics.Param.VIDEO_TITLE, pushTitle)
								.add(FBAnalytics.Param.SECTION_NAME, ps.mLabel)
								.add("method", "Push");

						FBAnalytics.logEvent(eventBuilder.build());

						SectionContentModel.getInstance().destroy();
					}
				} else if (pushType == 7) {
					// PushType 7 plays a station named by StationId, with the NoPreroll extra
					// passed to the library item.
					String mediaUrl = intent.getStringExtra("AudioUrl");
					if (!TextUtils.isEmpty(mediaUrl)) {
						// An unknown station id starts nothing, but the push is still logged.
						String stationId = intent.getStringExtra("StationId");
						boolean noPreroll = intent.getBooleanExtra("NoPreroll", false);

						Station station = StationsModel.getInstance().getStation(stationId);
						if (station != null) {
							AudioLibrary.getInstance().clear();
							AudioLibrary.getInstance().addAudioItem(station, noPreroll);
							createAudioPlayerUI();
							prepareMediaBrowser(mediaUrl, sectionId);
							launchedFromAudioPushNotification = true;
						}

						String pushTitle = intent.getStringExtra("PushTitle");

						FBAnalytics.EventBuilder eventBuilder = new FBAnalytics.EventBuilder("AudioPlayed");
						// The logged URL is the station's stream when the station was found,
						// otherwise the URL from the push.
						eventBuilder
								.add(FBAnalytics.Param.CONTENT_URL, station != null ? station.getStreamUrlAndroid() : mediaUrl)
								.add(FBAnalytics.Param.VIDEO_TITLE, pushTitle)
								.add(FBAnalytics.Param.SECTION_NAME, StationsModel.getInstance().getSection().mLabel)
								.add("method", "Push");

						FBAnalytics.logEvent(eventBuilder.build());

						SectionContentModel.getInstance().destroy();
					}
				}

				// After an audio push, push type 7 and type 14 sections fall back to the default
				// section. Type 5 pushes for LIVEAUDIO sections do the same, while every other
				// pushed section is loaded itself.
				if ((pushType == 7 || ps.mSectionType == 14)) {
					SectionHandler.loadDefaultSection(false);
				} else {
					// A type 19 section loads the default section first and is then still passed
					// to loadSection below unless it is a type 5 push.
					if (ps.mSectionType == 19) {
						SectionHandler.loadDefaultSection(false);
					}
					if (pushType == 5 && ps.mSectionType == SectionType.LIVEAUDIO) {
						SectionHandler.loadDefaultSection(false);
					} else {
						SectionSelectorFragment.loadSection(ps, this);
					}
				}
			} else if (AudioPlayerViewModel.getInstance().getCurrentMediaMetadata() != null){
				// Audio already held by the view model, for example from before the activity was
				// re-created, gets its player and connection back before the saved or default
				// section loads.
				createAudioPlayerUI();
				prepareMediaBrowser(AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl());
				if (lastOpenSectionId > 0) {
					SectionHandler.setCurrentSection(lastOpenSectionId);
				}  else {
				    SectionHandler.NewsSection defaultSection =  SectionHandler.getDefaultSection(true);
				    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("SectionViewed").
                            add(FBAnalytics.Param.SECTION_NAME, defaultSection.mLabel)
                            .add("method", "Open")
                            .build());
					SectionHandler.loadDefaultSection(false);
				}
			} else {
				// Normal start: the home page when it can be shown, otherwise the saved last
				// section, otherwise the default section.
				if (SectionHandler.canShowHomePage()) {
					showHomePage();
				} else if (lastOpenSectionId > 0) {
					SectionHandler.setCurrentSection(lastOpenSectionId);
				} else {
					SectionHandler.NewsSection defaultSection =  SectionHandler.getDefaultSection(true);
                    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("SectionViewed").
                            add(FBAnalytics.Param.SECTION_NAME, defaultSection.mLabel)
                            .add("method", "Open")
                            .build());
					SectionHandler.loadDefaultSection(false);
				}
			}
			// The extras are cleared so that a later initActivity() or autoStartLiveRadioPlayer()
			// reading getIntent() finds no push or radio flags and does not handle the same launch
			// twice. The alarm's flag stays in launchedFromRadioAlarm for autoStartLiveRadioPlayer().
			clearLaunchIntent(intent);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Strips every extra from the activity's own intent.
	 */
	private void clearLaunchIntent(Intent intent) {
		// Intent.getExtras() returns a copy of the extras, so removing keys from the intent does
		// not change the key set being walked here.
		Bundle bundle = intent.getExtras();
		if(bundle != null) {
			Set<String> keys = bundle.keySet();
			for(String key : keys) {
				intent.removeExtra(key);
			}
		}
	}

	/**
	 * Makes the home page current. It sets the current section to the type 18 section when one
	 * exists, empties the model, sets the title, hides the timestamp and timeline controls, and
	 * creates the HomePageFragment once. It then pops every fragment stacked over it.
	 */
	private void showHomePage() {
		SectionHandler.NewsSection hs = SectionHandler
				.findSectionByType(18);
		// the home page comes from the "menu" row, which makes no section of type 18
		if (hs != null)
			SectionHandler.setCurrentSection(hs.mSectionId);

		// The model is emptied so that a later change to a list section is not seen as a
		// re-selection.
		SectionContentModel.getInstance().destroy();

		((TextView) findViewById(R.id.sectionName)).setText(SectionHandler
				.getHomePageTitle());
		findViewById(R.id.lastUpdated).setVisibility(View.GONE);
		findViewById(R.id.timeline_settings_layout).setVisibility(View.GONE);

		try {
			if (header != null) {
				header.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// commitNow attaches the page at once and leaves it off the back stack, so
		// clearFragmentBackstack below never removes it.
		if (homePageFragment == null) {
			homePageFragment = new HomePageFragment();

			getSupportFragmentManager()
					.beginTransaction()
					.setCustomAnimations(R.anim.slide_in_left,
							R.anim.slide_middle_to_right)
					.replace(R.id.sfHomePageFragmentContainer, homePageFragment)
					.commitNow();
		}

		// Popping every entry removes the list, settings and other pages that were stacked above.
		clearFragmentBackstack();
	}

	/**
	 * Like showHomePage, but for my home. The fragment is added rather than replaced, so a home
	 * page in the same container stays in place beneath it.
	 */
	private void showMyHomeFragment() {
		if (myHomeSectionFragment == null) {
			myHomeSectionFragment = new MyHomeFragment();

			getSupportFragmentManager()
					.beginTransaction()
					.setCustomAnimations(R.anim.slide_in_left,
							R.anim.slide_middle_to_right)
					.add(R.id.sfHomePageFragmentContainer, myHomeSectionFragment)
					.commitNow();
		}

		// The back stack is cleared before the section switch, so my home ends up with nothing
		// stacked above it.
		clearFragmentBackstack();

		// The MY_HOME section becomes current, and its label is used as the title.
		SectionHandler.NewsSection mySection = SectionHandler
				.findSectionByType(SectionType.MY_HOME);
		SectionHandler.setCurrentSection(mySection.mSectionId);

		SectionContentModel.getInstance().destroy();

		findViewById(R.id.timeline_settings_layout).setVisibility(View.GONE);

		((TextView) findViewById(R.id.sectionName)).setText(mySection != null ? mySection.mLabel : "");

		try {
			if (header != null) {
				header.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the header and list container and wires the click listeners. The whole body is
	 * inside one try, so a missing view leaves every later step undone.
	 */
	private void setupUI() {
		try {
			header = findViewById(R.id.headerLayout);

			sfListFragmentContainer = findViewById(R.id.sfListFragmentContainer);
			// A view added to the list container, such as a settings or list page, pauses my home;
			// removing it resumes my home. The fragment's lifecycle methods are called directly
			// here.
			sfListFragmentContainer
					.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

						@Override
						public void onChildViewAdded(View parent, View child) {
							Log.d("MF",
									"SectionFrontActivity::onChildViewAdded() ");
							if (myHomeSectionFragment != null) {
								myHomeSectionFragment.onPause();
							}
						}

						@Override
						public void onChildViewRemoved(View parent, View child) {
							Log.d("MF",
									"SectionFrontActivity::onChildViewRemoved() ");
							if (myHomeSectionFragment != null) {
								myHomeSectionFragment.onResume();
							}
						}
					});

			// With the background image on, the header's button row turns transparent so the image
			// shows through; otherwise the container is white.
			if (getResources().getBoolean(
					R.bool.use_section_front_background_image)) {
				View b = header.findViewById(R.id.buttonsLayout);
				b.setBackgroundColor(Color.TRANSPARENT);

				findViewById(R.id.section_front_container).setBackgroundResource(
						R.drawable.section_front_background);
			} else {
				findViewById(R.id.section_front_container).setBackgroundColor(
						Color.WHITE);
			}

			findViewById(R.id.weatherLayout).setOnClickListener(this);

			ImageView appIcon = findViewById(R.id.appIcon);
			appIcon.setOnClickListener(this);

			// A round icon drops its background. The custom layout instead uses the app_icon_sf
			// image at sfAppIconHeight and removes the icon's bottom constraint through a cloned
			// ConstraintSet.
			if (getResources().getBoolean(R.bool.roundAppIcon)) {
				// SHOW ROUND APP ICON
				appIcon.setBackground(null);
			} else if (getResources().getBoolean(R.bool.useCustomSFLayout)) {
				appIcon.setImageResource(R.drawable.app_icon_sf);

				ConstraintLayout.LayoutParams p =
						(ConstraintLayout.LayoutParams) appIcon.getLayoutParams();
				int h = getResources().getDimensionPixelSize(R.dimen.sfAppIconHeight);
				p.height = h;
				ConstraintLayout cl = findViewById(R.id.leftLayout);
				ConstraintSet cs = new ConstraintSet();
				cs.clone(cl);
				cs.clear(R.id.appIcon, ConstraintSet.BOTTOM);
				cs.applyTo(cl);
			}

			// The listen-live button shows only when a radio section exists and the
			// showListenLiveButton resource allows it.
			if (SectionHandler.hasRadioSection()
					&& getResources().getBoolean(R.bool.showListenLiveButton)) {
				View v = findViewById(R.id.radioSection);
				v.setVisibility(View.VISIBLE);
			} else {
				View v = findViewById(R.id.radioSection);
				v.setVisibility(View.GONE);
			}

			// The title and the menu button are also routed to onClick.
			findViewById(R.id.sectionName).setOnClickListener(this);
			View menuIcon = findViewById(R.id.sectionSelector_button);
			if (menuIcon != null) {
				// SHOW SECTION MENU ICON
				if (!getResources().getBoolean(R.bool.showMenuIconBorder)) {
					// HIDE SECTION MENU BACKGROUND
					menuIcon.setPadding(0, 0, 0, 0);
				}
				menuIcon.setClickable(true);
				menuIcon.setOnClickListener(this);
				menuIcon.setBackground(UIUtils.getSelectorDrawable(this));
			}

			// The timeline settings icon gets the app color and a 2 px stroke in the app color
			// scheme.
			ImageView timelineMenuIcon = findViewById(R.id.timeline_settings);
			UIUtils.setAppColor(timelineMenuIcon);
			// The cast expects the icon's background to be a GradientDrawable.
			GradientDrawable drawable = (GradientDrawable) timelineMenuIcon.getBackground();
			drawable.setStroke(2, AppConfig.getAppColorScheme());

			ProgressBar progress = findViewById(android.R.id.progress);
			UIUtils.setAppColor(progress);

			// Added last, over the views set up above.
			createFloatingSubmitButton();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True once any fragment view sits in the list container.
	 */
	public boolean isSectionFrontLoaded() {
		return sfListFragmentContainer != null &&
				sfListFragmentContainer.getChildCount() > 0;
	}

	/**
	 * Only runs when a push system string is configured. In the not-configured state it asks for
	 * permission on API 33 and above, or shows the consent fragment on older versions. Once
	 * configured but never enabled, push, sound and vibration are switched on without asking.
	 */
	private boolean showPushConfirmationDialog() {
		boolean pushDialogShown = false;
		try {
			if (getString(R.string.pushSystem).length() > 0) {
				int wpe = UserPrefs.getWhizPushEnabled();
				int pe1 = UserPrefs.getWhizPushEnabledFirstTime();

				// The stored state is compared with the pushNotConfigured resource value.
				if (wpe == getResources().getInteger(R.integer.pushNotConfigured)) {
					// On API 33 and above the system request is made and the rest of the chain
					// runs at once, without waiting for the answer. The answer arrives in
					// onRequestPermissionsResult.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
							requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_NOTIFICATION);
							UserPrefs.setWhizPushEnabledFirstTime(1);
							if (!showCCPAMessageDialog()) {
								showDomainVerificationDialog();
							}
							mAppUpdater.checkForUpdate(this);
							initGeofenceIfNeeded();
						}
					} else {
						// Before API 33, the app's own consent fragment is shown.
						PushNotificationConsentDialogFragment dialogFragment =
								new PushNotificationConsentDialogFragment();
						// The close callback carries on with CCPA or domain verification and the
						// update check. Geofencing starts right away instead of waiting for the
						// close.
						dialogFragment.setOnDialogClosedListener(() -> {
							UserPrefs.setWhizPushEnabledFirstTime(1);
							if (!showCCPAMessageDialog()) {
								showDomainVerificationDialog();
							}
							mAppUpdater.checkForUpdate(this);
						});
						initGeofenceIfNeeded();
						dialogFragment.setCancelable(false);
						dialogFragment.show(getSupportFragmentManager(), dialogFragment.getClass().getName());
					}
					// This is set whenever a prompt was shown. On API 33+ with the permission
					// already granted nothing is shown, and the caller's chain carries on.
					pushDialogShown = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
							|| ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
				} else if (pe1 == 0) {
					// With push configured but the first-time flag still 0, FCM topics, push,
					// sound and vibration are enabled here.
					FCMTopicManager.initTopics();
					WhizFCMInterface.setPushEnabled(this, true);
					WhizFCMInterface.setSoundEnabled(getApplicationContext(), true);
					WhizFCMInterface.setVibrationEnabled(getApplicationContext(), true);
					Log.w("Push Test", "push got configured.");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return pushDialogShown;
	}

	/**
	 * Needs a network connection. The overlay is shown only when CCPA is not yet accepted and the
	 * device is flagged as being in California; it then returns true, which stops the start-up
	 * chain.
	 */
	private boolean showCCPAMessageDialog() {

		if(!NetworkHelper.isNetworkConnected(this, false)) {
			return false;
		}
		try {
			boolean isCCPAAccepted= UserPrefs.isCCPAAccpeted();
			boolean isDeviceInCA= UserPrefs.isCCPADeviceInCA();


			// Showing the overlay logs "Overlay Display" to both analytics back ends.
			if (!isCCPAAccepted) {
				if (isDeviceInCA) {
                    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA").
                            add(FBAnalytics.Param.CCPA_ITEM,"Overlay Display")
                            .build());

                    WhizGoogleAnalytics.logEvent("CCPA", "Selection", "Overlay Display");
					CCPAMessageDialogFragment ccpaDialogFragment = new CCPAMessageDialogFragment();
					// Both choices remove the overlay and store the acceptance. The "click here"
					// choice also opens the privacy settings page and logs an extra "Overlay DNS"
					// event.
					ccpaDialogFragment.setOnClickListener(new CCPAMessageDialogFragment.OnClickListener() {
						@Override
						public void onCCPAActionAccepted() {

							SectionFrontActivity.this.getSupportFragmentManager().beginTransaction()
									.remove(ccpaDialogFragment).commit();
							UserPrefs.setIsCCPAAccpeted(true);
							FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA").
									add(FBAnalytics.Param.CCPA_ITEM,"Overlay Accept")
									.build());


                            WhizGoogleAnalytics.logEvent("CCPA", "Selection", "Overlay Accept");
						}

						@Override
						public void onCCPAClickHereClicked() {

							SectionFrontActivity.this.getSupportFragmentManager().beginTransaction()
									.remove(ccpaDialogFragment).commit();
							UserPrefs.setIsCCPAAccpeted(true);

							showDNSFragment();

                            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA").
                                    add(FBAnalytics.Param.CCPA_ITEM,"Overlay Accept")
                                    .build());
                            WhizGoogleAnalytics.logEvent("CCPA", "Selection", "Overlay Accept");

							FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA").
									add(FBAnalytics.Param.CCPA_ITEM,"Overlay DNS")
									.build());

							WhizGoogleAnalytics.logEvent("CCPA", "Selection", "Overlay DNS");
						}
					});

					// Added over the whole container with a slide-up animation, and committed at
					// once even after the state was saved.
					FragmentTransaction fragmentTransaction = SectionFrontActivity.this.getSupportFragmentManager()
							.beginTransaction();
					fragmentTransaction.setCustomAnimations(R.anim.slide_up_show, R.anim.slide_down_hide);
					fragmentTransaction.add(R.id.section_front_container, ccpaDialogFragment).commitNowAllowingStateLoss();

					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Shows on API 31 and above, at most once, because the shown flag is stored as soon as the
	 * sheet opens. Closing it sets the push first-time flag, tries the CCPA overlay and checks for
	 * an update.
	 */
	private boolean showDomainVerificationDialog() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
				!UserPrefs.isDomainVerificationDialogShown() &&
				DomainVerificationPromptBottomSheetDialogFragment.isDomainVerificationNeeded(this)) {

			DomainVerificationPromptBottomSheetDialogFragment dialogFragment =
					new DomainVerificationPromptBottomSheetDialogFragment();
			dialogFragment.setOnDialogClosedListener(() -> {
				UserPrefs.setWhizPushEnabledFirstTime(1);
				showCCPAMessageDialog();
				mAppUpdater.checkForUpdate(this);
			});
			dialogFragment.setCancelable(false);
			dialogFragment.show(getSupportFragmentManager(), dialogFragment.getClass().getName());

			UserPrefs.setDomainVerificationDialogShown();
		}
		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d("", "SectionFrontActivity::onRestoreInstanceState()");
	}

	/**
	 * Hides the header, then the status bar. API 30 and above use the insets controller, older
	 * versions use FLAG_FULLSCREEN; failures are only logged.
	 */
	@Override
	public void enterFullScreen() {
		header.setVisibility(View.GONE);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				getWindow().getInsetsController().hide(WindowInsets.Type.statusBars());
			} else{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reverses enterFullScreen, then shows the header again.
	 */
	@Override
	public void exitFullScreen() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				getWindow().getInsetsController().show(WindowInsets.Type.statusBars());
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		header.setVisibility(View.VISIBLE);
	}

	/**
	 * Results from the paper selector, from stories opened by showStory, and from the two
	 * app-update flows; any other code goes to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d("MFApp", "SectionFrontActivity::onActivityResult()");

		switch (requestCode) {
			case RequestCode.SHOW_PAPER_SELECTOR:
				if (resultCode == RESULT_OK) {
					// With a current pub id other than -1, stored and saved content and the pub
					// prefs are wiped and the app restarts.
					if (UserPrefs.getCurrentPubId() != -1) {
						ContentTable.getInstance().deleteAllContent();
						ContentTable.getInstance().deleteAllSavedContent();
						UserPrefs.resetPubPrefs();
						restartApp();
					}
				}
				break;

			// SECTION_FRONT_SHOW_ARTICLE is the request code showStory() uses, so returning from a
			// story can trigger an in-app review.
			case RequestCode.SECTION_FRONT_SHOW_ARTICLE:
				overridePendingTransition(R.anim.slide_left_middle,
						R.anim.slide_middle_to_right);
				InAppReviewManager.requestReview(this);
				break;

			// Any other result code leaves the stored check date unchanged.
			case RequestCode.APP_UPDATE_REQUEST_CODE:
				if (resultCode == RESULT_OK) {
					Utils.log("App updated successfully");
					// Success and RESULT_IN_APP_UPDATE_FAILED reset the check date to 0 so the next
					// check runs. Cancelling stores now, which delays the next prompt.
					UserPrefs.setAppUpdateCheckedDate(0);
				} else if (resultCode == RESULT_CANCELED) {
					Utils.log("App update cancelled by user");
					UserPrefs.setAppUpdateCheckedDate(new Date().getTime());
				} else if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
					Utils.log("App update failed");
					UserPrefs.setAppUpdateCheckedDate(0);
				}
				break;

			case RequestCode.APP_UPDATE_REQUEST_CODE_BLOCKING:
				// For a blocking update the check date is always reset. Cancelling leaves only
				// resuming the update or exiting the app.
				UserPrefs.setAppUpdateCheckedDate(0);
				if (resultCode == RESULT_OK) {
					Utils.log("App updated successfully");
				} else if (resultCode == RESULT_CANCELED) {
					Utils.log("App update cancelled by user");
					// Resuming starts a fresh update check with a new helper; exiting removes the
					// task.
					Runnable resumeUpdate = () -> {
						AppUpdateHelper updateHelper = new AppUpdateHelper();
						updateHelper.checkForUpdate(SectionFrontActivity.this);
					};

					Runnable exitApp = () -> SectionFrontActivity.this.finishAndRemoveTask();

					String prompt = getString(R.string.appUpdateMandatory);

					Utils.showDialog(SectionFrontActivity.this, "App Update Available",
							prompt, "RESUME UPDATE", "EXIT APP",
							resumeUpdate, exitApp);

				} else if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
					// A failed blocking update starts a new check at once.
					Utils.log("App update failed");
					AppUpdateHelper updateHelper = new AppUpdateHelper();
					updateHelper.checkForUpdate(SectionFrontActivity.this);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * finish() tears down this screen, the launch intent starts the app again, and System.exit(0)
	 * ends the current process. The new launch therefore begins with fresh state.
	 */
	private void restartApp() {
		try {
			finish();
			Intent mStartActivity = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(getBaseContext().getPackageName());
			getBaseContext().startActivity(mStartActivity);
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only on devices that are not phones. Video chat toggles fullscreen; LIST and TIMELINE
	 * sections show the header and rebuild their front; type 18 and MY_HOME show the header after
	 * 200 ms.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("", "SectionFrontActivity::onConfigurationChanged()");
		SectionContentModel sectionContent = SectionContentModel.getInstance();
		SectionHandler.NewsSection newsSection = sectionContent.getSection();
		ArrayList<ContentTable.ContentItem> contentList = sectionContent.getContentList();

		if (newsSection != null) {
			if (!MFApp.isPhone()) {
				if (newsSection.mSectionType == SectionType.VIDEO_CHAT) {
					if (videoChatFragment != null && videoChatFragment.isVisible()) {
						videoChatFragment.toggleFullScreen();
					}
				} else if (contentList != null && (newsSection.mSectionType == SectionType.LIST ||
						newsSection.mSectionType == SectionType.TIMELINE)) {
					try {
						showHeader();

						// The audio front is chosen when the first item has type 3; otherwise a
						// visible section front is only updated.
						boolean audioSectionFront = contentList.size() > 0 && contentList.get(0).getTypeId() == 3;
						if (audioSectionFront) {
							loadAudioSectionFrontFragment();
						} else {
							if (sectionFrontFragment != null && sectionFrontFragment.isVisible()) {
								sectionFrontFragment.updateSection();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (newsSection.mSectionType == 18 ||
						newsSection.mSectionType == SectionType.MY_HOME) {
					new Handler().postDelayed(this::showHeader, 200);
				}
			}
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		Log.w("", "onLowMemory()");
		super.onLowMemory();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d("", "SectionFrontActivity::onNewIntent()");
	}

	/**
	 * Handles permission results by request code. The notification and location codes update the
	 * push and geofence state and log the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		String fineLocationPermission = Manifest.permission.ACCESS_FINE_LOCATION;
		switch (requestCode) {
			// When granted, a push-enabled broadcast is sent for any push system other than "fcm",
			// then topics, push, sound and vibration are switched on. When denied, push is
			// switched off but sound and vibration are still set to true.
			case REQUEST_CODE_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					if (!getString(R.string.pushSystem).equals("fcm")) {
						Utils.sendPushEnabledBroadcast(true);
					}

					FCMTopicManager.initTopics();
					WhizFCMInterface.setPushEnabled(this, true);
					WhizFCMInterface.setSoundEnabled(this, true);
					WhizFCMInterface.setVibrationEnabled(this, true);

				} else {
					WhizFCMInterface
							.setPushEnabled(MFApp.getContext(), false);
					FCMTopicManager.enablePush(false);
					WhizFCMInterface.setSoundEnabled(MFApp.getContext(), true);
					WhizFCMInterface
							.setVibrationEnabled(MFApp.getContext(), true);
				}
				break;

			// A grant for request 110 shows a snackbar about offline downloads over the list
			// container.
			case 110:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Snackbar.make(sfListFragmentContainer,
							"You can now download your favorite shows for offline listening!",
							Snackbar.LENGTH_LONG).show();
				}
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

			// A denial for request 111 shows the read_storage_permission_denied toast.
			case 111:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_DENIED) {
					showToast(getString(R.string.read_storage_permission_denied));
				}
				break;

			// Request 112 is used both by the fine-location check and by the background-location
			// check. For example, granting fine location on API 29 or above asks for background
			// location with 112; granting that comes back here, the check now passes, and
			// geofencing starts again.
			case 112:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						checkBGLocationPermissionsV29(false);
					}

					// The geofence URL is the config URL followed by the pub id and "/".
					String geofenceUrl = AppConfig.getGeofenceUrl();
					if (!TextUtils.isEmpty(geofenceUrl)) {
						((MFApp) getApplicationContext())
								.initGeofence(geofenceUrl + Utils.getCurrentPubId() + "/");
					}
					FBAnalytics.logEvent(new FBAnalytics.EventBuilder("LocationAccess")
							.add(FBAnalytics.Param.GEOFENCE_LOCATION_PERMISSION_TYPE, "WHILE USING")
							.build());
				} else {
					Log.d("MF", "Fine location permission denied!");
					FBAnalytics.logEvent(new FBAnalytics.EventBuilder("LocationAccess")
							.add(FBAnalytics.Param.GEOFENCE_LOCATION_PERMISSION_TYPE, "DENIED")
							.build());
				}
				break;

			// Granting request 113 runs initGeofenceIfNeeded and logs "ALWAYS"; a denial logs
			// "DENIED".
			case 113:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					initGeofenceIfNeeded();
					FBAnalytics.logEvent(new FBAnalytics.EventBuilder("LocationAccess")
							.add(FBAnalytics.Param.GEOFENCE_LOCATION_PERMISSION_TYPE, "ALWAYS")
							.build());
				} else {
					Log.d("MF", "Background location permission denied!");
					FBAnalytics.logEvent(new FBAnalytics.EventBuilder("LocationAccess")
							.add(FBAnalytics.Param.GEOFENCE_LOCATION_PERMISSION_TYPE, "DENIED")
							.build());
				}
				break;

			// Once storage permission is answered, Parsely tracking starts if it is configured.
			case RequestCode.STORAGE_PERMISSION:
				if (Parsely.isParselyConfigured(this)) {
					Parsely.startTracking(getApplicationContext());
				}
				break;

			// Other location results go to the application's SDK handler; the superclass is always
			// called as well.
			default:
				if (permissions.length > 0 && (permissions[0].equals(fineLocationPermission) ||
						permissions[0].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION))) {
					((MFApp)getApplication()).baronSdkonRequestPermissionsResult(requestCode,
							permissions, grantResults);
				}
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	public void onClick(View v) {

	    // A null view is ignored.
	    if (v == null) {
	        return;
        }

		// Any view but the share button with a non-negative int tag is a content row, and the tag
		// is its position in the current content list. A missing or non-int tag throws, leaving
		// -1, and the click is dispatched by view id instead.
		int tag = -1;
		try {
			tag = (int) v.getTag();
		} catch (Exception e) {
		}
		if (tag >= 0 && v.getId() != R.id.share) {
			handleClick(v, tag);
		} else {
			// The player, section and list are read once here for the id branches below.
			MiniAudioPlayerFragment audioPlayerFragment =
					(MiniAudioPlayerFragment) getSupportFragmentManager()
							.findFragmentById(R.id.common_audio_player_fragment_container);
			SectionContentModel sectionContent = SectionContentModel.getInstance();
			SectionHandler.NewsSection newsSection = sectionContent.getSection();
			ArrayList<ContentTable.ContentItem> contentList = sectionContent.getContentList();
			int id = v.getId();
			if (id == R.id.appIcon) {
				// The logo goes to my home first, then to the home page, and otherwise reloads the
				// default section. TIMELINE sections are left as they are.
				if(myHomeSectionFragment != null) {
					showMyHomeFragment();
				} else if (SectionHandler.canShowHomePage()) {
					if (audioPlayerFragment != null) {
						audioPlayerFragment.collapse();
					}
					showHomePage();
				} else if (newsSection != null && newsSection.mSectionType != SectionType.TIMELINE) {
					if (audioPlayerFragment != null) {
						audioPlayerFragment.collapse();
					}
					FBAnalytics.EventBuilder eventBuilder = new FBAnalytics.EventBuilder("SectionViewed");
					eventBuilder.add(
							FBAnalytics.Param.SECTION_NAME, newsSection.mLabel)
							.add("method", "Logo");
					FBAnalytics.logEvent(eventBuilder.build());

                    Analytics.logEvent ("Section Navigation", "Logo Tap", null);
                    WhizGoogleAnalytics.logEvent("Section Navigation", "Logo Tap", "");

					SectionHandler.loadDefaultSection(false);
				}
			} else if (id == R.id.sectionName) {
				// A tap on the title scrolls the visible page to the top. The order is home page,
				// then my home, then the section front for LIST or TIMELINE, then the audio front
				// for LIST.
				Log.d("SectionFrontActivity", "onClick() sectionName");
				if (homePageFragment != null
						&& homePageFragment.isVisible()) {
					homePageFragment.scrollToTop();
				} else if (myHomeSectionFragment != null && myHomeSectionFragment.isVisible()) {
					myHomeSectionFragment.scrollToTop();
				} else if (sectionFrontFragment != null
						&& sectionFrontFragment.isVisible()) {
					if (newsSection.mSectionType == SectionType.LIST
							|| newsSection.mSectionType == SectionType.TIMELINE) {
						sectionFrontFragment.scrollToTop();
					}
				} else if (audioSectionFrontFragment != null
						&& audioSectionFrontFragment.isVisible()) {
					if (newsSection.mSectionType == SectionType.LIST) {
						audioSectionFrontFragment.scrollToTop();
					}
				}
			} else if (id == R.id.sectionSelector_button) {
				// The menu button cancels the tooltip's pending fade, which showHomePageToolTip
				// stored in the container's tag, hides the tip, collapses the player and opens
				// settings.
				View toolTipContainer = findViewById(R.id.toolTip_container);
				try {

					Runnable existingCallback = (Runnable)toolTipContainer.getTag();
					toolTipContainer.removeCallbacks(existingCallback);

				} catch (Exception e) {
					e.printStackTrace();
				}
				toolTipContainer.setVisibility(View.GONE);

				if (audioPlayerFragment != null) {
					audioPlayerFragment.collapse();
				}
				showSettingsFragment(false);
			} else if (id == R.id.radioSection) {
				// The listen-live button expands the player and loads the radio section.
				if (audioPlayerFragment != null) {
					audioPlayerFragment.expand();
				}
				SectionHandler.loadRadioSection();
			} else if (id == R.id.weatherLayout) {
				// Weather taps are logged to three analytics back ends before the weather screen
				// opens with a slide.
				try {
					FBAnalytics.logEvent("WeatherWidgetTapped");

					Analytics.logEvent("Weather", "Selection", null);

					WhizGoogleAnalytics.logScreenView("Weather", "Weather", null, null);

					Weather.onWeatherClicked(this);
					overridePendingTransition(R.anim.slide_right_to_middle, R.anim.slide_middle_to_left);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (id == R.id.closeNewsAlertBar) {
				AlertBar.closeNewsAlertBar();
			} else if (id == R.id.closeTVAlertBar) {
				AlertBar.closeTVAlertBar();
			} else if (id == R.id.closeAlertTable) {
				AlertTable.closeAlertTable();
			} else if (id == R.id.timeline_settings || id == R.id.selectTimelineSections) {
				showTimelineSettingsFragment();
			} else if (id == R.id.share) {
				// For the share button the tag is a position in the current content list. Only a
				// position of 0 or more is shared.
				try {
					int position = (int) v.getTag();
					if (position >= 0) {
						ContentTable.ContentItem item = contentList.get(position);

						// The type label defaults to "Photo"; type 5 becomes "Video" and type 3
						// becomes "Audio".
						String type = "Photo";
						if (item.getTypeId() == 1) {
							type = "Photo";
						} else if (item.getTypeId() == 5) {
							type = "Video";
						} else if (item.getTypeId() == 3) {
							type = "Audio";
						}

						new SharingHelper(this).setTitle(item.getTitle())
								.setContentUrl(item.getShareUrl())
								.setSectionName(newsSection.mLabel)
								.setContentType(type)
								.share();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The dialog is sized from the list container and positioned under the header's bottom edge.
	 */
	private void showTimelineSettingsFragment() {
		TimelineSettingsFragment fragment = TimelineSettingsFragment.newInstance(
				sfListFragmentContainer.getHeight(), sfListFragmentContainer.getWidth(), header.getBottom());
		// on the back stack, so that the dialog's own pop closes it, not the section front's list
		fragment.show(getSupportFragmentManager().beginTransaction().addToBackStack("TimelineSettingsFragment"),
				"TimelineSettingsFragment");
	}

	/**
	 * Adds the settings page over the list on the back stack, under the tag that
	 * isSettingsFragmentOpen and onResume look up. The header and the floating button stay hidden
	 * until onSettingsMenuClosed restores them.
	 */
	public void showSettingsFragment(boolean openingFromNotification) {

        Analytics.logEvent ("Section Navigation", "Menu", null);

        WhizGoogleAnalytics.logEvent("Section Navigation", "Menu", "");

		Bundle args = new Bundle();
		args.putBoolean("openSettings", openingFromNotification);
		SettingsPageFragment ft = new SettingsPageFragment();
		ft.setArguments(args);

		getSupportFragmentManager().beginTransaction()
				.addToBackStack("SETTINGS_PAGE_FRAGMENT")
				.setCustomAnimations(R.anim.slide_in_left, R.anim.do_not_slide, 0, R.anim.slide_middle_to_left)
				.add(R.id.sfListFragmentContainer, ft, "SETTINGS_PAGE_FRAGMENT")
				.commit();

		header.setVisibility(View.GONE);
		hideFloatingSubmitButton();
	}

	/**
	 * Types 3 and 5 need a network connection before launchContent; type 2 goes straight to
	 * launchContent; every other type opens the story viewer.
	 */
	private void handleClick(View v, int position) {
		try {
			SectionContentModel sectionContent = SectionContentModel.getInstance();
			ArrayList<ContentTable.ContentItem> contentList =
					sectionContent.getContentList();
			int contentType = contentList.get(position).getTypeId();
			switch (contentType) {
				case 3:
				case 5:
					if (NetworkHelper.isNetworkConnected(this, false)) {
						launchContent(position);
					} else {
						showToast("Device seems to be offline! Please connect to internet.");
					}
					break;

				case 2:
					launchContent(position);
					break;

				default:
					showStory(position);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used for video and audio items so the player receives the item's own section.
	 */
	private SectionHandler.NewsSection findSection(int position) {
		SectionHandler.NewsSection section
				= SectionContentModel.getInstance().getSection();
		// TIMELINE items come from several sections, so each item's own section is used
		// instead of the timeline section.
		if(section.mSectionType == SectionType.TIMELINE) {
			int sectionId = SectionContentModel.getInstance()
					.getContentList().get(position).getSectionID();
			section = SectionHandler.getSection(sectionId);
		}
		return section;
	}

	/**
	 * Type 2 opens the photo gallery, using the item's own section inside a TIMELINE. Types 5 and
	 * 3 open VideoPlayerActivity. Other types open nothing.
	 */
	private void showContent(int position) {
		ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();
		ContentTable.ContentItem ci = contentList.get(position);

		if (ci.getTypeId() == 2) {
			SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
			int sectionId = section.mSectionType == SectionType.TIMELINE ?
					ci.getSectionID() : section.mSectionId;
			PhotoViewerActivity.openPhotoGallery(this, sectionId, ci);

		}else if (ci.getTypeId() == 5 || ci.getTypeId() == 3) {
			SectionHandler.NewsSection section = findSection(position);
			VideoPlayerActivity.startActivity(this, VideoPlayerActivity.VIDEO_ORIGIN_SECTION_FRONT, contentList.get(position), section);
		}
	}

	/**
	 * Status 2 opens the content at once. Otherwise the paymeter decides: free views may show the
	 * paymeter first, or count one free view and open the content. With no free views the paymeter
	 * is shown but never opens the content. Without a paymeter, login is offered.
	 */
	private void launchContent(int position) {
		int subscriptionStatus = Subscription.getStatus(this,
				SectionContentModel.getInstance().getContentList().get(position));
		if (subscriptionStatus == 2){
			showContent(position);
		} else if (PaymeterModel.getInstance().canUsePaymeter()) {
			if (PaymeterModel.getInstance().canUseFreeContent()) {
				// Here dismissing the paymeter opens the content.
				if (PaymeterModel.getInstance().shallShowPaymeter()) {
					new PayMeterDialogFragment()
							.setEventListener(new PayMeterDialogFragment.OnPaymeterDialogEventListener() {
								@Override
								public void onLoginButtonClicked() {
									showLoginPage(false);
								}

								@Override
								public void onPaymeterDismissed() {
									showContent(position);
								}
							})
							.showNow(getSupportFragmentManager(),
									PayMeterDialogFragment.TAG);
				} else {
					// The free view is counted before the content opens.
					PaymeterModel.getInstance().incrementFreeContentUsedCount();
					showContent(position);
				}
			} else {
				// Dismissing this dialog opens nothing; only login can lead further.
				if (PaymeterModel.getInstance().shallShowPaymeter()) {
					new PayMeterDialogFragment()
							.setEventListener(new PayMeterDialogFragment.OnPaymeterDialogEventListener() {
								@Override
								public void onLoginButtonClicked() {
									showLoginPage(false);
								}

								@Override
								public void onPaymeterDismissed() {
								}
							})
							.showNow(getSupportFragmentManager(),
									PayMeterDialogFragment.TAG);
				}
			}
		} else {
			showLoginPage(false);
		}
	}

	/**
	 * Uses SECTION_FRONT_SHOW_ARTICLE as the request code, so the return from the story reaches
	 * onActivityResult.
	 */
	private void showStory(int position) {
		StoryViewActivity.launchActivityForResult(
				SectionFrontActivity.this,
				SectionContentModel.getInstance().getSection(),
				position, RequestCode.SECTION_FRONT_SHOW_ARTICLE);
		overridePendingTransition(R.anim.slide_right_to_middle,
				R.anim.slide_middle_to_left);
	}

	/**
	 * Returns true on every path. IAP apps open the subscription screen unless the call comes from
	 * TV Everywhere. Piano and Auth0 login types need a connection and start the matching login.
	 * Anything else shows the login dialog.
	 */
	private boolean showLoginPage(boolean fromTVEverywhere) {

		//PAYMENTS
		//checks for payment module
        boolean useIAP = IABConfig.useIAP(this);

		if(!fromTVEverywhere && useIAP)
		{
			Intent intent = new Intent(this, SubscriptionActivity.class);
			intent.putExtra("CallerActivity", SectionFrontActivity.class);
			startActivity(intent);
		} else if (!TextUtils.isEmpty(AppConfig.getLoginType()) &&
				AppConfig.getLoginType().equalsIgnoreCase("piano")) {
			// When offline, no login is started.
			if(!NetworkHelper.isNetworkConnected(this, true)) {
				return true;
			}
			MFFragmentActivity.leaveCalled = true;
			((MFApp) getApplication()).doBrowserLogin(this, null, new BrowserLoginListener() {

				@Override
				public void onLoginSuccess() {
					Blueconic.onLoginSuccess(SectionFrontActivity.this);
				}

				@Override
				public void onLoginFailure() {

				}
			});
		} else if (!TextUtils.isEmpty(AppConfig.getLoginType()) &&
				AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
			if(!NetworkHelper.isNetworkConnected(this, true)) {
				return true;
			}
			MFFragmentActivity.leaveCalled = true;
			((MFApp) getApplication()).
					doAuth0Login(this, new DefaultAuth0LoginListener(), UserPrefs.isAuth0LoggedIn());
		} else {
			new LoginDialogFragment().show(getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
		}
		return true;
	}

	/**
	 * Pops synchronously until the stack is empty, so the transactions that follow see an empty
	 * stack. Pages committed without the back stack, such as home, my home and video chat, stay.
	 */
	private void clearFragmentBackstack() {
		while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStackImmediate();
		}
	}

	/**
	 * Same handling as the LIVEAUDIO branch of onSectionChanged. Without a player, the UI is
	 * created. The same URL toggles play and pause. A different URL rebuilds the library and queue
	 * from getAudioMetaData and requests playback. The section is then added to the library and
	 * the browser prepared.
	 */
	@Override
	public void onLiveAudioSectionSelected(SectionHandler.NewsSection section) {
		MiniAudioPlayerFragment audioPlayerFragment = (MiniAudioPlayerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.common_audio_player_fragment_container);
		if (audioPlayerFragment == null) {
			createAudioPlayerUI();
		} else {
			if (AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl().equals(section.mUrl)) {
				audioPlayerFragment.togglePlayPause();
			} else {
				// Without a connected controller the queue cannot be rebuilt, so only the steps
				// after this block run.
				if(mMediaController != null) {
					AudioLibrary.getInstance().clear();
					ArrayList<MediaMetadataCompat> metaData = getAudioMetaData();
					mMediaController.removeQueueItem(null);
					for(MediaMetadataCompat media : metaData) {
						AudioLibrary.getInstance().addAudioItem(media);
						mMediaController.addQueueItem(media.getDescription());
					}
					sendPlaybackRequest(section.mUrl, false);
				}
			}
		}
		AudioLibrary.getInstance().addLiveAudioSection(section);
		prepareMediaBrowser(section.mUrl);
	}

	/** The section shown now; the video chat page reads its chat settings from it. */
	public SectionHandler.NewsSection getSection() {
		return SectionHandler.getCurrentSection();
	}

	/**
	 * Creates the video chat fragment with its section once; later calls only restart its video.
	 * The transaction is committed asynchronously, and the back stack is cleared after it.
	 */
	private void loadVideoChatSection(SectionHandler.NewsSection newsSection) {

		// A null section means the first section of type VIDEO_CHAT.
		if (newsSection == null) {
			newsSection = SectionHandler
					.findSectionByType(SectionType.VIDEO_CHAT);
		}

		// The current section is set and the model emptied before the title and controls change.
		SectionHandler.setCurrentSection(newsSection.mSectionId);

		SectionContentModel.getInstance().destroy();

		((TextView) findViewById(R.id.sectionName)).setText(newsSection.mLabel);
		findViewById(R.id.lastUpdated).setVisibility(View.GONE);
		findViewById(R.id.timeline_settings_layout).setVisibility(View.GONE);

		try {
			if (header != null) {
				header.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (videoChatFragment == null) {
            videoChatFragment = VideoChatFragment.newInstance(newsSection);

			getSupportFragmentManager()
					.beginTransaction()
					.setCustomAnimations(R.anim.slide_in_left,
							R.anim.slide_middle_to_right)
					.replace(R.id.sfHomePageFragmentContainer, videoChatFragment)
					.commit();
		} else {
			videoChatFragment.playVideo();
		}

		clearFragmentBackstack();
	}

	/**
	 * The central dispatcher. It shows the header, ignores a re-selection that needs no reload,
	 * pauses a visible video chat, reports the section to analytics and Crashlytics, and then
	 * picks the screen by section type.
	 */
	@Override
	public void onSectionChanged(SectionHandler.NewsSection newsSection,
								 boolean updateSectionFront) {
		Utils.log("onSectionChanged()");

		showHeader();
		SectionContentModel sectionContent = SectionContentModel.getInstance();
		SectionHandler.NewsSection preSection = sectionContent.getSection();

		// Re-selecting the same section is ignored unless it is type TIMELINE, 18, MY_HOME or
		// LIST and updateSectionFront is true; only those types reload on a refresh request.
		if (preSection != null && preSection.mSectionId == newsSection.mSectionId &&
                (((preSection.mSectionType != SectionType.TIMELINE) &&
                        (preSection.mSectionType != 18) &&
                        (preSection.mSectionType != SectionType.MY_HOME) &&
                        (preSection.mSectionType != SectionType.LIST)) ||
				!updateSectionFront)) {
			return;
		}

		// A visible video chat pauses before another section takes the screen.
		if (videoChatFragment != null && videoChatFragment.isVisible()) {
			videoChatFragment.onPause();
		}

		// Weather and every analytics back end receive the new section's label.
		Weather.setWeather(this, R.id.weatherLayout, false);
		AnalyticsManager.setSection(newsSection.mLabel);

        WhizGoogleAnalytics.logScreenView(newsSection.mLabel, newsSection.mLabel, null, null);

        FirebaseCrashlytics.getInstance().setCustomKey("SECTION_NAME", newsSection.mLabel);

		if (BlueconicManager.getInstance() != null) {
			Blueconic.LogCustomEvent("screen_view", // Event name
					"SectionName=" + newsSection.mLabel);
		}

		// Types 19 and LIVEAUDIO leave the model alone, so it still describes the section beneath
		// them. Every other type gets the new section with no list and time 0 until its content
		// loads.
		if(newsSection.mSectionType != 19
		        && newsSection.mSectionType != SectionType.LIVEAUDIO) {
			SectionContentModel.getInstance().setData(newsSection, null, 0);
		}

		if (newsSection.mSectionType == SectionType.LIVEAUDIO) {

		    // A LIVEAUDIO section has no list of its own, so with no previous section the default
		    // section is loaded underneath the player.
		    if (preSection == null) {
				SectionHandler.loadDefaultSection(true);
            }

		    findViewById(R.id.timeline_settings_layout).setVisibility(View.GONE);
			findViewById(R.id.lastUpdated).setVisibility(View.GONE);

			// An existing player toggles when it already has this URL; otherwise the queue is
			// rebuilt and the new URL requested.
			MiniAudioPlayerFragment audioPlayerFragment = (MiniAudioPlayerFragment) getSupportFragmentManager()
					.findFragmentById(R.id.common_audio_player_fragment_container);
			if (audioPlayerFragment == null) {
				createAudioPlayerUI();
			} else {
				if (AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl().equals(newsSection.mUrl)) {
					audioPlayerFragment.togglePlayPause();
				} else {
					if(mMediaController != null) {
						AudioLibrary.getInstance().clear();
						ArrayList<MediaMetadataCompat> metaData = getAudioMetaData();
						mMediaController.removeQueueItem(null);
						for(MediaMetadataCompat media : metaData) {
							AudioLibrary.getInstance().addAudioItem(media);
							mMediaController.addQueueItem(media.getDescription());
						}
						sendPlaybackRequest(newsSection.mUrl, false);
					}
				}
			}

			// The section is added to the library whichever branch ran above.
			AudioLibrary.getInstance().addLiveAudioSection(newsSection);
			prepareMediaBrowser(newsSection.mUrl);

		} else if (newsSection.mSectionType == SectionType.VIDEO_CHAT) {
			findViewById(R.id.timeline_settings_layout).setVisibility(View.GONE);
			findViewById(R.id.lastUpdated).setVisibility(View.GONE);
			((TextView) findViewById(R.id.sectionName)).setText(newsSection.mLabel);
			// The title and controls are set before loadVideoChatSection, which sets them again.
			loadVideoChatSection(newsSection);
		} else if (newsSection.mSectionType == SectionType.LIST || newsSection.mSectionType == SectionType.TIMELINE) {

			// Each change to a list section may show the home tooltip, up to the limit in
			// showHomePageToolTip.
			showHomePageToolTip();

			// A new list fragment replaces the old one as the single back-stack entry when none
			// exists or this is not an update. An update keeps the fragment and only reloads its
			// content.
			if (sectionFrontFragment == null || !updateSectionFront) {
				clearFragmentBackstack();

				sectionFrontFragment = new SectionFrontFragment();
				getSupportFragmentManager()
						.beginTransaction()
						.setCustomAnimations(R.anim.slide_in_left,
								R.anim.slide_middle_to_right)
						.addToBackStack("SectionFrontFragment")
						.replace(R.id.sfListFragmentContainer,
								sectionFrontFragment, "SectionFrontFragment")
						.commit();
			}
			// The loading state is set before the worker thread starts, so the old list shows as
			// loading.
			sectionFrontFragment.setLoading(true);
			View timelineSettingsLayout = findViewById(R.id.timeline_settings_layout);
			timelineSettingsLayout.setVisibility(
					newsSection.mSectionType == SectionType.TIMELINE ? View.VISIBLE : View.GONE);
			((TextView) findViewById(R.id.sectionName))
					.setText(newsSection.mLabel);
			// updateSectionFront is passed as the force flag, so an update request fetches even
			// when the stored content is still fresh.
			loadSectionContent(updateSectionFront);

		} else if (newsSection.mSectionType == 18) {
			// Type 18 shows the home page and type 19 starts the video player with the section's
			// label and URL.
			showHomePage();
		} else if (newsSection.mSectionType == SectionType.MY_HOME) {
			showMyHomeFragment();
		}
        else if (newsSection.mSectionType == 19) {
            VideoPlayerActivity.startActivity(this, VideoPlayerActivity.VIDEO_ORIGIN_SECTION_FRONT, newsSection.mLabel, newsSection.mUrl,null);
        }
	}

	/**
	 * Builds live items from the favorite stations, all tagged with the stations section id.
	 * Without a stations model or favorites it falls back to the live audio sections, and returns
	 * null when there are none.
	 */
	private ArrayList<MediaMetadataCompat> getAudioMetaData() {

		ArrayList<MediaMetadataCompat> metaData = new ArrayList<>();
		if (StationsModel.getInstance() != null) {
			ArrayList<Station> favStations = StationsModel
					.getInstance().getStationsListImmediate().getFavoriteStationsList();
			if(favStations != null && favStations.size() > 0 ) {
				for (Station s : favStations) {
					// Every station carries the same section, so each queued item reports the
					// stations section.
					SectionHandler.NewsSection sec = StationsModel.getInstance().getSection();
					MediaMetadataCompat meta = new MediaMetadataCompat.Builder()
							.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, s.getStreamUrlAndroid())
							.putLong("SECTION_ID", sec.mSectionId)
							.putString(MediaMetadataCompat.METADATA_KEY_TITLE, s.getDisplayName())
							.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, s.getDescription())
							.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "")
							.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
							.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, s.getStreamUrlAndroid())
							.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, s.getIconUrl())
							.putString("IS_LIVE",String.valueOf(true))
							.build();
					metaData.add(meta);
				}
				return metaData;
			}
		}

		// The fallback uses each section's own id, label, URL and icon.
		ArrayList<SectionHandler.NewsSection> liveAudioSections =
				SectionHandler.getLiveAudioSections();
		if(liveAudioSections == null) {
			return null;
		}
		for(SectionHandler.NewsSection s : liveAudioSections) {
			MediaMetadataCompat meta = new MediaMetadataCompat.Builder()
					.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, s.mUrl)
					.putLong("SECTION_ID", s.mSectionId)
					.putString(MediaMetadataCompat.METADATA_KEY_TITLE, s.mLabel)
					.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "")
					.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "")
					.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
					.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, s.mUrl)
					.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, s.mIconUrl)
					.putString("IS_LIVE",String.valueOf(true))
					.build();

			metaData.add(meta);
		}

		return metaData;
	}

	/**
	 * Reuses one audio front fragment, which replaces the list as the only back-stack entry, then
	 * asks it to load its content.
	 */
	private void loadAudioSectionFrontFragment() {
		try {
			if (audioSectionFrontFragment == null) {
				audioSectionFrontFragment = new AudioSectionFrontFragment();
			}
			// The audio front takes the section front's place on the back stack, so one Back
			// leaves it as on any other section. The section front may still be sliding in: its
			// animation ends first, so its popped view is not left drawn over the audio front.
			if (sectionFrontFragment != null && sectionFrontFragment.getView() != null) {
				sectionFrontFragment.getView().clearAnimation();
			}
			clearFragmentBackstack();

			getSupportFragmentManager().beginTransaction()
					.setCustomAnimations(R.anim.slide_in_left,
							R.anim.slide_middle_to_right)
					.addToBackStack("AudioSectionFrontFragment")
					.replace(R.id.sfListFragmentContainer,
							audioSectionFrontFragment, "AudioSectionFrontFragment")
					.commit();

			// Called straight after the asynchronous commit.
			audioSectionFrontFragment.loadSectionContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On a worker thread it reads the stored update time, fetches when forced or stale and online,
	 * falls back to the cache when nothing came back, stores the result in the model, and updates
	 * the screen on the UI thread. For example, offline with stale content, no fetch is made: the
	 * cached list loads and keeps its stored time.
	 */
	private void loadSectionContent(boolean istimerCall) {
		Thread thread = new Thread() {

			@Override
			public void run() {
				// The section comes from the model that onSectionChanged just filled; a missing
				// section ends the load.
				SectionHandler.NewsSection newsSection = SectionContentModel.getInstance().getSection();

				if(newsSection == null) {
					Log.e("loadSectionContent", "loadSectionContent() section oject is null");
					return;
				}

				// TIMELINE keeps one update time in prefs; every other section uses SectionTable.
				long lastUpdated = -1;
				if (newsSection.mSectionType == SectionType.TIMELINE) {
					lastUpdated = UserPrefs.getTimelineLastUpdated();
				} else {
					lastUpdated =
							SectionTable.getInstance().getLastUpdated(newsSection.mSectionId);
				}

				ArrayList<ContentTable.ContentItem> contentList = null;

				if (istimerCall || Utils.isUpdateNeeded(lastUpdated)) {
					if (NetworkHelper.isNetworkConnected(SectionFrontActivity.this, false)) {
						if (newsSection != null
								&& newsSection.mSectionType == SectionType.TIMELINE) {
							contentList = TimeLineHelper.getTimelineContent(SectionFrontActivity.this, istimerCall);
						} else {
							contentList = NetworkHelper.getSectionContents(
									SectionFrontActivity.this, newsSection, false);
						}
						// Only a non-empty reply advances the time, so an empty reply does not
						// mark the section as fresh.
						if (contentList != null && contentList.size() > 0) {
							lastUpdated = new Date().getTime();
						}
					}
				}

				// An empty or failed fetch falls back to the cache: the timeline cache, or all
				// stored content of the section.
				if (newsSection != null && (contentList == null || contentList.size() == 0)) {
					if (newsSection.mSectionType == SectionType.TIMELINE) {
						contentList = TimeLineHelper.getTimelineContentFromCache(SectionFrontActivity.this);
					} else {
						contentList = ContentTable.getInstance().getAllContentList(newsSection.mSectionId, false);
					}
				}

				// The model is updated off the UI thread, before the screen is told.
				SectionContentModel.getInstance().setData(newsSection, contentList, lastUpdated);

				final ArrayList<ContentTable.ContentItem> finalContentList = contentList;
				// A list whose first item has type 3 hides the timestamp and switches to the audio
				// front; any other list updates the section front.
				SectionFrontActivity.this.runOnUiThread(() -> {

					if (finalContentList != null && !finalContentList.isEmpty()
							&& finalContentList.get(0).getTypeId() == 3) {
						findViewById(R.id.lastUpdated).setVisibility(View.GONE);
						loadAudioSectionFrontFragment();
					} else {
						if (sectionFrontFragment != null) {
							try {
								sectionFrontFragment.updateSection();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		};
		thread.start();
	}

	/**
	 * -1 reads the stored time; any other value is formatted as given. The label is hidden when
	 * there is no section, no list, no time, or an error.
	 */
	private void updateSectionTimestamp(long lastUpdated) {
		TextView tv = findViewById(R.id.lastUpdated);
		SectionContentModel sectionContent = SectionContentModel.getInstance();
		SectionHandler.NewsSection newsSection = sectionContent.getSection();
		ArrayList<ContentTable.ContentItem> contentList =
				sectionContent.getContentList();

		if(newsSection == null ) {
			tv.setVisibility(View.GONE);
		} else {
			try {
				Date d = null;
				// -1 means "look up the stored time". For TIMELINE a stored time of 0 or less hides
				// the label.
				if(lastUpdated == -1) {
					if (contentList == null || contentList.size() == 0) {
						tv.setVisibility(View.GONE);
					} else {
						if(newsSection.mSectionType == SectionType.TIMELINE) {
							long time = UserPrefs.getTimelineLastUpdated();
							if (time > 0) {
								d = new Date(time);
							}
						} else {
							d = new Date(SectionTable.getInstance().getLastUpdated(newsSection.mSectionId));
						}
					}
				} else {
					// For example, a time of 13:05 shows as "Updated: … 13:05" in 24-hour mode and
					// "1:05 PM" otherwise.
					d = new Date(lastUpdated);
				}

				if (d != null) {
					// The 12-hour format is the default, which also covers an unset system
					// setting.
					int hourMode = 0x00;
					try {
						hourMode = Settings.System.getInt(getContentResolver(),
								Settings.System.TIME_12_24);
					} catch (Settings.SettingNotFoundException snfe) {
						Log.w("MF", "updateSectionTimestamp(): could not get system default time format");
					}

					final String timeFormat = "MM/dd/yy h:mm a";
					final String time24Format = "MM/dd/yy H:mm";
					final String lastUpdatedStr = "Updated: ";

					String strDt;

					// 24 HOUR
					if (hourMode == 24) {
						SimpleDateFormat sdfDate = new SimpleDateFormat(
								time24Format, Locale.getDefault());
						strDt = lastUpdatedStr + sdfDate.format(d);
					} else
					// 12 HOUR
					{
						SimpleDateFormat sdfDate = new SimpleDateFormat(
								timeFormat, Locale.getDefault());
						strDt = lastUpdatedStr + sdfDate.format(d);
					}

					tv.setVisibility(View.VISIBLE);
					tv.setText(strDt);

				} else {
					tv.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				tv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only while the tagged settings page is visible, not merely added.
	 */
	public boolean isSettingsFragmentOpen() {
		Fragment f = getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT");
		return f != null && f.isVisible();
	}

	/**
	 * Posted with no delay, so it runs after onCreate. The ad interval in minutes comes from the
	 * interstitial config's app_foreground_freq, replacing the foreground time limit; bad or
	 * non-numeric JSON keeps that limit.
	 */
	public void showAppStartAd() {
	    new Handler(getMainLooper()).postDelayed(() -> {

	        String jsonAds = AppConfig.getInterstitialAds();
	        int appForegroundFreq = AppConfig.getForegroundTimeLimit();
	        try {
	            JSONObject mJsonObject = new JSONObject(jsonAds);
	            String appFreq = mJsonObject.optString("app_foreground_freq");
	            if (!TextUtils.isEmpty(appFreq)) {
	                appForegroundFreq = Integer.parseInt(appFreq);
	            }
	        }
	        catch (Exception ex) {}
	        // The stored push state is read to hold the ad back while the push prompt is still
	        // pending.
	        int isDialogDecided = UserPrefs.getWhizPushEnabled();
	        long adTime = UserPrefs.getAppStartAdTime();
	        long currentTime = System.currentTimeMillis();

	        // For example, a frequency of 30 gives 30 × 60 × 1000 = 1,800,000 ms, so a second ad
	        // needs more than 30 minutes since the last one. An ad time of 0 means none has been
	        // shown yet.
	        if (MFApp.getAppStartAdFlag() && (adTime == 0 || (currentTime - adTime) > (appForegroundFreq * 60 * 1000L))) {
	            if (isDialogDecided != getResources().getInteger(R.integer.pushNotConfigured)) {
	                ForegroundAd.getInstance(SectionFrontActivity.this).showForegroundAd(SectionFrontActivity.this,
	                                                                                     true);
	                // The time is stored and the start flag cleared, so the check above fails
	                // until that flag is set again.
	                UserPrefs.setAppStartAdTime(System.currentTimeMillis());
	                MFApp.setAppStartAdFlag(false);
	            }
	        }
	    }, 0);
	}

	/**
	 * Pull to refresh reloads the current section and rebuilds the alert bars and the table.
	 */
	@Override
	public void onRefresh() {
		if (SectionContentModel.getInstance().getSection() != null) {
			SectionHandler.reloadCurrentSection(true);
		}

		AlertBar
		.createAlerBars(SectionFrontActivity.this,
				R.id.breakingNewsLayout, R.id.liveTVLayout);
		AlertBar.update();

		if (MyHomeSectionModel.getInstance() == null
				|| !MyHomeSectionModel.getInstance().isShowAlerts()) {
			AlertTable.getInstance(this, R.id.alertTableListLayout);
			AlertTable.update();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * The scroll direction comes from the first visible position. For example, moving from 3 to 5
	 * hides the header and shrinks the button; moving from 5 to 3 shows and extends them; an
	 * unchanged position does nothing.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (sectionFrontFragment == null) {
			return;
		}

		if (prevFirstVisibleItem < firstVisibleItem) {
			if (header.getVisibility() != View.GONE) {
				hideHeader();
				expandFloatingSubmitButton(false);
			}
		} else if (firstVisibleItem < prevFirstVisibleItem) {

			if (header.getVisibility() != View.VISIBLE) {
				showHeader();
				expandFloatingSubmitButton(true);
			}
		}

		prevFirstVisibleItem = firstVisibleItem;
	}

	/**
	 * The visibility check keeps the slide animation from replaying on a header that is already
	 * hidden.
	 */
	public void hideHeader() {
		if (header.getVisibility() != View.GONE) {
			Animation a = AnimationUtils
					.loadAnimation(this, R.anim.slide_up_hide);
			header.startAnimation(a);
			header.setVisibility(View.GONE);
		}
	}

	public void showHeader() {
		showHeader(true);
	}

	/**
	 * Same guard for showing; showHeader(false) skips the animation.
	 */
	public void showHeader(boolean showAnimation) {
		if (header.getVisibility() != View.VISIBLE) {

			if (showAnimation) {
				Animation a = AnimationUtils.loadAnimation(this,
						R.anim.slide_down_show);
				header.startAnimation(a);
			}

			header.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reloads whenever called and there is a current section, whatever isChanged holds.
	 */
	@Override
	public void onTimelineSettingsChanged(boolean isChanged) {
		if (SectionContentModel.getInstance().getSection() != null) {
			SectionHandler.reloadCurrentSection(true);
		}
	}

	/**
	 * Needs a home page or a MY_HOME section. The tip appears on the UI thread and fades after
	 * 2000 ms; its fade runnable sits in the container's tag so the menu button can cancel it.
	 */
	public void showHomePageToolTip() {
		if (!SectionHandler.canShowHomePage() && SectionHandler
				.findSectionByType(SectionType.MY_HOME) == null) {
			return;
		}
		// The count grows before the cap check, so calls after the second only raise it.
		toolTipCount = toolTipCount + 1;
		View cl = findViewById(R.id.toolTip_container);
		if(this.toolTipCount > 2) {
			return;
		}

		runOnUiThread(()->cl.setVisibility(View.VISIBLE));
		Runnable showToolTipRunnable= () -> {
			cl.setVisibility(View.GONE);
			Animation a = AnimationUtils.loadAnimation(SectionFrontActivity.this,
					R.anim.fade_out_tooltip);
			cl.startAnimation(a);

		};
		cl.setTag(showToolTipRunnable);
		cl.postDelayed(showToolTipRunnable, 2000);
	}

	/**
	 * Listeners stack, so the most recent one is asked first on Back.
	 */
	public void addOnBackPressedListener(OnBackPressedListener listener) {
		this.onBackPressedListeners.add(listener);
	}

	/**
	 * An empty stack makes this a no-op.
	 */
	public void removeOnBackPressedListener() {
		if(!this.onBackPressedListeners.isEmpty()) {
			this.onBackPressedListeners.pop();
		}
	}

	/**
	 * Once an update has downloaded, a snackbar offers to complete it.
	 */
	@Override
	public void onStateUpdate(@NonNull InstallState state) {
		if (state.installStatus() == InstallStatus.DOWNLOADED) {
			new AppUpdateHelper().popupSnackbarForCompleteUpdate(this,
					findViewById(R.id.section_front_container));
		}
	}

	/**
	 * Restores what showSettingsFragment hid.
	 */
	@Override
	public void onSettingsMenuClosed() {
		header.setVisibility(View.VISIBLE);
		showFloatingSubmitButton();
	}

	/**
	 * When the current list is audio, the audio front's adapter is redrawn, for example to reflect
	 * downloads.
	 */
	@Override
	public void onDownloadFragmentClosed() {
		ArrayList<ContentTable.ContentItem> list =
				SectionContentModel.getInstance().getContentList();
		if (list != null && !list.isEmpty() && list.get(0).getTypeId() == 3) {
			if (audioSectionFrontFragment != null) {
				try {
					audioSectionFrontFragment.getRecyclerView().getAdapter().notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The privacy page is stacked over the list with the header hidden; its closed listener shows
	 * the header again.
	 */
	public void showDNSFragment() {

        PrivacySettingsFragment ft = new PrivacySettingsFragment();
		ft.setDnsClosedListener(() -> {
			header.setVisibility(View.VISIBLE);
		});
		getSupportFragmentManager()
				.beginTransaction()
				.addToBackStack("PRIVACY_SETTINGS_FRAGMENT")
				.setCustomAnimations(R.anim.slide_in_left,
						R.anim.slide_middle_to_right, 0, R.anim.slide_middle_to_left)
				.add(R.id.sfListFragmentContainer, ft, "PRIVACY_SETTINGS_FRAGMENT")
				.commit();

		header.setVisibility(View.GONE);
	}

	/**
	 * Checks the subscription against the stations section, then plays. A station replaces the
	 * library; a content item is appended to it. Other objects only log an event without a URL. A
	 * failed check shows "Login failed!" on the UI thread.
	 */
	public void sendPlaybackRequest(Object contentObj, boolean downloadedContent) {

		Log.d("TEST", "SectionFrontActivity::sendPlaybackRequest()");
		SubscriptionManager.getInstance()
				.validateSubscription(this, StationsModel.getInstance().getSection())
				.addObserver((o, arg) -> {

					Log.d("TEST", "SectionFrontActivity::sendPlaybackRequest().validateSubscription()-" + arg);

					if((boolean) arg) {
						FBAnalytics.EventBuilder eventBuilder = new FBAnalytics.EventBuilder();
						eventBuilder.setEventName("AudioPlayed");
						if (contentObj instanceof Station) {
							Station station = (Station) contentObj;
							eventBuilder
									.add(FBAnalytics.Param.CONTENT_URL, station.getStreamUrlAndroid())
									.add(FBAnalytics.Param.SECTION_NAME, station.getHandleId())
									.add(FBAnalytics.Param.VIDEO_TITLE, station.getDisplayName())
									.add("method", "SectionFront");

							updateAudioLibrary(station, downloadedContent);
							sendPlaybackRequest(station.getStreamUrlAndroid(), downloadedContent);
						} else if (contentObj instanceof ContentTable.ContentItem) {
							// The item's own section names it in analytics and in the library
							// entry.
							ContentTable.ContentItem contentItem = (ContentTable.ContentItem) contentObj;
							SectionHandler.NewsSection sData = SectionHandler.getSection(contentItem.getSectionID());
							eventBuilder
									.add(FBAnalytics.Param.CONTENT_URL, contentItem.getUri())
									.add(FBAnalytics.Param.SECTION_NAME, sData.mLabel)
									.add(FBAnalytics.Param.VIDEO_TITLE, contentItem.getTitle())
									.add("method", "SectionFront");

							updateAudioLibrary(contentItem);
							sendPlaybackRequest(contentItem.getUri(), downloadedContent);
						}

						FBAnalytics.logEvent(eventBuilder.build());
					} else {
						runOnUiThread(()-> {
							Toast.makeText(this,
									"Login failed!",
									Toast.LENGTH_LONG).show();
						});
					}

				});
	}

	/**
	 * Same URL toggles play and pause; any other URL is played. For example, the first call
	 * inflates the player and returns; 800 ms later the retry finds the view and plays. If the
	 * view still does not exist, the retry repeats every 800 ms.
	 */
	private void sendPlaybackRequest(String mediaId, boolean downloadedContent) {
		if (createAudioPlayerUI()) {
			// retry once the mini audio player has been inflated
			sfListFragmentContainer.postDelayed(()->
					sendPlaybackRequest(mediaId, downloadedContent), 800);
			return;
		}

		MiniAudioPlayerFragment audioPlayerFragment =
				(MiniAudioPlayerFragment) getSupportFragmentManager()
						.findFragmentById(R.id.common_audio_player_fragment_container);

		// Compared with the URL the view model reports as now playing.
		if (mediaId.equals(AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl())) {
			audioPlayerFragment.togglePlayPause();
		} else {
			audioPlayerFragment.playAudio(mediaId, downloadedContent);
		}
	}

	/**
	 * Appends the item to the library, then rebuilds the queue.
	 */
	private void updateAudioLibrary(ContentTable.ContentItem ci) {
		SectionHandler.NewsSection section = SectionHandler.getSection(ci.getSectionID());
		AudioLibrary.getInstance().addAudioItem(section, ci);
		addAudioLibraryItemsToPlayQueue();
	}

	/**
	 * Clears the library first, so the station becomes its only item.
	 */
	private void updateAudioLibrary(Station station, boolean downloadedContent) {
		AudioLibrary.getInstance().clear();
		AudioLibrary.getInstance().addAudioItem(station, downloadedContent);
		addAudioLibraryItemsToPlayQueue();
	}

	/**
	 * Without a browser or controller, the browser is prepared instead, and its onChildrenLoaded
	 * queues the library items later. Otherwise the queue is replaced with every library item.
	 */
	public void addAudioLibraryItemsToPlayQueue() {
		if(mMediaBrowserHelper == null
				|| mMediaController == null) {
			prepareMediaBrowser(null);
			return;
		}
		// A failure of the removal is only logged; the items are still appended.
		try {
			mMediaController.removeQueueItem(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		List<MediaBrowserCompat.MediaItem> mediaItems
				= AudioLibrary.getInstance().getMediaItems();
		for (MediaBrowserCompat.MediaItem m : mediaItems) {
			mMediaController.addQueueItem(m.getDescription());
		}
	}

	/**
	 * Only moves of more than 10 px change the header. For example, scrollY going from 100 to 85
	 * shows it, and going from 100 to 95 leaves it.
	 */
	@Override
	public void onScrollChange(View scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
		if ((oldScrollY - scrollY) > 10) {
			showHeader();
		} else if ((scrollY - oldScrollY) > 10) {
			hideHeader();
		}
	}

	/**
	 * Called by the my-home page: a scroll down shows the header and a scroll up hides it.
	 */
	@Override
	public void onScrollDown() {
		showHeader();
	}

	@Override
	public void onScrollUp() {
		hideHeader();
	}

	/**
	 * Returns true when fine location is granted. Otherwise it shows the geofence dialog for
	 * coarse and fine location and returns false; the request code is 112 when background access
	 * follows, else 0.
	 */
	public boolean checkFineLocationPermissions(boolean bgLocationPermissionNeeded) {
		if (ActivityCompat.checkSelfPermission(MFApp.getContext(),
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

			int requestCode = bgLocationPermissionNeeded ?
					112 : 0;
            String[] permissions = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION };
            showLocationPermissionDialog(permissions, requestCode, true);

			return false;
		}

		return true;
	}

	/**
	 * Asks for background location with request 112 and returns false until it is granted.
	 */
	public boolean checkBGLocationPermissionsV29(boolean multipleRequest) {
		String locationPermission = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
		if (ActivityCompat.checkSelfPermission(MFApp.getContext(),
				locationPermission) != PackageManager.PERMISSION_GRANTED) {

			showLocationPermissionDialog(new String[]{locationPermission},
					112, multipleRequest);
			return false;
		}

		return true;
	}

	/**
	 * Without the geofence dialog it requests at once. With it, a dialog explains first. On API 29
	 * and above, once the dialog was shown before, the system rationale decides whether another
	 * request can be made; when none can, the positive button opens the app's settings page.
	 */
	private void showLocationPermissionDialog(String[] permissions, int requestCode,
										  boolean useGeofenceDialog) {
		boolean canRequestPermissions = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (!useGeofenceDialog) {
				ActivityCompat.requestPermissions(this, permissions, requestCode);
				return;
			}

			if (UserPrefs.isLocationPermissionDialogShown()) {
				canRequestPermissions = shouldShowRequestPermissionRationale(permissions[0]);
			}
		} else {
			if (!useGeofenceDialog) {
				ActivityCompat.requestPermissions(this, permissions, requestCode);
				return;
			}
		}

		LocationPermissionDialogFragment permDialogFragment =
				new LocationPermissionDialogFragment();
		boolean finalCanRequestPermissions = canRequestPermissions;
		permDialogFragment.setLocationPermissionDialogEventListener(new LocationPermissionDialogFragment.LocationPermissionEventListener() {
			@Override
			public void onPositiveButtonClicked() {
				// Both buttons store that the dialog was shown, which initGeofenceIfNeeded reads.
				UserPrefs.setLocationPermissionDialogShown();
				if (finalCanRequestPermissions) {
					ActivityCompat.requestPermissions(SectionFrontActivity.this, permissions, requestCode);
				} else {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", getPackageName(), null);
					intent.setData(uri);
					startActivity(intent);
				}
			}

			@Override
			public void onNegativeButtonClicked() {
				// Declining moves straight on to the update check.
				UserPrefs.setLocationPermissionDialogShown();
				mAppUpdater.checkForUpdate(SectionFrontActivity.this);
			}
		});
		permDialogFragment.setCancelable(false);
		permDialogFragment.show(getSupportFragmentManager(),
				permDialogFragment.getClass().getName());
	}

	/**
	 * The floating button appears only with the remote ISAY flag on and an ISAY section present.
	 * Its label and click target come from that section, and it is colored from the app color
	 * scheme.
	 */
	private void createFloatingSubmitButton() {
		if(!RemoteConfig.useCustomISay()) {
			return;
		}
		// The button exists only when the remote flag is on and there is an ISAY section. Its
		// label and target come from that section.
		final SectionHandler.NewsSection section = SectionHandler
				.findSectionByType(SectionType.ISAY);
		if (section == null) {
			return;
		}

		int bgColor = AppConfig.getAppColorScheme();
		boolean isDarkColor = UIUtils.isColorDark(bgColor);

		RelativeLayout sfContainer = findViewById(R.id.section_front_container);
		ExtendedFloatingActionButton fabButton = (ExtendedFloatingActionButton)
				LayoutInflater.from(this).inflate(R.layout.floating_submit_button,
						sfContainer, false);

		fabButton.setBackgroundTintList(ColorStateList.valueOf(bgColor));
		// Ripple lightness moves 0.3 toward the middle: 0.2 becomes 0.5, 0.9 becomes 0.6, and
		// exactly 0.5 becomes 0.8.
		float[] hslColor = new float[3];
		ColorUtils.colorToHSL(bgColor, hslColor);
		float lightness = hslColor[2];
		if (lightness < 0.5) {
			hslColor[2] = (float)(lightness + 0.3);
		} else if (lightness > 0.5) {
			hslColor[2] = (float)(lightness - 0.3);
		} else {
			hslColor[2] = (float)(lightness + 0.3);
		}
		fabButton.setRippleColor(ColorStateList.valueOf(ColorUtils.HSLToColor(hslColor)));
		fabButton.setText(section.mLabel);
		// White text and icon on a dark background, black on a light one.
		fabButton.setTextColor(isDarkColor ? Color.WHITE : Color.BLACK);
		fabButton.setIconTint(ColorStateList.valueOf(isDarkColor ? Color.WHITE : Color.BLACK));
		fabButton.setOnClickListener(v ->
				SectionSelectorFragment.loadSection(section, SectionFrontActivity.this));

		// hideFloatingSubmitButton, showFloatingSubmitButton and expandFloatingSubmitButton find
		// it by btnSubmit, so they do nothing when it was never added.
		sfContainer.addView(fabButton);
	}

	private void hideFloatingSubmitButton() {
		RelativeLayout sfContainer = findViewById(R.id.section_front_container);
		ExtendedFloatingActionButton fabButton = sfContainer.findViewById(R.id.btnSubmit);
		if (fabButton != null) {
			fabButton.hide();
		}
	}

	private void showFloatingSubmitButton() {
		RelativeLayout sfContainer = findViewById(R.id.section_front_container);
		ExtendedFloatingActionButton fabButton = sfContainer.findViewById(R.id.btnSubmit);
		if (fabButton != null) {
			fabButton.show();
		}
	}

	/**
	 * Extends or shrinks only when the state differs, so repeated scroll calls do not restart the
	 * animation.
	 */
	private void expandFloatingSubmitButton(boolean expand) {
		RelativeLayout sfContainer = findViewById(R.id.section_front_container);
		ExtendedFloatingActionButton fabButton = sfContainer.findViewById(R.id.btnSubmit);
		if (fabButton != null) {
			if (expand) {
				if(!fabButton.isExtended()) {
					fabButton.extend();
				}
			} else {
				if(fabButton.isExtended()) {
					fabButton.shrink();
				}
			}
		}
	}

	/**
	 * Needs a connection and an Auth0 login. A failed check clears every stored Auth0 field and
	 * the products table, leaving the user logged out.
	 */
	private void validateAuth0User() {
		if(!NetworkHelper.isNetworkConnected(this, true)) {
			return;
		}
		if (UserPrefs.isAuth0LoggedIn()) {
			((MFApp) getApplicationContext()).validateAuth0Credentials(this,
					new Auth0LoginListener() {
						@Override
						public void onLoginFailure() {
							// logout
							UserPrefs.setAuth0LoggedInStatus(false);
							UserPrefs.setAuth0AccessToken("");
							UserPrefs.setAuth0UserEmailID("");
							UserPrefs.setAuth0UserName("");
							UserPrefs.setAuth0UserID("");
							UserPrefs.setExpiryDate("");
							UserPrefs.setProductCode("");
							ProductsTable productsTable = new ProductsTable();
							productsTable.deleteAll();
						}
					}, false);
		}
	}

    /**
     * Auto-start runs only while no mini player exists, so content displayed again after the
     * player is up does not restart the radio.
     */
    @Override
    public void onSectionContentDisplayed(boolean isSearching) {
		if (findViewById(R.id.miniAudioPlayer) == null) {
			autoStartLiveRadioPlayer();
		}
    }

	/**
	 * An empty geofence URL passes "" to initGeofence. Before the location dialog was ever shown,
	 * the permission check runs, may prompt, and starts geofencing once fine location is granted.
	 * Afterwards, geofencing starts only with background location, or with fine location before
	 * API 29.
	 */
	private void initGeofenceIfNeeded() {
		String geofenceUrl = AppConfig.getGeofenceUrl();
		if (!TextUtils.isEmpty(geofenceUrl)) {
			if (!UserPrefs.isLocationPermissionDialogShown()) {
				if (checkFineLocationPermissions(true)) {
					((MFApp) getApplicationContext())
							.initGeofence(geofenceUrl + Utils.getCurrentPubId() + "/");
				}
			} else if (ActivityCompat.checkSelfPermission(MFApp.getContext(),
					Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
					|| (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
					&& ActivityCompat.checkSelfPermission(MFApp.getContext(),
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				((MFApp) getApplicationContext())
						.initGeofence(geofenceUrl + Utils.getCurrentPubId() + "/");
			}
		} else {
			((MFApp) getApplicationContext()).initGeofence("");
		}
	}

	/**
	 * Registered in onResume while the enableAlarm resource is true.
	 */
	public class AlarmBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// A bottom-sheet request shows the alarm sheet and is then handled as a PLAY
				// action.
				String action = intent.getAction();
				if ("show_bottom_sheet".equals(action)) {
					// the alarm rang with the app in front: its sheet, and the radio as from the notification
					new AlarmBottomDialog().show(getSupportFragmentManager(), "bottomSheet");
					action = NOTIFY_ALARM_PLAY;
				}
				// PLAY replaces the library with the auto-start item, rebuilds the queue and
				// requests playback through the URL overload, which toggles when the URL is
				// already playing.
				if(NOTIFY_ALARM_PLAY.equals(action)) {
					MediaMetadataCompat meta = AudioAutoStartHelper.getAudioMetaData();
					AudioLibrary.getInstance().clear();
					AudioLibrary.getInstance().addAudioItem(meta);
					addAudioLibraryItemsToPlayQueue();
					String mediaUrl = meta.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
					sendPlaybackRequest(mediaUrl, false);
				} else if(NOTIFY_ALARM_STOP.equals(action)) {
					// STOP pauses through the browser's transport controls when a browser exists;
					// any failure is only logged.
					if (mMediaBrowserHelper != null) {
						mMediaBrowserHelper.getTransportControls().pause();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
