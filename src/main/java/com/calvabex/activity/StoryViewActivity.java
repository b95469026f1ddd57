/*
 * Shows the stories of one news section in a swipeable pager, with a story list beside it on
 * landscape tablets, a header with save, share, comments and font buttons, and an article banner
 * ad. onCreate works out the section and its content list from the launch intent, the timeline
 * cache or the ContentTable database, and decides once whether article ads show. onResume builds
 * the pager and list whenever any of that state is still missing, picking the first page by story
 * URL or by index. Each page change runs updateIndexText, which logs analytics, applies the
 * paymeter, refreshes the header buttons and requests a new article ad. The pager adapter builds
 * pages from mContentList by position with a count fixed when it is created, so saveStory rebuilds
 * it after removing a story. Login flows end in reloadStories, which is put off until onResume
 * while the activity is paused.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.Blueconic;
import com.calvabex.analytics.BlueconicManager;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.Parsely;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.castutils.ChromeCastUtils;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.exoplayer.InlineVideoPlayer;
import com.calvabex.fragments.FontSettingsFragment;
import com.calvabex.fragments.LoginDialogFragment;
import com.calvabex.fragments.PayMeterDialogFragment;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.model.PaymeterModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.pager.GalleryDetailFragment;
import com.calvabex.pager.StoryDetailFragment;
import com.calvabex.pager.StoryMediaFragment;
import com.calvabex.pager.VideoDetailFragment;
import com.calvabex.presenter.Auth0LoginListener;
import com.calvabex.presenter.BrowserLoginListener;
import com.calvabex.presenter.onAdContainerReadyListener;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.timeline.TimeLineHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.ui.ViewPagerForImageZoom;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SectionType;
import com.calvabex.utils.SharingHelper;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own buttons, pager, story list, login dialog, ad container and font
 * dialog, so all of those callbacks arrive in this class.
 */
