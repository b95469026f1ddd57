/*
 * Full-screen video player screen that other screens open through static startActivity helpers,
 * which refuse to launch when offline and otherwise pack the video source, an origin code, the
 * section and an optional preroll ad into intent extras. On creation, initializePlayer reads those
 * extras into a VideoInfo, choosing the ad tag and logging analytics per origin, then binds a
 * WhizVideoPlayer to the layout's views, wraps it in a VideoAdsWrapper and asks the wrapper to
 * request ads and play. Lifecycle callbacks pause and resume the player, add and remove its cast
 * listener, and save the content time per asset key so a later play of the same section-front
 * asset can start from there. The activity is also the player's state listener: errors show a
 * snackbar, the login button opens a login flow, and completion plays a closing animation that
 * ends in finish(), which routes push-opened videos back to the section front.
 */
package com.calvabex.exoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.snackbar.Snackbar;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.MediaViewerActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.activity.SubscriptionActivity;
import com.calvabex.ads.PrerollAdProperties;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.Blueconic;
import com.calvabex.analytics.BlueconicManager;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.castutils.ChromeCastUtils;
import com.calvabex.database.ContentTable;
import com.calvabex.fragments.LoginDialogFragment;
import com.calvabex.fragments.PayMeterDialogFragment;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.BrowserLoginListener;
import com.calvabex.presenter.DefaultAuth0LoginListener;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SharingHelper;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Objects;