public class StoryViewActivity extends MFFragmentActivity implements OnClickListener, ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener,
    LoginDialogFragment.LoginStatusListener, onAdContainerReadyListener, FontSettingsFragment.OnFontSizeChangedListener {

  /**
   * Intent extra holding the serialized ContentItem of a single pushed story; initActivity reads
   * it only when KEY_PUSH_STORY_XML_URL is also present and non-empty.
   */
  public static final String KEY_PUSH_STORY_ITEM = "StoryFromPush";
  /**
   * Intent extra holding the URL of a single pushed story; when non-empty, initActivity replaces
   * the content list with that one item and builds a PUSH_STORY section around this URL.
   */
  public static final String KEY_PUSH_STORY_XML_URL = "whizStoryXmlUrl";
  /**
   * The result set when a story's saved state changed, so the saved stories list reloads. It is 2,
   * not the platform's Activity.RESULT_OK (-1).
   */
  public static final int RESULT_SAVED_CHANGED = 2;

  /**
   * Public configuration values filled by readPrefValues when onResume builds the UI; they stay
   * null until then.
   */
  public String bannerAdScript;
  public String htmlCopyrightText;
  public String timeZone;
  public boolean isYouTubeAppInstalled = false;
  /**
   * loginUrl comes from AppConfig, with a fallback chosen by login type in readPrefValues.
   */
  public String loginHtml, loginUrl, subscribeHtml;
  /** The stories that took a free view of the paymeter here: their pages show the whole story. */
  final Set<String> freeViewStories = ConcurrentHashMap.newKeySet();
  private ViewPagerForImageZoom mPager;
  /**
   * Its page count is fixed when it is built, so any change to mContentList's size needs a new
   * adapter set on the pager.
   */
  private StoryPagerAdapter mAdapter;
  private ListView mStoriesList;
  private View mHeader;
  private TextView txtStoryIndex;
  /**
   * True between onPause and onResume; the login listeners check it and set isStoryReloadNeeded
   * instead of reloading while paused.
   */
  private boolean isPaused = false;
  /**
   * Set by a login listener while paused; onResume then runs reloadStories once and clears it.
   */
  private boolean isStoryReloadNeeded = false;
  /**
   * Set once in onCreate by canShowArticleAd; setupBannerAd and getArticleAd do nothing while it
   * is false.
   */
  private boolean shouldDisplayArticleAd;
  /**
   * Stays null if onCreate finds no list; onResume keeps retrying the UI build while it is null.
   */
  private ArrayList<ContentItem> mContentList = null;
  private NewsSection mSFSection = null;
  /**
   * Set only when a saved story is removed; leaving through back or the header then returns
   * RESULT_SAVED_CHANGED.
   */
  private boolean mIsSavedStatusChanged = false;
  private boolean isFromPushNotification = false;
  private boolean mIsFromTimeline = false;
  private boolean mNotifyDataSetChanged = false;
  private boolean isSingleStoryPush = false;
  private ListArrayAdapter mStoryAdapter = null;
  private InlineVideoPlayer inlineVideoPlayer;

  /**
   * Set by enterFullScreen for views that are not a PlayerView; onBackPressed gives it the first
   * chance to consume back while in full screen.
   */
  private StoryDetailFragment activeStoryFragment;
  /**
   * Given by setActiveVideoFragment; isFullScreen() asks it whether it handled back.
   */
  private StoryMediaFragment activeVideoFragment;
  /**
   * Banner ad container; setupBannerAd sizes it and onAdContainerReady puts the ad view into it.
   */
  private FrameLayout adHolder = null;
  /**
   * Assigned in setupUI, so enterFullScreen, exitFullScreen, showHeader and back handling need
   * setupUI to have run first.
   */
  private RelativeLayout rootView;
  /**
   * Field with the same name as the isFullScreen() method; the field tracks
   * enterFullScreen/exitFullScreen, while the method asks the video fragment.
   */
  private boolean isFullScreen = false;
  /**
   * Written by the success listener added in onCreate, so it is null until that asynchronous id
   * lookup succeeds.
   */
  private String firebaseInstanceId = null;

  public String getFirebaseInstanceId() {
    return firebaseInstanceId;
  }

  /**
   * Run from onResume just before the UI is built. Example: an empty login URL with login type
   * "Piano" (compared ignoring case) takes the authentication URL; with "auth0" it takes the
   * authorization URL; with any other type the empty value stays.
   */
  public void readPrefValues(Context context) {
    isYouTubeAppInstalled = isYouTubeAppInstalled(context);
    bannerAdScript = AppConfig.getBannerAdCode();
    htmlCopyrightText = AppConfig.getCopyright();
    timeZone = AppConfig.getTimeZone();

    loginUrl = AppConfig.getLoginUrl();
    if (TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
      loginUrl = AppConfig.getAuthenticationUrl();
    } else if (TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
      loginUrl = AppConfig.getAuthorizationUrl();
    }
    loginHtml = AppConfig.getLoginStubCode();
    subscribeHtml = AppConfig.getAuthStubCode();
  }

  public List<ContentItem> getContentList() {
    return mContentList;
  }

  /**
   * Asks the package manager for activities that can view a YouTube-scheme URI; one match or more
   * counts as installed, and any exception gives false.
   */
  private boolean isYouTubeAppInstalled(Context context) {
    try {
      Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://dummyVideoId"));
      List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(myIntent, PackageManager.MATCH_DEFAULT_ONLY);
      if (list.size() > 0) {
        return true;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return false;
  }

  /**
   * Fragment variant: always passes the list, sets no task flags, and delivers the result to the
   * fragment rather than to an activity.
   */
  public static void launchActivityForResult(Fragment fragment, NewsSection section, ArrayList<ContentItem> contentList, int contentIndex, int requestCode) {
    Intent intent = new Intent(fragment.getContext(), StoryViewActivity.class);
    intent.putExtra("SECTION", section);
    intent.putExtra("SECTION-CONTENT", contentList);
    intent.putExtra("ContentIdPosition", contentIndex);
    fragment.startActivityForResult(intent, requestCode);
  }

  /**
   * Passes no content list, so onCreate loads the stories from the section's source; the
   * requestCode must be above 0 and the context an Activity for a result to come back.
   */
  public static void launchActivityForResult(Context context, NewsSection section, int contentIndex, int requestCode) {
    launchActivity(context, section, null, contentIndex, requestCode, false);
  }

  /**
   * requestCode 0 makes launchActivity use a plain startActivity with no result.
   */
  public static void launchActivity(Context context, NewsSection section, ArrayList<ContentItem> contentList, int contentIndex) {
    launchActivity(context, section, contentList, contentIndex, 0, false);
  }

  /**
   * Marks the launch as coming from a push, which makes back and the header return to
   * SectionFrontActivity instead of only finishing.
   */
  public static void launchActivityForPushNotification(Context context, NewsSection section, ArrayList<ContentItem> contentList, int contentIndex) {
    launchActivity(context, section, contentList, contentIndex, 0, true);
  }

  /**
   * Shared launch path; a non-null contentList is passed as SECTION-CONTENT, otherwise onCreate
   * loads from the section.
   */
  private static void launchActivity(Context context, NewsSection section, ArrayList<ContentItem> contentList, int contentIndex, int requestCode, boolean isPushNotification) {
    Intent intent = new Intent(context, StoryViewActivity.class);
    intent.putExtra("SECTION", section);
    if(contentList != null){
      intent.putExtra("SECTION-CONTENT", contentList);
    }
    intent.putExtra("ContentIdPosition", contentIndex);

    if (isPushNotification) {
      // PushNotification is read by onCreate, initActivity and the video page to change back
      // handling and logging.
      intent.putExtra("PushNotification", true);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    } else if (!(context instanceof SectionFrontActivity)) {
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    // A positive requestCode casts the context to Activity, so callers asking for a result must
    // pass an Activity.
    if (requestCode > 0) {
      ((Activity) context).startActivityForResult(intent, requestCode);
    } else {
      context.startActivity(intent);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The theme is set after super.onCreate but before setContentView, so the inflated layout uses
    // MFTheme2.
    setTheme(R.style.MFTheme2);
    setPortraitOnlyOnPhone();
    setContentView(R.layout.story_view);
    AnalyticsManager.initAnalytics(this);
    ProgressBar progressBar = (ProgressBar) findViewById(android.R.id.progress);
    UIUtils.setAppColor(progressBar);
    FirebaseInstallations fInstance = FirebaseInstallations.getInstance();
    // The id arrives later on a Firebase callback; until then getFirebaseInstanceId returns null.
    fInstance.getId().addOnSuccessListener(fbInstanceId -> {
      Log.d("MF", "StoryViewActivity - FirebaseInstallations.getInstance().getId() - " + fbInstanceId);
      firebaseInstanceId = fbInstanceId;
    });
    adHolder = (FrameLayout) findViewById(R.id.dfp_banner_ad);

    boolean isChromeCastConfigured = ChromeCastUtils.isChromeCastConfigured(this);
    if (isChromeCastConfigured) {
      findViewById(R.id.media_route_button).setVisibility(View.VISIBLE);
      ChromeCastUtils.setUpChromecastButton(this, true);
    } else {
      findViewById(R.id.media_route_button).setVisibility(View.GONE);
    }
    // Log the open event if we were launched from a push notification.
    Intent intent = getIntent();
    isFromPushNotification = intent.getBooleanExtra("PushNotification", false);
    if (isFromPushNotification) {
      Log.d("MF", "StoryViewActivity::onCreate() isFromPushNotification = true");
      PushMessageHandler.logPushOpenedEvent(this, intent);
    }
    // A SECTION-ID extra loads the sections first and then looks the id up; an id of 0 or less
    // leaves mSFSection null, which onResume treats as missing state.
    if (intent.hasExtra("SECTION-ID")) {
      SectionHandler.initSections(this, null);
      int sectionId = intent.getIntExtra("SECTION-ID", 0);
      Log.d("MF", "StoryViewActivity::onCreate() SECTION-ID=" + sectionId);
      if (sectionId > 0) {
        mSFSection = SectionHandler.getSection(sectionId);
        if (mSFSection == null) {
          Log.e("MF", "StoryViewActivity::onCreate() mSFSection is null!");
        }
      }
    } else {
      // Without SECTION-ID, the section comes serialized in the SECTION extra and may be null if
      // absent.
      mSFSection = (NewsSection) intent.getSerializableExtra("SECTION");

    }

    // TIMELINE sections hold items from many sections, so getSection looks each one up
    // by item.
    mIsFromTimeline = mSFSection != null && mSFSection.mSectionType == SectionType.TIMELINE;

    // List sources in order: the SECTION-CONTENT extra, the timeline cache for TIMELINE sections,
    // then the database for the section id. Any exception leaves the list null.
    try {
      if (intent.hasExtra("SECTION-CONTENT")) {
        mContentList = (ArrayList<ContentItem>) intent.getSerializableExtra("SECTION-CONTENT");
      } else if (mSFSection != null) {
        if (mSFSection.mSectionType == SectionType.TIMELINE) {
          mContentList = TimeLineHelper.getTimelineContentFromCache(this);
        } else {
          mContentList = ContentTable.getInstance().getAllContentList(mSFSection.mSectionId, false);
        }
      }
    } catch (Exception e) {
      mContentList = null;
      e.printStackTrace();
    }

    // Runs after the section is known, because canShowArticleAd reads the section's banner JSON
    // before the app-wide setting.
    shouldDisplayArticleAd = canShowArticleAd();
    setupBannerAd();

  }

  public void enterFullScreen(View view) {
    enterFullScreen(view, null);
  }

  /**
   * Overlays the given view on the whole root layout and marks full screen; the one-argument
   * overload passes a null fragment, which is stored as the active story fragment.
   */
  public void enterFullScreen(View view, Fragment fragment) {

    try {

      // MATCH_PARENT and centred, so the overlay covers the pager, header and ad.
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      params.addRule(RelativeLayout.CENTER_IN_PARENT);
      view.setLayoutParams(params);
      rootView.addView(view);
      view.bringToFront();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // Phones are held in portrait (setPortraitOnlyOnPhone and exitFullScreen), so full screen
    // frees rotation to follow the sensor.
    if (MFApp.isPhone()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    // Any view other than a PlayerView is treated as web full screen, and the fragment must then
    // be a StoryDetailFragment or null for the cast to succeed.
    if (!(view instanceof PlayerView)) {
      Log.d("MF", "StoryViewActivity.enterFullScreen() - FullScreenWebChromeClient");
      activeStoryFragment = (StoryDetailFragment) fragment;
    }

    isFullScreen = true;
  }

  /**
   * Undoes enterFullScreen: shows the status bar, removes the overlay view and puts phones back in
   * portrait.
   */
  public void exitFullScreen(View view) {
    try {
      // API 30 and later use the window insets controller; older versions clear FLAG_FULLSCREEN
      // instead.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        getWindow().getInsetsController().show(WindowInsets.Type.statusBars());
      } else {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    rootView.removeView(view);
    if (MFApp.isPhone()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    isFullScreen = false;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Tablets re-lay out the list and rebuild the banner for the new orientation; phones only
    // toggle the status bar, hidden in landscape and shown in portrait.
    super.onConfigurationChanged(newConfig);
    // If story activity is running on a tablet, we need to
    // create a new article ad banner
    if (!MFApp.isPhone()) {
      setupStoryList();
      try {
        // The old ad is removed before setupBannerAd resizes the holder and getArticleAd requests
        // one that fits the new size.
        adHolder.removeAllViews();
      } catch (Exception e) {
        e.printStackTrace();
      }
      try {
        setupBannerAd();
        getArticleAd();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    if (MFApp.isPhone()) {
      // Orientations other than landscape and portrait leave the status bar as it is.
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
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Resumes the page view logging kept by AnalyticsManager before any reload or rebuild.
    AnalyticsManager.resumeLastPageView(this);
    isPaused = false;
    if (isStoryReloadNeeded) {
      reloadStories();
      isStoryReloadNeeded = false;
    }

    if (ChromeCastUtils.isChromeCastConfigured(this)) {
      findViewById(R.id.media_route_button).setVisibility(View.VISIBLE);
      ChromeCastUtils.setUpChromecastButton(this, true);
    } else {
      findViewById(R.id.media_route_button).setVisibility(View.GONE);
    }
    // Build the UI if any of the required state is missing.
    if (mSFSection == null
        || mAdapter == null
        || mPager == null
        || mHeader == null
        || mContentList == null) {
      // readPrefValues and initActivity run before the page is chosen, because initActivity may
      // swap in a single pushed story and its section.
      readPrefValues(this);
      initActivity();
      int positionInList = 0;

      // A STORY-URL extra reloads the list from the section's source and opens the first story
      // whose URI matches. Example: URIs a, b, c with STORY-URL b opens index 1; no match, or no
      // section, opens index 0.
      if (getIntent().hasExtra("STORY-URL")) {
        String storyUrl = getIntent().getStringExtra("STORY-URL");
        if (!TextUtils.isEmpty(storyUrl)) {
          if (mSFSection != null) {
            if (mSFSection.mSectionType == SectionType.TIMELINE) {
              mContentList = TimeLineHelper.getTimelineContentFromCache(this);
            } else {
              mContentList = ContentTable.getInstance().getAllContentList(mSFSection.mSectionId, false);
            }
            int size = mContentList.size();
            for (int index = 0; index < size; index++) {
              ContentItem currItem = mContentList.get(index);
              if (storyUrl.equals(currItem.getUri())) {
                positionInList = index;
                break;
              }
            }
          }
        }
      } else {
        // Without STORY-URL, the start page is the ContentIdPosition extra, or 0 when missing.
        positionInList = getIntent().getIntExtra("ContentIdPosition", 0);
      }
      // skipAnalytics is false, so the first page shown here logs its view.
      setupUI(false, positionInList);
    }
  }

  @Override
  protected void onPause() {
    isPaused = true;
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Sets the story keys written by updateIndexText to null so later crash reports do not carry
    // this story.
    FirebaseCrashlytics.getInstance().setCustomKey("STORY_URL", null);
    FirebaseCrashlytics.getInstance().setCustomKey("STORY_TITLE", null);
    super.onDestroy();
  }

  private void initActivity() {

    Intent intent = getIntent();
    // Re-read here because onResume may reach initActivity without onCreate's values.
    isFromPushNotification = intent.getBooleanExtra("PushNotification", false);

    // If we are being launched as a result of push notification containing
    // a single whiz xml story, create a new section and display it.
    String urlPushStoryToLoad = intent.getStringExtra(KEY_PUSH_STORY_XML_URL);
    // A single pushed story replaces whatever list and section onCreate found with a one-item list
    // and a PUSH_STORY section.
    if (!TextUtils.isEmpty(urlPushStoryToLoad)) {
      isSingleStoryPush = true;
      ContentItem item = (ContentItem)intent.getSerializableExtra(KEY_PUSH_STORY_ITEM);
      mContentList = new ArrayList<ContentItem>(1);
      mContentList.add(item);

      mSFSection = createSingleStoryPushSection(this, urlPushStoryToLoad);
    }
  }

  /**
   * Binds the header, buttons and story list, then hands on to setupViews. Any exception, such as
   * a null mSFSection at setText, stops the build before setupViews, so mAdapter stays null and
   * onResume tries again.
   */
  private void setupUI(final boolean skipAnalytics, final int positionInList) {
    Utils.log("setupUI(" + skipAnalytics + ")");
    try {
      rootView = (RelativeLayout) findViewById(R.id.root);

      mHeader = findViewById(R.id.header);
      txtStoryIndex = (TextView) findViewById(R.id.storyIndex);
      TextView sectionName = (TextView) findViewById(R.id.sectionName);
      UIUtils.setAppColor(sectionName);
      sectionName.setText(mSFSection.mLabel);

      // Setup the story list.
      mStoriesList = (ListView) this.findViewById(R.id.storylist);
      if (mStoriesList != null) {
        mStoriesList.setOnItemClickListener(this);
      }
      setupStoryList();
      // Setup the save button.
      ImageView saveButton = (ImageView) findViewById(R.id.save);
      saveButton.setOnClickListener(this);
      UIUtils.setAppColor(saveButton);
      ImageView shareButton = (ImageView) this.findViewById(R.id.share);
      shareButton.setOnClickListener(this);
      UIUtils.setAppColor(shareButton);
      // Setup font size button.
      ImageView fontSize = (ImageView) this.findViewById(R.id.fontSize);
      // The font button may be missing from a layout, so it alone is null-checked; save and share
      // are expected to exist.
      if (fontSize != null) {
        fontSize.setOnClickListener(this);
        UIUtils.setAppColor(fontSize);
      }
      View backButton = this.findViewById(R.id.back);
      UIUtils.setAppColor(backButton);
      View progressBar = this.findViewById(R.id.busyIcon);
      UIUtils.setAppColor(progressBar);

      View comments = this.findViewById(R.id.comments);
      UIUtils.setAppColor(comments);
      setupViews(skipAnalytics, positionInList);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Creates both adapters and puts them on the list and pager; the pager's tag carries
   * skipAnalytics to the first updateIndexText call.
   */
  private void setupViews(final boolean skipAnalytics, final int positionInList) {
    Utils.log("setupViews(" + skipAnalytics + ")");
    mStoryAdapter = new ListArrayAdapter(this);
    // The page count is read from mContentList now, so the list must be non-null here.
    mAdapter = new StoryPagerAdapter(getSupportFragmentManager(), mContentList.size());
    mPager = findViewById(R.id.pager);
    // updateIndexText reads this tag, and when it is true it skips analytics once and clears it.
    mPager.setTag(skipAnalytics);
    mPager.addOnPageChangeListener(this);

    // setupViews runs on the UI thread from onResume, so this block runs straight away rather than
    // later.
    runOnUiThread(() -> {
      try {
        mStoriesList.setAdapter(mStoryAdapter);
        mPager.setAdapter(mAdapter);
        // -1 leaves the pager on its default page and skips the index update.
        if (positionInList != -1) {
          mPager.setCurrentItem(positionInList);
          // Selecting page 0 fires no page change, so update the index here.
          if (positionInList == 0) {
            updateIndexText(skipAnalytics, positionInList);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
  }

  // Shows the stories list beside the pager on landscape tablets and hides it otherwise.
  private void setupStoryList() {
    // Also called from onConfigurationChanged, possibly before setupUI, so it looks up the pager
    // and list itself.
    if (mPager == null) {
      mPager = (ViewPagerForImageZoom) findViewById(R.id.pager);
    }

    RelativeLayout.LayoutParams pagerParams = (RelativeLayout.LayoutParams) mPager.getLayoutParams();
    RelativeLayout.LayoutParams indexParams = (RelativeLayout.LayoutParams) findViewById(R.id.storyIndex).getLayoutParams();
    RelativeLayout.LayoutParams adParams = (RelativeLayout.LayoutParams) findViewById(R.id.adContainer).getLayoutParams();
    if (mStoriesList == null) {
      mStoriesList = (ListView) this.findViewById(R.id.storylist);
    }
    // Phones and portrait tablets: the list is hidden, the pager and index sit above the ad, and
    // the ad spans the full width.
    if (MFApp.isPhone() || !UIUtils.isLandscape()) {
      mStoriesList.setVisibility(View.GONE);
      pagerParams.removeRule(RelativeLayout.START_OF); // Requires minSdkVersion 17
      pagerParams.addRule(RelativeLayout.ABOVE, R.id.adContainer);
      indexParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM); // Requires minSdkVersion 17
      indexParams.removeRule(RelativeLayout.START_OF);
      indexParams.addRule(RelativeLayout.ABOVE, R.id.adContainer);
      indexParams.addRule(RelativeLayout.ALIGN_PARENT_END);
      indexParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.sideMargin);
      adParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
      adParams.removeRule(RelativeLayout.ALIGN_PARENT_END); // Requires minSdkVersion 17

    } else {
      // Landscape tablets: the pager and index sit at the start side of the visible list, and the
      // ad is narrowed to the list width at the end side.
      mStoriesList.setVisibility(View.VISIBLE);
      pagerParams.removeRule(RelativeLayout.ABOVE);
      pagerParams.addRule(RelativeLayout.START_OF, R.id.storylist);//for >=17
      indexParams.removeRule(RelativeLayout.ABOVE);
      indexParams.removeRule(RelativeLayout.ALIGN_PARENT_END); // Requires minSdkVersion 17
      indexParams.bottomMargin = Utils.scalePixels(this, 4);
      indexParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);//for >=17
      indexParams.addRule(RelativeLayout.START_OF, R.id.storylist);//for >=17
      adParams.width = getResources().getDimensionPixelSize(R.dimen.storyListWidth);
      adParams.addRule(RelativeLayout.ALIGN_PARENT_END);
    }
  }

  public void setInlineVideoPlayer(InlineVideoPlayer videoPlayer){
    inlineVideoPlayer = videoPlayer;
  }

  /**
   * Only StoryDetailFragment instances currently held by the fragment manager get the new size;
   * other page types ignore it.
   */
  private void notifyFragments(int fontSize) {
      FragmentManager manager = getSupportFragmentManager();
      List<Fragment> list = manager.getFragments();

      int size = list.size();
      Log.d("notifyFragments", "Fragment Count: " + size);
      for (int i = 0; i < size; i++) {
        Fragment fragment = list.get(i);
        if (fragment instanceof StoryDetailFragment) {
          StoryDetailFragment detailFragment = ((StoryDetailFragment) fragment);
          detailFragment.UpdateFontSize(fontSize);
        }
      }
  }

  @Override
  public void onLoginStatusChanged(boolean bSuccess) {
    if (bSuccess) {
      runOnUiThread(() -> reloadStories());
    }
  }

  @Override
  public void onClick(View view) {
    try {
      int viewId = view.getId();
      // Read before the branches; the comments branch uses it to find the section for the current
      // story.
      int position = mPager.getCurrentItem();
      if (viewId == R.id.back || viewId == R.id.sectionName) {
        // While a player view is in full screen and the video fragment consumes back, the back or
        // header tap does nothing else.
        if (rootView.findViewById(R.id.my_player) != null && isFullScreen()) {
          return;
        }

        // Tells the caller a saved story was removed so it can refresh its list.
        if (mIsSavedStatusChanged) {
          setResult(StoryViewActivity.RESULT_SAVED_CHANGED);
        }
        if (isFromPushNotification) {
          goBackToSectionFront();
        } else {
          finish();
        }
      } else if (viewId == R.id.save) {
        saveStory();

      } else if (viewId == R.id.comments) {
        try {
          ContentItem article = getStory();
          String url = article.getCommentsUrl();
          if (url != null && url.length() > 0) {
            // Only status 2 opens comments; any other status is raised to 2 when the paymeter is
            // usable and free content remains. Example: status 0 with free views left opens
            // comments; with none left, a locked-content dialog offers login through
            // showLoginPage(false).
            int subscriptionStatus = Subscription.getStatus(StoryViewActivity.this, article);
            if (subscriptionStatus != 2 && PaymeterModel.getInstance().canUsePaymeter()
                && PaymeterModel.getInstance().canUseFreeContent()) {//free count allowed, give access to the story
              subscriptionStatus = 2;
            }
            if (subscriptionStatus == 2) {
              // getSection(position) lets timeline stories report their own section instead of the
              // timeline.
              NewsSection section = getSection(position);
              FBAnalytics.logEvent(new FBAnalytics.EventBuilder("ArticleCommentsViewed")
                  .add(FBAnalytics.Param.CONTENT_URL, article.getUri())
                  .add(FBAnalytics.Param.ARTICLE_TITLE, article.getTitle())
                  .add(FBAnalytics.Param.SECTION_NAME, section.mLabel)
                  .add(FBAnalytics.Param.ARTICLE_COMMENTS_URL, url)
                  .add("search_term", section.mSearchTerm).build());
              Analytics.logEvent("Article Comments Viewed", "Selection", article.getUri());
              WhizGoogleAnalytics.logEvent("Article Interaction", "Comments", article.getUri(), section.mLabel, null, section.mSearchTerm);
              Utils.launchUrl(this, url, "Comments", section.mLabel);
            } else {
              Runnable runnable = () -> showLoginPage(false);
              Utils.showDialog(this, R.string.locked_content, R.string.locked_content_msg, R.string.login, android.R.string.cancel, runnable, null);
            }
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      } else if (viewId == R.id.share) {
        shareContent();
      } else if (viewId == R.id.fontSize) {
        // Changes made in this dialog come back through onFontSizeChanged.
        FontSettingsFragment fontSettingsFragment = new FontSettingsFragment();
        fontSettingsFragment.show(getSupportFragmentManager(), "FONT_SETTINGS_DIALOG_FRAGMENT");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void shareContent() {
    // Uses the current pager item and its section; the share data is built from the item's title,
    // URI and icon path.
    ContentItem item = getStory();
    NewsSection section = getSection(getCurrentStoryIndex());
    SharingHelper sharing = new SharingHelper(this);
    sharing.setTitle(item.getTitle()).setContentUrl(item.getUri()).setImageUrl(item.getIconPath()).setSectionName(section.mLabel).setContentType("Article").share();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the result code is checked, so any activity started for a result that returns
    // RESULT_CODE_SUCCESS triggers reloadStories; failure does nothing.
    if (resultCode == WebkitActivity.RESULT_CODE_SUCCESS) {
      reloadStories();
    } else if (resultCode == WebkitActivity.RESULT_CODE_FAILURE) {
    }

    super.onActivityResult(requestCode, resultCode, data);

  }

  private void goBackToSectionFront() {
    Intent intent = new Intent(this, SectionFrontActivity.class);
    // CLEAR_TOP with SINGLE_TOP returns to an existing section front instead of stacking or re-creating one.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);

    // The story screen is finished so it does not stay under the section front.
    finish();
  }

  /**
   * Timeline stories resolve their section from their own section id; every other section type
   * returns mSFSection for any position. For timelines the position must be a valid index.
   */
  public NewsSection getSection(int position) {
    if (mIsFromTimeline) {
      int sectionId = mContentList.get(position).getSectionID();
      return SectionHandler.getSection(sectionId);
    }
    return mSFSection;
  }

  private void updateSharingButton() {
    ContentItem item = mContentList.get(mPager.getCurrentItem());
    int type = item.getTypeId();
    // For types 5, 3 and 2, share shows only when the item has a non-empty share URL; every other
    // type always shows share.
    if (type == 5 || type == 3 || type == 2) {
      if (!TextUtils.isEmpty(item.getShareUrl())) {
        findViewById(R.id.share).setVisibility(View.VISIBLE);
      } else {
        findViewById(R.id.share).setVisibility(View.GONE);
      }
    } else {
      findViewById(R.id.share).setVisibility(View.VISIBLE);
    }
  }

  /**
   * A single shared instance, so removeCallbacks in showStoryIndexToast can cancel a pending hide.
   */
  private final Runnable hideStoryIndexToast = new Runnable() {
    public void run() {
      Animation animation = AnimationUtils.loadAnimation(StoryViewActivity.this, android.R.anim.fade_out);
      txtStoryIndex.startAnimation(animation);
      txtStoryIndex.setVisibility(View.GONE);
    }
  };

  /**
   * Cancels any pending hide before showing, so quick swipes keep the index visible until 4
   * seconds after the last one. Example: position 0 of 12 stories formats articleIndex with 1 and
   * 12.
   */
  private void showStoryIndexToast(int position) {
    txtStoryIndex.clearAnimation();
    txtStoryIndex.removeCallbacks(hideStoryIndexToast);

    txtStoryIndex.setText(getString(R.string.articleIndex, position + 1, mContentList.size()));
    Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
    txtStoryIndex.startAnimation(animation);
    txtStoryIndex.setVisibility(View.VISIBLE);
    txtStoryIndex.postDelayed(hideStoryIndexToast, 4000);
  }

  /**
   * Refreshes the header, analytics, paymeter, list selection, buttons and ads for the page at
   * position; any exception is logged and the rest of the refresh is skipped.
   */
  private void updateIndexText(boolean skipAnalytics, int position) {
    Utils.log("updateIndexText(" + skipAnalytics + ")");
    try {
      showHeader(View.VISIBLE);
      if (mNotifyDataSetChanged) {
        mAdapter.notifyDataSetChanged();
      }
      NewsSection section = getSection(position);
      ContentItem item = mContentList.get(position);
      // A true tag, set by setupViews(true, ...), turns off analytics once and is cleared, so
      // later page changes log normally.
      if (mPager.getTag() != null && (boolean) mPager.getTag()) {
        mPager.setTag(null);
        skipAnalytics = true;
      }
      // Page analytics, the full-page ad check and the paymeter run only when analytics are not
      // skipped.
      if (!mNotifyDataSetChanged && !skipAnalytics) {
        String url = getStoryUrl();
        FirebaseCrashlytics.getInstance().setCustomKey("STORY_URL", url);
        FirebaseCrashlytics.getInstance().setCustomKey("STORY_TITLE", item.getTitle());

        AnalyticsManager.logPageView(this, item.getTitle(), url, section.mLabel, item.getAuthor());

        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("ArticleViewed").add(FBAnalytics.Param.CONTENT_URL, url).add(FBAnalytics.Param.ARTICLE_TITLE, item.getTitle())
            .add(FBAnalytics.Param.SECTION_NAME, section.mLabel).add("search_term", section.mSearchTerm).build());
        WhizGoogleAnalytics.logScreenView(url, section.mSearchTerm,null,null);
        Analytics.logEvent("Article Viewed", "Selection", url);
        Parsely.trackPageView(this, url);
        if (BlueconicManager.getInstance() != null) {
          Blueconic.LogCustomEvent("screen_view", url);
        }
        AdUtils.showFullPageAdIfRequired(this, section);
        // Paymeter flow for stories without status 2: with free content left, the story joins
        // freeViewStories, then either the paymeter dialog shows or the free-use count goes up;
        // with none left, the dialog shows only when shallShowPaymeter is true.
        if (Subscription.getStatus(StoryViewActivity.this, item) != 2 && PaymeterModel.getInstance().canUsePaymeter()) {
          if (PaymeterModel.getInstance().canUseFreeContent()) {
            freeViewStories.add(item.getAssetId());
            if (PaymeterModel.getInstance().shallShowPaymeter()) {
              showPaymeter();
            } else {
              PaymeterModel.getInstance().incrementFreeContentUsedCount();
            }
          } else if (PaymeterModel.getInstance().shallShowPaymeter()) {
            showPaymeter();
          }
        }
      }
      // The subscriber status is sent even when analytics are skipped.
      AnalyticsManager.setUserSubscriberStatus(Subscription.getStatusForAnalytics(item));
      // Set up story list.
      showStoryIndexToast(position);
      if (!MFApp.isPhone() && UIUtils.isLandscape()) {
        mStoriesList.setSelection(position);
        mStoriesList.setItemChecked(position, true);
        int firstVisibleItem = mStoriesList.getFirstVisiblePosition();
        int lastVisibleItem = mStoriesList.getLastVisiblePosition();
        // Scrolls only when the item is at or above the first visible row or past the
        // second-to-last. Example: first 3, last 8: position 5 stays; positions 3 and 8 scroll.
        if (firstVisibleItem >= position || lastVisibleItem - 1 < position) {
          mStoriesList.smoothScrollToPosition(position);
        }
      }

      // Setup save button.
      if (item.getTypeId() == 0) {
        String assetId = item.getAssetId();
        boolean isSaved = ContentTable.getInstance().isSaved(assetId, item.getSectionID());
        updateSaveButton(isSaved);
        findViewById(R.id.fontSize).setVisibility(View.VISIBLE);
        View comments = findViewById(R.id.comments);
        String url = item.getCommentsUrl();
        if (url != null && url.length() > 0) {
          comments.setVisibility(View.VISIBLE);
        } else {
          comments.setVisibility(View.GONE);
        }
      } else {
        findViewById(R.id.comments).setVisibility(View.GONE);
        findViewById(R.id.save).setVisibility(View.GONE);
        findViewById(R.id.fontSize).setVisibility(View.GONE);
      }

      updateSharingButton();

      if (mNotifyDataSetChanged) {
        mNotifyDataSetChanged = false;
      } else {
        // A new article ad is requested for each page change.
        getArticleAd();
      }

      // The interstitial waterfall is started for each refresh that gets this far, skipped or not.
      AdUtils.startInterstitialAdWaterfall(this, section);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void showPaymeter() {
    // showNow adds the dialog at once rather than on a later commit.
    PayMeterDialogFragment payMeterDialogFragment = new PayMeterDialogFragment();
    PayMeterDialogFragment.OnPaymeterDialogEventListener listener = new PayMeterDialogFragment.OnPaymeterDialogEventListener() {
      public void onLoginButtonClicked() {

        // showLoginPage runs on this new thread 500 ms after the click, not on the UI thread.
        Thread thread = new Thread() {
          @Override
          public void run() {
            try {
              sleep(500);
              showLoginPage(false);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
        };
        thread.start();

      }

      public void onPaymeterDismissed() {
      }
    };
    payMeterDialogFragment.setEventListener(listener).showNow(getSupportFragmentManager(), PayMeterDialogFragment.TAG);
  }

  public void onPageScrollStateChanged(int state) {
  }

  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  public void onPageSelected(int position) {
    // The refresh runs before the detail fragments are told, and each StoryDetailFragment receives
    // -1 rather than the new position.
    updateIndexText(false, position);
    FragmentManager manager = getSupportFragmentManager();
    List<Fragment> list = manager.getFragments();

    for (Fragment fragment : list) {
      if (fragment instanceof StoryDetailFragment) {
        StoryDetailFragment detailFragment = ((StoryDetailFragment) fragment);
        detailFragment.onPageSelected(-1);
      }
    }
  }

  /**
   * Forwards both positions to every StoryDetailFragment the fragment manager holds.
   */
  public void reloadMediaFragments(int visiblePosition, int newPosition) {
    FragmentManager manager = getSupportFragmentManager();
    List<Fragment> list = manager.getFragments();
    for (Fragment f : list) {
      if(f instanceof StoryDetailFragment) {
        StoryDetailFragment detailFragment = ((StoryDetailFragment) f);
        detailFragment.reloadMediaFragments(visiblePosition, newPosition);
      }
    }
  }

  /**
   * Shared ending for back: reports a saved-status change, then returns to the section front for
   * push launches or finishes otherwise.
   */
  public void finishOnBackPress() {
    if (mIsSavedStatusChanged) {
      setResult(RESULT_SAVED_CHANGED);
    }
    if (isFromPushNotification) {
      Log.d("", "StoryViewActivity::onBackPressed()");
      // went back from push notification
      goBackToSectionFront();
    } else {
      finish();
    }
  }

  /**
   * Returns what the active video fragment's onBackPressed returns, or false when there is none.
   */
  private boolean isFullScreen() {
    boolean isFullScreen = false;

    if (activeVideoFragment != null) {
      isFullScreen = activeVideoFragment.onBackPressed();
    }

    return isFullScreen;
  }

  public void setActiveVideoFragment(StoryMediaFragment tempStoryMedialFragment) {
    activeVideoFragment = tempStoryMedialFragment;
  }


  /**
   * Back is consumed first by web full screen in the active story fragment, then by a full-screen
   * player; only when neither takes it does the activity close.
   */
  public void onBackPressed() {
    if (isFullScreen && activeStoryFragment != null && activeStoryFragment.onBackPressed()) {
      return;
    }

    if (rootView.findViewById(R.id.my_player) != null && isFullScreen()) {
      return;
    }

    finishOnBackPress();
    super.onBackPressed();
  }

  /**
   * Also makes the save button visible, since updateIndexText hides it for non-article types.
   */
  private void updateSaveButton(boolean isSaved) {
    try {
      ImageView saveButton = (ImageView) findViewById(R.id.save);
      saveButton.setVisibility(View.VISIBLE);
      if (isSaved) {
        saveButton.setImageResource(R.drawable.saved);
      } else {
        saveButton.setImageResource(R.drawable.unsaved);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Toggles the current story's saved state based on the database rather than the button icon;
   * removal uses the item's own section id, and saving uses the id from getSection.
   */
  private void saveStory() {
    boolean isSaved = true;
    try {
      int index = mPager.getCurrentItem();
      String assetId = mContentList.get(index).getAssetId();
      NewsSection section = getSection(index);
      isSaved = ContentTable.getInstance().isSaved(assetId, mContentList.get(index).getSectionID());
      if (isSaved) {
        if (ContentTable.getInstance().removeSavedStory(assetId, mContentList.get(index).getSectionID())) {
          mIsSavedStatusChanged = true;
          isSaved = false;
          showToast("Removed from saved stories");
          ContentItem article = getStory();
          FBAnalytics.logEvent(new FBAnalytics.EventBuilder("ArticleUnsaved").add(FBAnalytics.Param.CONTENT_URL, article.getUri()).add(FBAnalytics.Param.ARTICLE_TITLE, article.getTitle())
              .add(FBAnalytics.Param.SECTION_NAME, section.mLabel).add("search_term", section.mSearchTerm).build());
          Analytics.logEvent("Article UnSaved", "Selection", article.getUri());
          WhizGoogleAnalytics.logEvent("Article Interaction", "Unsave", article.getUri(), section.mLabel, null, section.mSearchTerm);

          // In SAVED sections, unsaving removes the story from the pager. With 5 items, unsaving
          // index 4 leaves 4 items and moves to index 3; unsaving index 2 stays at index 2, now
          // the next story.
          if (mSFSection.mSectionType == SectionType.SAVED) {
            //Remove current story from the list
            mContentList.remove(index);
            // The list adapter reads mContentList directly, so a notify is enough; the pager
            // adapter's count is fixed, so it is replaced.
            mStoryAdapter.notifyDataSetChanged();
            mAdapter = new StoryPagerAdapter(getSupportFragmentManager(), mContentList.size());
            mPager.setAdapter(mAdapter);
            if (mContentList.size() > 0) {
              if (index < mContentList.size()) {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_right_to_middle);
                mPager.setAnimation(animation);
                mPager.setCurrentItem(index, true);
              } else {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_left_middle);
                mPager.setAnimation(animation);
                mPager.setCurrentItem(index - 1, true);
              }
              // Selecting page 0 fires no page change, so refresh header, buttons and analytics here.
              if (mPager.getCurrentItem() == 0) {
                updateIndexText(false, mPager.getCurrentItem());
              }
            } else {
              // If all items have been removed, go back to section front.
              Intent i = new Intent();
              // AllRemoved tells the caller the saved list is now empty.
              i.putExtra("AllRemoved", true);
              setResult(StoryViewActivity.RESULT_SAVED_CHANGED, i);
              finish();
              // A zero enter animation and a fade out for the finishing screen.
              overridePendingTransition(0, R.anim.fade_out);
            }
          } else {
            updateSaveButton(isSaved);
          }
        } else {
          showToast("Error removing current story");
        }
      } else {
        // On failure isSaved stays false, so the button keeps the unsaved icon.
        if (ContentTable.getInstance().saveStory(assetId, section.mSectionId)) {
          isSaved = true;
          ContentItem article = getStory();
          FBAnalytics.logEvent(new FBAnalytics.EventBuilder("ArticleSaved").add(FBAnalytics.Param.CONTENT_URL, article.getUri()).add(FBAnalytics.Param.ARTICLE_TITLE, article.getTitle())
              .add(FBAnalytics.Param.SECTION_NAME, section.mLabel).add("search_term", section.mSearchTerm).build());
          Analytics.logEvent("Article Saved", "Selection", article.getUri());
          WhizGoogleAnalytics.logEvent("Article Interaction", "Save", article.getUri(), section.mLabel, null, section.mSearchTerm);
          if (BlueconicManager.getInstance() != null) {
            Blueconic.addProperty(this, "saved_articles_all", article.getUri());
          }
          showToast("Saved current story");
        } else {
          showToast("Error saving current story");
        }
        updateSaveButton(isSaved);
      }
      // At this point, we might have also removed an item for saved stories section,
      // update for blueconic.
      if (BlueconicManager.getInstance() != null) {
        // Runs after both saving and removing, so BlueConic gets the full current saved list.
        sendSavedArticlesToBlueConic();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends the URIs of every saved story; a null or empty list sends the literal value "<None>"
   * instead.
   */
  private void sendSavedArticlesToBlueConic() {
    ArrayList<ContentItem> savedArticles = ContentTable.getInstance().getSavedContentList();

    if(savedArticles == null || savedArticles.size()==0){
      Blueconic.setProperty(this, "saved_articles", "<None>");
      return;
    }
    ArrayList<String> articleUriList = new ArrayList<>();
    for(ContentItem c : savedArticles){
      articleUriList.add(c.getUri());
    }
    Blueconic.setProperties(this, "saved_articles", articleUriList);
  }

  /**
   * -1 before the pager exists; callers such as getArticleAd pass this to getSection.
   */
  public int getCurrentStoryIndex() {
    if (mPager == null) {
      return -1;
    }
    return mPager.getCurrentItem();
  }

  /**
   * Returns null on any failure, such as a null list or a missing pager.
   */
  public String getStoryUrl() {
    try {
      ContentItem item = mContentList.get(mPager.getCurrentItem());
      return item.getUri();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public ContentItem getStory() {
    try {
      return mContentList.get(mPager.getCurrentItem());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Shows or hides the header with a slide animation and moves the tablet story list below the
   * header or up to the top. It does nothing while a player overlay is in the root, or when the
   * header already has that visibility.
   */
  public void showHeader(int visibility) {
    if (rootView.findViewById(R.id.my_player) != null) {
      return;
    }
    boolean isVisible = mHeader.getVisibility() == visibility;
    if (isVisible) { //to check for the headers visibility
      return;
    }
    RelativeLayout.LayoutParams params = null;
    if (mStoriesList != null) {
      params = (RelativeLayout.LayoutParams) mStoriesList.getLayoutParams();
    }
    Animation animation = null;
    if (visibility == View.VISIBLE) {
      animation = AnimationUtils.loadAnimation(this, R.anim.slide_down_show);
      if(params !=null) {
        // In RelativeLayout, addRule with an anchor of 0 removes that rule, which is how each
        // branch swaps one rule for the other.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        params.addRule(RelativeLayout.BELOW, R.id.header);
      }
    } else {
      animation = AnimationUtils.loadAnimation(this, R.anim.slide_up_hide);
      if(params !=null) {
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.BELOW, 0);
      }
    }
    if(params !=null) {
      mStoriesList.setLayoutParams(params);
    }
    mHeader.startAnimation(animation);
    mHeader.setVisibility(visibility);
  }

  /**
   * Always returns true, even when no login starts because the network is down.
   */
  public boolean showLoginPage(boolean bSubscriptionActivity) {
    final boolean bUseIAP = IABConfig.useIAP(this);
    // IAP apps go to SubscriptionActivity unless the caller is already that flow. The
    // SHOW_LOGIN_PAGE result is handled in onActivityResult by result code only.
    if (!bSubscriptionActivity && bUseIAP) {
      Intent intent = new Intent(this, SubscriptionActivity.class);
      intent.putExtra("CallerActivity", StoryViewActivity.class);
      startActivityForResult(intent, RequestCode.SHOW_LOGIN_PAGE);
    } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
      if (!NetworkHelper.isNetworkConnected(this, true)) {
        return true;
      }
      // Piano login uses the browser flow; Auth0 uses doAuth0Login; any other type falls back to
      // the login dialog, which reports through onLoginStatusChanged.
      leaveCalled = true;
      doBrowserLogin();
    } else if (!TextUtils.isEmpty(AppConfig.getLoginType())
        && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
      if (!NetworkHelper.isNetworkConnected(this, true)) {
        return true;
      }
      doAuth0Login();
    } else {
      LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
      loginDialogFragment.setLoginStatusListener(this);
      loginDialogFragment.show(getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
    }
    return true;
  }

  /**
   * Calls reload on every StoryDetailFragment the fragment manager holds; other page types are not
   * reloaded.
   */
  public void reloadStories() {
    FragmentManager manager = getSupportFragmentManager();
    List<Fragment> list = manager.getFragments();

    for (Fragment fragment : list) {
      if (fragment instanceof StoryDetailFragment) {
        StoryDetailFragment detailFragment = ((StoryDetailFragment) fragment);
        detailFragment.reload();
      }
    }
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    FBAnalytics.logEvent("ArticleListTapped");
    // List rows and pager pages both index mContentList, so a row position is the same story's
    // page.
    mPager.setCurrentItem(position);
  }

  @Override
  public void onFontSizeChanged(int newFontSize) {
    this.notifyFragments(newFontSize);
  }

  /**
   * The activity is passed as the ad-container listener, so a loaded ad arrives in
   * onAdContainerReady.
   */
  private void getArticleAd() {
    if (shouldDisplayArticleAd) {
      NewsSection section = getSection(getCurrentStoryIndex());
      runOnUiThread(() -> AdUtils.initBannerAdWaterFall(this, section, this, true));
    }
  }

  /**
   * Sizes the ad holder by device and orientation: portrait tablets get 468 by 60 dp on 7-inch
   * models and 728 by 90 dp otherwise; phones and landscape get 320 by 50 dp. Example: at a
   * density of 2, 320 by 50 dp becomes 640 by 100 pixels.
   */
  private void setupBannerAd() {
    if (shouldDisplayArticleAd) {
      int orientation = getResources().getConfiguration().orientation;
      boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
      ViewGroup.LayoutParams params = adHolder.getLayoutParams();
      if (!MFApp.isPhone() && !isLandscape) {
        if (MFApp.is7InchTab()) {
          DisplayMetrics metrics = getResources().getDisplayMetrics();
          params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 468.0F, getResources().getDisplayMetrics());
          params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0F, getResources().getDisplayMetrics());
        } else {
          params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 728.0F, getResources().getDisplayMetrics());
          params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90.0F, getResources().getDisplayMetrics());
        }
      } else {
        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320.0F, getResources().getDisplayMetrics());
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0F, getResources().getDisplayMetrics());
      }
      adHolder.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The section's article_banner_show_ads wins when it parses as an integer, and values above 0
   * enable ads. Example: "1" gives true; "0" gives false and skips the app-wide value; a missing
   * or non-numeric value falls back to AppConfig.getBannerAds. Malformed JSON goes to the outer
   * catch and returns the current value.
   */
  private boolean canShowArticleAd() {
    try {
      boolean found = false;
      if (mSFSection != null) {
        String bannerAdsJson = mSFSection.mBannerAdJson;
        if (!TextUtils.isEmpty(bannerAdsJson)) {
          String showAdsString = new JSONObject(mSFSection.mBannerAdJson).optString("article_banner_show_ads");
          int showAds = 0;
          if (!TextUtils.isEmpty(showAdsString)) {
            try {
              showAds = Integer.parseInt(showAdsString);
              shouldDisplayArticleAd = showAds > 0;
              found = true;
            } catch (NumberFormatException e) {
              e.printStackTrace();
            }
          }
        }
      }

      // Fall back to the app-wide setting when the section has no valid value.
      if (!found) {
        String bannerAds = AppConfig.getBannerAds();
        if (!TextUtils.isEmpty(bannerAds)) {
          String showAdsString = new JSONObject(bannerAds).optString("article_banner_show_ads");
          int showAds = 0;
          if (!TextUtils.isEmpty(showAdsString)) {
            try {
              showAds = Integer.parseInt(showAdsString);
              shouldDisplayArticleAd = showAds > 0;
            } catch (NumberFormatException e) {
              e.printStackTrace();
            }

          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return shouldDisplayArticleAd;
  }

  @Override
  public void onAdContainerReady(View adView) {
    try {
      adHolder.removeAllViews();
      adHolder.addView(adView);
      adHolder.setVisibility(View.VISIBLE);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the tablet story list straight from mContentList; the -1 resource id is never inflated
   * because getView inflates its own row layout.
   */
  private class ListArrayAdapter extends ArrayAdapter<ContentItem> {

    /**
     * Cached in the row's tag so recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
      public int position;
      TextView title;
      View type;
      ImageView thumb;
      View thumbsLayout;
    }

    public ListArrayAdapter(Context context) {
      super(context, -1);
    }

    /**
     * True only for a non-empty array whose non-null entries all have type video or audio,
     * ignoring case. Example: video, null, Audio gives true; an empty array gives false; an array
     * of only nulls gives true.
     */
    private boolean hasAllVideos(String json) throws JSONException {
      JSONArray array = new JSONArray(json);
      int size = array.length();
      if (size == 0) {
        return false;
      }

      for (int i = 0; i < size; i++) {
        if (!array.isNull(i)) {
          JSONObject item = array.getJSONObject(i);
          String type = item.optString("type");

          if (!type.equalsIgnoreCase("video") && !type.equalsIgnoreCase("audio")) {
            return false;
          }
        }
      }

      return true;
    }

    public int getCount() {
      // Counts mContentList rather than the adapter's own items, which are never added.
      return mContentList != null ? mContentList.size() : 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder = null;
      try {
        // A recycled row reuses its cached holder; a new row is inflated and gets one.
        if (convertView != null) {
          holder = (ViewHolder) convertView.getTag();
        }
        if (convertView == null) {
          convertView = View.inflate(StoryViewActivity.this, R.layout.quick_story_list_row, null);
          holder = new ViewHolder();
          holder.position = position;
          holder.title = (TextView) convertView.findViewById(R.id.title);
          holder.thumb = (ImageView) convertView.findViewById(R.id.thumbnail);
          holder.type = convertView.findViewById(R.id.type);
          holder.thumbsLayout = convertView.findViewById(R.id.thumbsLayout);

          convertView.setTag(holder);
        }

        ContentItem item = mContentList.get(position);
        if (item != null) {
          String title = Utils.stripHTMLTags(item.getTitle());
          holder.title.setText(title);
          String iconPath = item.getIconPath();
          if (!TextUtils.isEmpty(iconPath)) {
            holder.thumbsLayout.setVisibility(View.VISIBLE);
            Glide.with(holder.thumb).load(iconPath).into(holder.thumb);
            // The media badge shows only for items with video whose media are all video or audio;
            // a JSON error ends the method through the catch.
            if (item.hasVideo() && hasAllVideos(item.getMediaList())) {
              holder.type.setVisibility(View.VISIBLE);
            } else {
              holder.type.setVisibility(View.GONE);
            }
          } else {
            holder.thumbsLayout.setVisibility(View.GONE);
          }
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
      // If inflation failed, an empty View is returned so the list still gets a row.
      return (convertView == null) ? new View(StoryViewActivity.this) : convertView;
    }
  }

  private class StoryPagerAdapter extends FragmentStatePagerAdapter {

    private final int mSize;


    public StoryPagerAdapter(FragmentManager fm, int size) {
      // Only the current page's fragment is resumed; the others stay started.
      super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
      mSize = size;
    }

    public int getCount() {
      return mSize;
    }

    public int getItemPosition(Object object) {
      // POSITION_NONE makes every notifyDataSetChanged rebuild all pages from mContentList.
      return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
      ContentItem item = mContentList.get(position);
      int type = item.getTypeId();
      if (type == 5 || type == 3) {
        try {
          Intent i = getIntent();
          // The video page learns whether the story came from a push; if that setup throws, a
          // plain video page is returned.
          boolean isPush = i.getBooleanExtra("PushNotification", false);
          VideoDetailFragment videoDetailFragment = VideoDetailFragment.newInstance(position);
          videoDetailFragment.isPush = isPush;
          return videoDetailFragment;
        } catch (Exception ex) {
          ex.printStackTrace();
          return VideoDetailFragment.newInstance(position);
        }
      } else if (type == 2) {
        return GalleryDetailFragment.newInstance(position, item.getSectionID());
      } else {
        return StoryDetailFragment.newInstance(position);
      }
    }
  }

  /**
   * Builds a section for a single pushed story at the given URL, with the push section label, an
   * empty product code and the app-wide banner ad.
   */
  public static NewsSection createSingleStoryPushSection(Context context, String url) {
    NewsSection section = new NewsSection();
    // Sections of type PUSH_STORY with PUSH_STORY_SECTION_ID hold the single story from a push.
    section.mSectionType = SectionType.PUSH_STORY;
    section.mSectionId = NewsSection.PUSH_STORY_SECTION_ID;
    section.mLabel = context.getString(R.string.push_section_title);
    section.mProductCode = "";
    section.mUrl = url;
    section.mDfpBannerAd = AppConfig.getDfpBannerAd();
    return section;
  }

  /**
   * Blocks touches and shows the spinner, or the reverse. Each call also clears the app's browser
   * login listener, including the call at the start of a login.
   */
  private void enableActivity(final boolean enable) {
    MFApp app = (MFApp) getApplication();
    app.browserLoginListener = null;
    runOnUiThread(new Runnable() {
      public void run() {
        if (enable) {
          getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
          findViewById(android.R.id.progress).setVisibility(View.GONE);
        } else {
          findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
          getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
              WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
      }
    });
  }

  /**
   * Disables the screen until a listener callback re-enables it; on success, stories reload now or
   * at the next onResume when paused.
   */
  public void doAuth0Login() {
    enableActivity(false);
    leaveCalled = true;
    MFApp app = (MFApp) getApplication();
    Auth0LoginListener auth0LoginListener = new Auth0LoginListener() {
      @Override
      public void onLoginSuccess() {
        if (!isPaused) {
          reloadStories();
        } else // Postpone reload till onResume.
        {
          isStoryReloadNeeded = true;
        }
        enableActivity(true);
      }

      @Override
      public void onLoginFailure() {
        enableActivity(true);
      }
    };
    // The current Auth0 logged-in state is passed along with the listener.
    app.doAuth0Login(this, auth0LoginListener, UserPrefs.isAuth0LoggedIn());
  }

  /**
   * Disables the screen, then starts the app's browser login with a listener that reloads stories
   * or defers the reload, re-enables the screen, and tells BlueConic about a successful login.
   */
  public void doBrowserLogin() {
    enableActivity(false);
    MFApp app = (MFApp) getApplication();
    BrowserLoginListener browserLoginListener = new BrowserLoginListener() {
      @Override
      public void onLoginSuccess() {
        if (!isPaused) {
          // This listener posts the reload to the UI thread, while the Auth0 listener calls
          // reloadStories directly.
          runOnUiThread(() -> reloadStories());
        } else // Postpone reload till onResume.
        {
          isStoryReloadNeeded = true;
        }
        enableActivity(true);
        Blueconic.onLoginSuccess(StoryViewActivity.this);
      }

      @Override
      public void onLoginFailure() {
        enableActivity(true);
      }
    };
    app.doBrowserLogin(this, null, browserLoginListener);
  }

}