public class VideoPlayerActivity extends MFFragmentActivity implements View.OnClickListener,
        PayMeterDialogFragment.OnPaymeterDialogEventListener, WhizVideoPlayer.VideoPlayerStateListener {
    /**
     * Origin codes, passed in the VIDEO_ORIGIN extra; readIntentExtras picks the data source and
     * analytics labels by this value, and finish() treats the push origin specially.
     */
    public static final int VIDEO_ORIGIN_SECTION_FRONT = 0;
    public static final int VIDEO_ORIGIN_ALERT_TABLE = 1;
    public static final int VIDEO_ORIGIN_MEDIA_VIEWER = 2;
    public static final int VIDEO_ORIGIN_PUSH_NOTIFICATION = 3;
    public static final int VIDEO_ORIGIN_VIDEO_SECTION = 4;

    /**
     * Intent extra keys written by the private startActivity and read back in readIntentExtras and
     * finish().
     */
    public static final String VIDEO_URL = "VIDEO_URL";
    public static final String SHARE_URL = "SHARE_URL";
    public static final String VIDEO_TITLE = "VIDEO_TITLE";
    public static final String VIDEO_ORIGIN = "VIDEO_ORIGIN";
    public static final String VIDEO_CONTENT_ITEM = "VIDEO_CONTENT_ITEM";
    public static final String STORY_URL = "STORY_URL";
    public static final String NEWS_SECTION = "NEWS_SECTION";
    public static final String PREROLL_AD_URL = "PREROLL_AD_URL";

    /**
     * Stays at section front when the intent carries no origin, because readIntentExtras uses the
     * same default in getIntExtra.
     */
    int mVideoOrigin = VIDEO_ORIGIN_SECTION_FRONT;
    boolean mIsPaymeterDialogShown = false;

    private VideoAdsWrapper mAdsWrapper;
    private SeekBar mSeekBar;
    private WhizVideoPlayer mVideoPlayer;
    /**
     * Content position per asset key, written in onPause from the ads wrapper's content time and
     * read by playVideo; it lives only as long as this activity instance.
     */
    private final HashMap<String, Long> mBookmarks = new HashMap<>();
    private ContentTable.ContentItem mVideoContentItem = null;
    private VideoInfo mVideoInfo = null;
    private String mSharingUrl = null;
    private final String mSFSectionName = null;

    // Static helper methods for starting this activity from other activities.
    public static void startActivity(Context context, String storyUrl,
                                     MediaViewerActivity.Media media, SectionHandler.NewsSection section) {
        // A media-viewer item supplies caption, video URL and share URL; the origin is fixed to
        // VIDEO_ORIGIN_MEDIA_VIEWER so the title is later split for a section name.
        VideoPlayerActivity.startActivity(context, VIDEO_ORIGIN_MEDIA_VIEWER, media.caption, media.url, media.share_url,
                storyUrl, section, null, null);
    }

    public static void startActivity(Context context, int origin, ContentTable.ContentItem contentItem,
                                     SectionHandler.NewsSection section) {
        // Title and URLs stay null here; readIntentExtras takes them from the content item, but
        // only when origin is VIDEO_ORIGIN_SECTION_FRONT.
        VideoPlayerActivity.startActivity(context, origin, null, null, null,
                null, section, contentItem, null);
    }

    public static void startActivity(Context context, int origin, String title, String videoUrl, String shareUrl) {
        VideoPlayerActivity.startActivity(context, origin, title, videoUrl, shareUrl,
                null, null, null, null);
    }

    /** With the preroll ad (the same kind of value as a section's preroll) to play first. */
    public static void startActivity(Context context, int origin, String title, String videoUrl, String shareUrl, String adUrl) {
        VideoPlayerActivity.startActivity(context, origin, title, videoUrl, shareUrl,
                null, null, null, adUrl);
    }

    private static void startActivity(Context context, int origin, String title, String videoUrl, String shareUrl,
                                      String storyUrl, SectionHandler.NewsSection section, ContentTable.ContentItem contentItem, String adUrl) {
        // Offline launches stop here with a toast, so the activity is never started and the caller
        // gets no other signal.
        if (!NetworkHelper.isNetworkConnected(context, false)) {
            Toast.makeText(context, "Internet connection is needed to play videos. Please check the network connection!",
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(VIDEO_ORIGIN, origin);
        intent.putExtra(VIDEO_TITLE, title);
        intent.putExtra(VIDEO_URL, videoUrl);
        intent.putExtra(STORY_URL, storyUrl);
        intent.putExtra(SHARE_URL, shareUrl);
        intent.putExtra(NEWS_SECTION, section);
        intent.putExtra(VIDEO_CONTENT_ITEM, contentItem);
        intent.putExtra(PREROLL_AD_URL, adUrl);

        // Starting an activity from a non-Activity context, such as an application or service
        // context, needs FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP is added with it.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_activity);

        AnalyticsManager.initAnalytics(this);
        // Registers the root view for clicks; onClick only acts on the back and share ids, so taps
        // elsewhere on the root do nothing.
        findViewById(R.id.root).setOnClickListener(this);

        initializePlayer();
    }

    /**
     * Builds mVideoInfo from the current intent, and initializePlayer depends on it being set
     * before the title, player and ads wrapper read it.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();

        mVideoOrigin = intent.getIntExtra(VIDEO_ORIGIN, VIDEO_ORIGIN_SECTION_FRONT);

        SectionHandler.NewsSection section = (SectionHandler.NewsSection) intent.getSerializableExtra(VideoPlayerActivity.NEWS_SECTION);
        PrerollAdProperties adProperties;
        // Preroll choice: an explicit PREROLL_AD_URL extra wins, then the default properties when
        // no section was passed, then the section's own preroll URL; a null properties result
        // means no ad tag.
        if (intent.getStringExtra(PREROLL_AD_URL) != null) {
            adProperties = PrerollAdProperties.forSection(intent.getStringExtra(PREROLL_AD_URL));
        } else if (section == null) {
            adProperties = PrerollAdProperties.getDefaultProperties();
        } else {
            adProperties = PrerollAdProperties.forSection(section.mPrerollAdUrl);
        }
        String adUnitUrl = (adProperties == null) ? null : adProperties.getVideoAdCode();

        String sectionName, storyUrl, videoTitle, videoUrl = "", assetKey, apiKey, assetId, author;
        storyUrl = intent.getStringExtra(VideoPlayerActivity.STORY_URL);
        String logAction;
        String pageTitle;

        String thumbnailPath = null;

        // Section-front videos come from the serialized content item, which also supplies share
        // URL and thumbnail; every other origin reads title, URL and share URL from separate
        // extras.
        if (mVideoOrigin == VIDEO_ORIGIN_SECTION_FRONT) {
            mVideoContentItem = (ContentTable.ContentItem) intent.getSerializableExtra(VideoPlayerActivity.VIDEO_CONTENT_ITEM);

            videoTitle = "";
            if (mVideoContentItem != null) {
                videoTitle = Utils.stripHTMLTags(mVideoContentItem.getTitle());
                if (videoTitle == null)
                    videoTitle = "";

                videoUrl = mVideoContentItem.getUri();
                mSharingUrl = mVideoContentItem.getShareUrl();
                thumbnailPath = mVideoContentItem.getIconPath();
            }
        } else {
            videoTitle = intent.getStringExtra(VideoPlayerActivity.VIDEO_TITLE);
            videoUrl = intent.getStringExtra(VideoPlayerActivity.VIDEO_URL);
            mSharingUrl = intent.getStringExtra(VideoPlayerActivity.SHARE_URL);
        }

        // Query flags on the video URL can override the ad: nopreroll=1 drops it, while a
        // videoVastUrl parameter replaces it and is cut off the URL, so v.mp4?videoVastUrl=x%3Dy
        // yields ad tag x=y and video URL v.mp4. A failure here is printed and leaves whatever
        // values were set before it.
        try {
            Uri videoUri = Uri.parse(videoUrl);

            String s = videoUri.getQueryParameter("nopreroll");

            if (s != null && s.equals("1")) {
                // No pre-roll for this.
                adUnitUrl = null;
            } else {
                s = videoUri.getQueryParameter("videoVastUrl");
                if (s != null && s.length() > 0) {
                    adUnitUrl = URLDecoder.decode(s, "UTF-8");
                    // The cut searches for the literal "?videoVastUrl=", so it matches only when
                    // that parameter comes first in the query.
                    videoUrl = videoUrl.substring(0, videoUrl.indexOf("?videoVastUrl="));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (BlueconicManager.getInstance() != null) {
            Objects.requireNonNull(BlueconicManager.getInstance());
            Blueconic.LogCustomEvent("video_view", videoUrl);
        }

        // Each origin sets the section name, log action and page title used below, plus the DAI
        // asset and API keys; only the section-front branch reads real keys from the content item,
        // all others use empty strings.
        switch (mVideoOrigin) {
            case VIDEO_ORIGIN_SECTION_FRONT:
                sectionName = (section == null) ? "" : section.mLabel;
                // This branch reads the content item directly; any exception it raises is caught
                // by the try in initializePlayer, which then skips the rest of setup.
                assetId = mVideoContentItem.getAssetId();
                logAction = "";
                pageTitle = "";

                assetKey = mVideoContentItem.getDaiAssetKey();
                apiKey = mVideoContentItem.getDaiApikey();

                WhizGoogleAnalytics.logSectionVideoEvent(videoUrl, sectionName, storyUrl, videoTitle, assetId);

                author = mVideoContentItem.getAuthor();

                // Subscriber status is taken from the content item before the page view is logged,
                // so that page view carries it.
                AnalyticsManager.setUserSubscriberStatus(Subscription.getStatusForAnalytics(mVideoContentItem));
                AnalyticsManager.logPageView(this, videoTitle, videoUrl, sectionName, author);

                FBAnalytics.logEvent(
                        new FBAnalytics.EventBuilder("VideoPlayed")
                                .add(FBAnalytics.Param.CONTENT_URL, videoUrl)
                                .add(FBAnalytics.Param.VIDEO_TITLE, videoTitle)
                                .add(FBAnalytics.Param.SECTION_NAME, sectionName)
                                .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, "DIRECT")
                                .add("method", "SectionFront")
                                .build());
                break;
            case VIDEO_ORIGIN_VIDEO_SECTION:
                sectionName = "";
                logAction = "Section Video Played";
                pageTitle = videoTitle;
                assetKey = "";
                apiKey = "";
                break;
            case VIDEO_ORIGIN_PUSH_NOTIFICATION:
                PushMessageHandler.logPushOpenedEvent(this, intent);

                sectionName = "Push Video";
                logAction = "Push Video Played";
                pageTitle = logAction;
                assetKey = "";
                apiKey = "";
                break;

            case VIDEO_ORIGIN_MEDIA_VIEWER:
                // The section name is the text before the first colon: "Sports: Game recap" gives
                // "Sports", a title without a colon gives the whole title, and a title of just ":"
                // splits to an empty array, so the index fails and the name falls back to "".
                try {
                    sectionName = videoTitle.split(":")[0];
                } catch (Exception e) {
                    sectionName = "";
                    e.printStackTrace();
                }

                logAction = "Article Video Played";
                pageTitle = sectionName;
                assetKey = "";
                apiKey = "";

                break;

            case VIDEO_ORIGIN_ALERT_TABLE:
                sectionName = "Alert Table";
                logAction = "Alert Table Video Played";
                pageTitle = logAction;

                assetKey = "";
                apiKey = "";

                break;

            default:
                sectionName = "";
                logAction = "";
                pageTitle = "";
                assetKey = "";
                apiKey = "";
                break;
        }

        // Section-front plays were already logged inside their branch; the other origins get a
        // generic video event and a page view with an empty author here.
        if (mVideoOrigin != VIDEO_ORIGIN_SECTION_FRONT) {
            WhizGoogleAnalytics.logEvent("Video Interactions", logAction, videoUrl,
                    sectionName, storyUrl, null);
            AnalyticsManager.logPageView(this, videoTitle, videoUrl, sectionName, "");
        }

        // Every origin logs a screen view, using the page title chosen in the switch.
        WhizGoogleAnalytics.logScreenView(videoUrl, pageTitle, null, null);

        mVideoInfo = new VideoInfo(videoUrl, videoTitle);
        mVideoInfo.setThumbnailUrl(thumbnailPath);
        // Captions come only from a section-front content item; other origins play without a
        // captions URL.
        mVideoInfo.setCaptionsUrl(mVideoOrigin == VIDEO_ORIGIN_SECTION_FRONT && mVideoContentItem != null ? mVideoContentItem.getDfxpUri() : null);
        mVideoInfo.setAssetKey(assetKey);
        mVideoInfo.setApiKey(apiKey);

        // An ad tag is set only when there is no DAI asset key; section-front items with an asset
        // key get no client-side ad tag, while every other origin, having an empty key, keeps the
        // tag.
        if (TextUtils.isEmpty(assetKey)) {
            mVideoInfo.setAdTagUrl(adUnitUrl);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Tears down the current player, ads loader and resume position before setIntent, so later
        // reads of getIntent(), as in finish() or a later initializePlayer, see the new extras
        // instead of the old ones.
        mVideoPlayer.release();
        mVideoPlayer.releaseAdsLoader();
        mVideoPlayer.clearResumePosition();

        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mVideoPlayer != null) {
            // Restarts playback only if a stream was already requested and is not playing, so a
            // pause taken in onPause is undone when the screen returns.
            if (mVideoPlayer.isStreamRequested() && !mVideoPlayer.isPlaying()) {
                mVideoPlayer.resumeVideo();
            }

            // Pairs with removeCastListener in onPause, so the cast listener is attached only
            // while this screen is in the foreground.
            mVideoPlayer.prepareCastListener();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result from the cast screen: a missing intent or a non-OK result closes the player.
        // Otherwise the returned seekbar progress becomes the resume position, and a value of
        // exactly 100 also closes it, while 40, say, updates the play/pause button.
        if (requestCode == WhizVideoPlayer.CHROME_CAST) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    int viewerPos = data.getIntExtra("seekbar_progress", 0);

                    mVideoPlayer.setResumePosition(viewerPos);

                    if (viewerPos == 100) {
                        finish();
                    } else {
                        mVideoPlayer.updatePlayPauseButton();
                    }
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mVideoPlayer != null && mVideoPlayer.isPlaying()) {
            mVideoPlayer.pause();
        }

        if (mAdsWrapper != null) {
            // Saves the content time under the current asset key; playVideo reads it back only for
            // section-front videos with a non-empty asset key.
            mBookmarks.put(mVideoInfo.getAssetKey(), mAdsWrapper.getContentTime());
        }

        if (mVideoPlayer != null) {
            mVideoPlayer.removeCastListener();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape hides the status bar and portrait shows it again, using the insets controller
        // on API 30 and above and FLAG_FULLSCREEN below; any other orientation value leaves the
        // window as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final WindowInsetsController insetsController = getWindow().getInsetsController();
                if (insetsController != null) {
                    insetsController.hide(WindowInsets.Type.statusBars());
                }
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final WindowInsetsController insetsController = getWindow().getInsetsController();
                if (insetsController != null) {
                    insetsController.show(WindowInsets.Type.statusBars());
                }
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

    }

    @Override
    public void finish() {
        // For push-opened videos, closing goes to the section front instead of returning to
        // wherever the push came from.
        if (mVideoOrigin == VIDEO_ORIGIN_PUSH_NOTIFICATION) {
            SectionHandler.NewsSection section = (SectionHandler.NewsSection) getIntent().getSerializableExtra(VideoPlayerActivity.NEWS_SECTION);

            // Without a section extra, the VIDEO_URL extra is looked up as a story URL in the
            // content table, and the matching item's section id gives the section.
            if (section == null) {
                String storyUrl = getIntent().getStringExtra(VideoPlayerActivity.VIDEO_URL);
                if (storyUrl != null) {
                    ContentTable.ContentItem item = ContentTable.getInstance().findStoryContentByUrl(storyUrl);
                    if (item != null)
                        section = SectionHandler.getSection(item.getSectionID());
                }
            }

            // Storing the section as the last open one lets the section front show it; with no
            // section found, the saved value is left unchanged.
            if (section != null)
                UserPrefs.setLastOpenSectionId(section.mSectionId);

            Intent intent = new Intent(this, SectionFrontActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a section front already in the task, clearing the
            // activities above it, rather than stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

        super.finish();
    }

    @Override
    public void onDestroy() {
        // The player is released before being destroyed, and the references are cleared so later
        // callbacks find a null player.
        if (mVideoPlayer != null) {
            mVideoPlayer.release();
            mVideoPlayer.destroy();
            mVideoPlayer = null;
            mSeekBar = null;
        }

        if (mAdsWrapper != null) {
            mAdsWrapper.release();
            mAdsWrapper = null;
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked: granted retries the whole player setup, while
        // denied or empty results show a toast and close the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission granted.
            initializePlayer();
        } else {
            // Permission denied
            showToast(R.string.storage_permission_denied);
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The player gets the key event first, and the activity's default handling runs only if
        // the player does not consume it.
        if (mVideoPlayer != null)
            return mVideoPlayer.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        else
            return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            onBackPressed();
        } else if (id == R.id.share) {
            // Shares the URL that readIntentExtras took from the content item or the SHARE_URL
            // extra, with the title from mVideoInfo.
            new SharingHelper(this)
                    .setTitle(mVideoInfo.getVideoTitle())
                    .setContentUrl(mSharingUrl)
                    .setContentType("Video")
                    .share();
        }
    }

    /**
     * Setup order matters: readIntentExtras must run first because the title view, player and ads
     * wrapper all read mVideoInfo. Any exception is printed and the remaining steps, including
     * playVideo, are skipped.
     */
    private void initializePlayer() {
        try {
            Blueconic.LogPageView(this, getClass().getSimpleName());

            readIntentExtras();

            TextView titleTextView = (TextView) findViewById(R.id.title);
            titleTextView.setText(mVideoInfo.getVideoTitle());

            // The player is created once and kept; on later calls only its views and VideoInfo are
            // rebound.
            if (mVideoPlayer == null) {
                mVideoPlayer = new WhizVideoPlayer(this, false);
                mVideoPlayer.setPlayerStateListener(this);
            }

            mVideoPlayer.setPlayerView((PlayerView) findViewById(R.id.player_view));
            mVideoPlayer.setHeaderLayout(findViewById(R.id.titleLayout));
            mVideoPlayer.setProgressBar(findViewById(R.id.busyIcon));
            mVideoPlayer.setCCbutton(findViewById(R.id.cc_button));
            mVideoPlayer.setVideoInfo(mVideoInfo);

            // A new ads wrapper is built on each call, with the video URL as its fallback.
            mAdsWrapper = new VideoAdsWrapper(this, mVideoPlayer, (ViewGroup) findViewById(R.id.adUiContainer));
            mAdsWrapper.setFallbackUrl(mVideoInfo.getVideoUrl());
            mAdsWrapper.setLogger(Utils::log);

            // The media route button and cast seek bar are shown only when Chromecast is
            // configured; otherwise the button is hidden.
            if (ChromeCastUtils.isChromeCastConfigured(this)) {
                mSeekBar = findViewById(R.id.cast_seekbar);
                findViewById(R.id.media_route_button).setVisibility(View.VISIBLE);
                ChromeCastUtils.setUpChromecastButton(this, false);
            } else {
                findViewById(R.id.media_route_button).setVisibility(View.GONE);
            }

            playVideo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playVideo() {
        // Playback starts at 0 unless a section-front video with an asset key has a saved bookmark
        // from onPause.
        long contentPos = 0;

        if (mVideoOrigin == VIDEO_ORIGIN_SECTION_FRONT && !TextUtils.isEmpty(mVideoInfo.getAssetKey())) {
            if (mBookmarks.containsKey(mVideoInfo.getAssetKey())) {
                try {
                    // Unboxing a null stored value would throw, and the catch then falls back to
                    // position 0.
                    contentPos = mBookmarks.get(mVideoInfo.getAssetKey());
                } catch (Exception e) {
                    contentPos = 0;

                    e.printStackTrace();
                }
            }
        }

        // Hands the asset key, API key and start position to the ads wrapper, which requests ads
        // and then plays the content.
        mAdsWrapper.requestAndPlayAds(mVideoInfo.getAssetKey(), mVideoInfo.getApiKey(), contentPos);
    }

    private void showToast(int resourceId) {
        showToast(getString(resourceId));
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Picks a login route: when no paywall is asked for and in-app purchase is used, the
     * subscription screen opens; otherwise the configured login type selects browser login for
     * piano, Auth0 login for auth0, and the login dialog for anything else. Every path returns
     * true, including the early exits when offline.
     */
    public boolean showLoginPage(boolean showPaywall) {
        boolean useIAP = IABConfig.useIAP(this);

        if (!showPaywall && useIAP) {
            Intent intent = new Intent(this, SubscriptionActivity.class);
            intent.putExtra("CallerActivity", StoryViewActivity.class);
            startActivity(intent);
        } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
            if (!NetworkHelper.isNetworkConnected(this, true)) {
                return true;
            }

            // The flag is set before leaving the app for the external browser login.
            MFFragmentActivity.leaveCalled = true;
            ((MFApp) getApplication()).doBrowserLogin(this, null, new BrowserLoginListener() {
                @Override
                public void onLoginSuccess() {
                    Blueconic.onLoginSuccess(VideoPlayerActivity.this);
                }

                @Override
                public void onLoginFailure() {
                }
            });
        } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
            if (!NetworkHelper.isNetworkConnected(this, true)) {
                return true;
            }

            MFFragmentActivity.leaveCalled = true;

            ((MFApp) getApplication()).doAuth0Login(this, new DefaultAuth0LoginListener(), UserPrefs.isAuth0LoggedIn());
        } else {
            LoginDialogFragment loginDialog = new LoginDialogFragment();

            loginDialog.show(getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
        }

        return true;
    }

    @Override
    public void onPaymeterDismissed() {
    }

    @Override
    public void onPlaybackError(String message) {
        String msg;
        // A null message from the player falls back to the generic video error string.
        if (message == null) {
            msg = getString(R.string.errVideoError);
        } else {
            msg = message;
        }

        Snackbar.make(findViewById(R.id.root), msg, Snackbar.LENGTH_LONG).setTextColor(Color.RED).show();
    }

    @Override
    public void onLoginButtonClicked() {
        // A background thread waits 500 ms before opening the login page.
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(500);

                    showLoginPage(false);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void onPlaybackComplete() {
        startFinishAnimation();
    }

    /**
     * Covers the player with a solid full-size view that grows horizontally from its center over
     * 400 ms, then finishes the activity.
     */
    private void startFinishAnimation() {
        final FrameLayout rootLayout = (FrameLayout) findViewById(R.id.root);

        final View curtain = new View(this);
        curtain.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        curtain.setBackgroundColor(0xFF041D45);
        rootLayout.addView(curtain);

        // X scales from 0 to 1 while Y stays at 1, pivoting at the horizontal center and bottom
        // edge; fill-before applies the zero-width start frame before the first draw, so the
        // curtain does not flash at full size.
        Animation closeAnimation = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
        closeAnimation.setDuration(400);
        closeAnimation.setFillEnabled(true);
        closeAnimation.setFillBefore(true);
        closeAnimation.setInterpolator(new LinearInterpolator());
        closeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                curtain.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Closing goes through finish(), so push-opened videos still route to the section
                // front after playback completes.
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        curtain.setVisibility(View.VISIBLE);
        curtain.startAnimation(closeAnimation);
    }
}
