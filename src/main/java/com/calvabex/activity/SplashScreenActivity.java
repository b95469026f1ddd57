/*
 * Runs the launch flow: a background task reads the launch intent to find a push notification or
 * deep link, cancels that notification and logs launch analytics, then routes the app. A single
 * pushed story opens straight away. Otherwise a worker thread downloads publication and section
 * config and finishSplash opens the section front or a deep-link target. Without network, the app
 * loads cached data, or offers retry and cancel buttons if there is no cache. mStoryUrlFromPush,
 * mSectionIdFromPush and pushType are written on background threads and read later by other
 * threads. When in-app purchases are on, subscription state from the billing inventory is saved to
 * UserPrefs.
 */
package com.calvabex.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.iid.FirebaseInstanceId;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.iap.IabResult;
import com.calvabex.iap.Inventory;
import com.calvabex.iap.Purchase;
import com.calvabex.mflib_common.R;
import com.calvabex.model.Paper;
import com.calvabex.network.NetworkHelper;
import com.calvabex.network.PubListDownloader;
import com.calvabex.pushnotification.PushType;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.PlayServices;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;

public class SplashScreenActivity extends MFFragmentActivity{

	/** Tag for log messages. */
	private static final String TAG = "SplashScreenActivity";

    /**
     * Target story URL from a push or deep link; null or empty means there is no story target, and
     * finishSplash then decides only by mSectionIdFromPush.
     */
    private String mStoryUrlFromPush = null;
    /**
     * Section id from the push; values of 0 or less mean no section target.
     */
    private int mSectionIdFromPush = 0;
    /**
     * PushType read by checkForDeepLinking; only getStoryUrlFromIntent sets it, so until then it
     * holds Java's default 0.
     */
    private int pushType;
    /**
     * Set in onCreate only when IAP is used; onResume then shows the error toast, which also
     * closes the activity.
     */
    private boolean playServicesMissing = false;
    /**
     * Makes the layout listeners start an animation once, although layout changes keep firing;
     * both animation methods share it, so only one of them can ever start.
     */
    private boolean isAnimationStarted = false;
    
    /**
     * "WhizStoryUrl" is used as is when it is non-empty or when SectionId is above 0, even if it
     * is null then. Otherwise "StoryURL" is expanded by Utils.getExpandedBitlyURL, falling back to
     * the raw URL. Example: no WhizStoryUrl, SectionId 0, StoryURL "x" whose expansion is empty
     * gives mStoryUrlFromPush = "x".
     */
    private void getStoryUrlFromIntent(Intent intent){
    	// Reset first so a retry run does not keep a URL from an earlier intent.
    	mStoryUrlFromPush = null;
    	pushType = intent.getIntExtra("PushType", PushType.UNSET);
		mSectionIdFromPush = intent.getIntExtra("SectionId", 0);
    	String url = intent.getStringExtra("WhizStoryUrl");
    	if (TextUtils.isEmpty(url) && (mSectionIdFromPush <= 0)) {
    		url = intent.getStringExtra("StoryURL");
    		if (!TextUtils.isEmpty(url)) {
    			mStoryUrlFromPush = Utils.getExpandedBitlyURL(this, url);
    			if (TextUtils.isEmpty(mStoryUrlFromPush)) {
    				mStoryUrlFromPush = url;
    			}
    		}
    	} else {
    		mStoryUrlFromPush = url;
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setPortraitOnlyOnPhone();
        setContentView(R.layout.splash);
		// Only registers a layout listener here; the animation itself starts after the first
		// layout pass.
		startSplashImageAnimation();
        UIUtils.setAppColor((ProgressBar)findViewById(android.R.id.progress));
        setPaperName();
        RemoteConfig.init();

		if(IABConfig.useIAP(this)) {
			playServicesMissing = !PlayServices.available(this);
			Log.e(TAG, "Play Services Missing");
		}
		// Each launch clears the remembered section, so the section front opens at its default.
		new UserPrefs(this).setLastOpenSectionId(0);
        Intent intent = getIntent();
        (new DoWork()).execute(intent);
        // Token saving is asynchronous and independent of the launch routing.
        saveFCMPushToken();
    }

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * The listener is never removed; after the first callback isAnimationStarted makes later calls
	 * return at once. The loaded animation lasts 2000 ms and plays forward and back forever.
	 */
	private void startSplashImageAnimation() {
		if(RemoteConfig.showAnimatedSplash()) {
			ImageView splashScreenPubImage = findViewById(R.id.pub_image);
			findViewById(android.R.id.content).addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
				if(isAnimationStarted) return;
				Log.d(TAG, left + ", " + top + ", , " + right+ ", " + bottom);

				Animation animation = AnimationUtils.loadAnimation(SplashScreenActivity.this, R.anim.splash_animation);
				animation.setDuration(2000);
				animation.setRepeatCount(Animation.INFINITE); // infinite repeat
				animation.setRepeatMode(Animation.REVERSE);
				animation.setFillEnabled(false);
				animation.setInterpolator(new LinearInterpolator());
				splashScreenPubImage.startAnimation(animation); // start
				isAnimationStarted = true;
			});
		}
	}

	private void startAppIconAnimation() {
		if(RemoteConfig.showAnimatedSplash()) {
			ImageView appIcon = findViewById(R.id.appIcon);
			appIcon.setVisibility(View.VISIBLE);
			findViewById(android.R.id.content).addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
				if(isAnimationStarted) return;
				Log.d(TAG, left + ", " + top + ", , " + right+ ", " + bottom);

				// Slides the icon from x 0 to the content view's right coordinate, e.g. 0 to 1080
				// on a 1080-pixel-wide layout, each way in 600 ms.
				Animation animation = new TranslateAnimation(0, right, 0, 0);// create an animation
				animation.setDuration(600);
				animation.setRepeatCount(Animation.INFINITE); // infinite repeat
				animation.setRepeatMode(Animation.REVERSE);
				animation.setFillEnabled(false);
				animation.setInterpolator(new LinearInterpolator());
				appIcon.startAnimation(animation); // start
				isAnimationStarted = true;
			});
		}
	}

    /**
     * Shows the paper name header only when remote GroupId is above 0 and the name is non-empty;
     * otherwise the layout's own visibility stays.
     */
    private void setPaperName () {
        if(RemoteConfig.getLong("GroupId") > 0) {
            TextView paperNameHeader = findViewById(R.id.tvPaperName);
            if (null != paperNameHeader) {
                String paperName = AppConfig.getPaperName();
                if (!TextUtils.isEmpty(paperName)) {
                    paperNameHeader.setVisibility(View.VISIBLE);
                    paperNameHeader.setText(paperName);
                }
            }
        }
    }

	private void saveFCMPushToken() {
		// On success the token is stored in UserPrefs and used as the Crashlytics user id; if no
		// token arrives, the success listener is not called and nothing is stored.
		FirebaseInstanceId.getInstance().getInstanceId().continueWith(task -> task.getResult().getToken()).addOnSuccessListener(token -> {
			Log.d("MF","FirebaseMessaging.getInstance().getToken() - " + token);
			(new UserPrefs(this)).setPushToken(token);

			// Add FCM ID to firebase crashlytics.
			FirebaseCrashlytics.getInstance().setUserId(token);
		});

		// The installation id is only logged, not stored.
		FirebaseInstallations.getInstance().getId().addOnSuccessListener(installationId -> {
			Log.d("MF","FirebaseInstallations.getInstance().getId() - " + installationId);
		});
	}

    @Override
    protected void onResume() {
    	Log.i(TAG, "onResume");
    	super.onResume();
    	try {
			if (playServicesMissing) {
				displayPlayServicesToast();
			}
		} catch (Exception e){
			e.printStackTrace();
			throw new RuntimeException();
		}
    }

    /**
     * Shows the error toast centered, then after 3500 ms closes the activity from a background
     * thread; finish() sits in finally so it runs even if the sleep is interrupted.
     */
    private void displayPlayServicesToast(){
		Toast toast =  Toast.makeText(getApplicationContext(), "Google Play Services Error: " + PlayServices.errorString(this), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		(new Thread(){
			@Override
			public void run() {
				try {
					sleep(3500);
				} catch (Exception e) {
					e.printStackTrace();
				} finally{
					finish();
				}
			}			
		}).start();
    }
    
    /**
     * After a 500 ms pause on a new thread, a true argument starts IAB setup (when IAP is used)
     * and then launches the section front or a deep link; false just closes. finish() is outside
     * the try, so it also runs after any exception.
     */
    private void finishSplash(final boolean launchSectionFront) {
        (new Thread() {
            public void run() {
                try {
                    sleep(500);
                    if (launchSectionFront) {
                        if(IABConfig.useIAP(SplashScreenActivity.this)) {
                            initIAB();
                        }
                        // Example: SectionId 5 with no URL goes to checkForDeepLinking; empty URL
                        // and SectionId 0 opens the plain section front.
                        if (TextUtils.isEmpty(mStoryUrlFromPush) && mSectionIdFromPush <= 0) {
                            UIUtils.launchSectionFront(SplashScreenActivity.this);
                        } else {
                            checkForDeepLinking(mStoryUrlFromPush, mSectionIdFromPush);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }
        }).start();
    }

	/**
	 * Chooses the target by pushType: SECTION opens SectionFrontActivity for the id, VIDEO plays
	 * the URL, ARTICLE opens the story. Any other type starts nothing, and the caller still
	 * finishes the splash.
	 */
	private void checkForDeepLinking(String url, int sectionId) {
		if(pushType == PushType.SECTION) {
			Intent intent = new Intent(this, SectionFrontActivity.class);
			intent.putExtra("SectionId", sectionId);
			intent.putExtra("PushNotification", true);
			intent.putExtra("isLaunchedFromUA", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if(pushType == PushType.VIDEO) {
			VideoPlayerActivity.startActivity(this, VideoPlayerActivity.VIDEO_ORIGIN_PUSH_NOTIFICATION, "Playing Push Video", url, "", AppConfig.getLiveVideoPrerollAd());
		} else if (pushType == PushType.ARTICLE)   {
			boolean storyOpened = false;
			SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);
			// Runs on finishSplash's worker thread, not the UI thread. The story is matched by
			// exact URI equality and opened at its index so the viewer can page through the whole
			// section.
			ArrayList<ContentTable.ContentItem> contentItems = NetworkHelper.getSectionContents(this, section, false);
			if (contentItems != null) {
				for (int i = 0; i < contentItems.size(); i++) {
					ContentTable.ContentItem storyItem = contentItems.get(i);
					if (storyItem.getUri().equals(url)) {
						StoryViewActivity.launchActivityForPushNotification(this, section, contentItems, i);
						storyOpened = true;
						break;
					}
				}
			}
			// The URL opens in the browser view when the section has no contents or no item
			// matches.
			if (!storyOpened) {
				Log.d("", "checkForDeepLinking() - Article not found. Opening in webkit");
				Utils.launchUrl(this, url, "");
			}
		}
	}

    /**
     * Downloads the section list from the server in a separate thread and finishes
     * the splash screen once the task is done. Without a current publication the
     * publication selector is shown instead.
     */
    private void downloadAppConfig() {
    	(new Thread("downloadAppConfig"){
    		@Override
			public void run() {
    			try {
    				int pubId = Utils.getCurrentPubId(SplashScreenActivity.this);
    				// A pubId of 0 means no publication is chosen yet. With network, the
    				// publication list is downloaded and the selector opened; either way the
    				// method returns without finishing, and onActivityResult carries on.
    				if (0 == pubId) {
    					if (NetworkHelper.isNetworkConnected(SplashScreenActivity.this, true)) {
        					ArrayList<Paper> pubList = PubListDownloader.downloadPubList(SplashScreenActivity.this);
        					Intent intent = new Intent(SplashScreenActivity.this, PaperSelectorActivity.class);
        					intent.putParcelableArrayListExtra("publications", pubList);
        					startActivityForResult(intent, RequestCode.SHOW_PAPER_SELECTOR);
    					}
    					return;
    				}
    				UserPrefs userPrefs = new UserPrefs(SplashScreenActivity.this);
    				boolean success = false;
    				ArrayList<SectionTable.Section> sections = NetworkHelper.getSections(SplashScreenActivity.this, true);
					// Location detection runs only when CCPA is enabled, not yet accepted, and a
					// detector URL is set; in all other cases the device is marked as not in CA.
					if(AppConfig.isCCPAEnabled() && !userPrefs.isCCPAAccpeted() && !TextUtils.isEmpty(AppConfig.getCcpaDetectorUrl())) {
						NetworkHelper.detectCcpaDeviceLocation(SplashScreenActivity.this);
					} else{
						userPrefs.setIsCCPADeviceInCA(false);
					}
    				// Launch counts as successful with fresh non-empty sections, which are
    				// initialised first, or with cached data; otherwise finishSplash(false) only
    				// closes the activity.
    				if (sections != null && sections.size()>0) {
    					SectionHandler.initSections(SplashScreenActivity.this, sections);
    					SectionHandler.downloadFirstSectionContentIfNotTimeline(SplashScreenActivity.this);
                        SectionHandler.initHomePageSections(SplashScreenActivity.this, sections);
    					success = true;
    				} else if (userPrefs.isCacheAvilable()){
    					success = true;
    				}
					finishSplash(success);
    			} catch (Exception e) {
    				e.printStackTrace();
    				// Any failure during download closes the splash without launching anything.
    				finishSplash(false);
    			}
    		}
    	}).start();
    }    	
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// RESULT_OK with a stored publication id other than -1 reruns the config download; any
    	// other result closes the splash.
    	if(requestCode == RequestCode.SHOW_PAPER_SELECTOR) {
    		if(resultCode == RESULT_OK) {
	    		int currentPub = (new UserPrefs(this)).getCurrentPubId();
	    		if(currentPub != -1) {
                    setPaperName();
	    			(new UserPrefs(this)).setCurrentPubId(currentPub);
	    			downloadAppConfig();
	    		} else {
	    			finish();
	    		}
        	} else {
    			finish();
    		}
    	}
	    super.onActivityResult(requestCode, resultCode, data);
	}
    
    /**
     * Null until initIAB runs and again after disposal; the billing callbacks check it to stop
     * work.
     */
    private IabHelper mHelper;
    
	/**
	 * Runs on a worker thread from finishSplash or launchStoryViewForPush and returns before setup
	 * completes; the caller calls finish() right after, so the setup and inventory callbacks run
	 * later. On setup failure only a toast is shown.
	 */
	private void initIAB() {
		Utils.log("Creating IAB helper.");
		mHelper = Utils.getIabHelper(this.getApplicationContext());
        if(mHelper == null) return;
        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Utils.log("Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
        	public void onIabSetupFinished(IabResult result) {
        		Utils.log("Setup finished.");
        		if (!result.isSuccess()) {
        			// Oh noes, there was a problem.
        			showToast("Problem setting up in-app billing: " + result);
        			return;
        		}	

        		// Have we been disposed of in the meantime? If so, quit.
        		if (mHelper == null) return;

        		// IAB is fully set up. Now, let's get an inventory of stuff we own.
        		Utils.log("Setup successful. Querying inventory.");
        		mHelper.queryInventoryAsync(mGotInventoryListener);
        	}
        });
	}
	
    // Listener that's called when we finish querying the items and subscriptions we own
    private final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
    		Utils.log("Query inventory finished.");

    		// Have we been disposed of in the meantime? If so, quit.
    		if (mHelper == null) return;

    		// Is it a failure?
    		if (result.isFailure()) {
    			showToast("Failed to query inventory: " + result);
    			mHelper.dispose();
    			mHelper = null;
    			return;
    		}
    		Utils.log("Query inventory was successful.");
    		
    		boolean isSubscriptionActive = false;

    		IABConfig config = new IABConfig(SplashScreenActivity.this);
    		String productMonthlySubscription = config.getProductId1M();
    		String productAnnualSubscription = config.getProductId1Y();
    		Purchase monthlySubscription = inventory.getPurchase(productMonthlySubscription);
    		Purchase annualSubscription = inventory.getPurchase(productAnnualSubscription);

       		// && binds tighter than ||, so each product is checked alone. Example: monthly null
       		// and annual state 0 gives an active subscription.
       		if(monthlySubscription != null && monthlySubscription.getPurchaseState() == 0 && verifyDeveloperPayload(monthlySubscription) ||
       		   annualSubscription != null && annualSubscription.getPurchaseState() == 0 && verifyDeveloperPayload(annualSubscription)){
       			isSubscriptionActive = true;
       		}
       		    		
			Utils.log("User " + (isSubscriptionActive ? "HAS" : "DOES NOT HAVE") + " monthly/annual subscription.");
    		UserPrefs up = new UserPrefs(SplashScreenActivity.this);
			// Active subscription: the linked account is kept only if it equals the primary Google
			// account, and restore is requested unless the user is on free content. No
			// subscription: all three flags are cleared.
			if(isSubscriptionActive) {
				String linkedGoogleAccount = up.getLinkedGoogleAccount();
				if(TextUtils.isEmpty(linkedGoogleAccount)) {
					up.setLinkedGoogleAccount(null);
				} else {
					String primaryGoogleAccount = Utils.getPrimaryGoogleAccount(SplashScreenActivity.this);
					if(TextUtils.isEmpty(primaryGoogleAccount) || !primaryGoogleAccount.equals(linkedGoogleAccount)) {
						up.setLinkedGoogleAccount(null);
					}
				}

				if(up.isSubscribedToFreeContent()) {
					up.setRestoreSubscription(false);
				} else {
					up.setRestoreSubscription(true);
				}
			} else {
				up.setLinkedGoogleAccount(null);
				up.setSubscribedToFreeContent(false);
				up.setRestoreSubscription(false);
			}

			
    		Utils.log("Initial inventory query finished; enabling main UI.");
    		mHelper.dispose();
    		mHelper = null;
    	}
    };

    /** Accepts every purchase; the developer payload is not checked. */
    boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }
    
	/**
	 * Same timing as finishSplash: 500 ms pause, optional IAB setup, then the pushed story, or the
	 * section front when no item could be loaded; the activity closes afterwards in every case.
	 */
	private void launchStoryViewForPush(ContentTable.ContentItem storyItem) {
			(new Thread(){
				@Override
				public void run() {
					try {
						sleep(500);
						if(IABConfig.useIAP(SplashScreenActivity.this)) {
							initIAB();
						}
						if(storyItem == null) {
							UIUtils.launchSectionFront(SplashScreenActivity.this);
						} else {
							Intent intent = new Intent(SplashScreenActivity.this, StoryViewActivity.class);
							intent.putExtra("whizStoryXmlUrl", mStoryUrlFromPush);
							intent.putExtra("StoryFromPush", storyItem);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("PushNotification", true);
							startActivity(intent);
						}							
					} catch (Exception e) {
						e.printStackTrace();
					}
					finish();
				}
			}).start();		
	}
    
	/**
	 * Called on the UI thread from onPostExecute when there is no network and no cache; retry
	 * reruns DoWork on the original launch intent, and cancel closes the activity.
	 */
	private void showRetryOption() {
		findViewById(android.R.id.progress).setVisibility(View.GONE);
		findViewById(R.id.errMsgLayout).setVisibility(View.VISIBLE);
		Button btRetry = (Button)findViewById(R.id.retry);
		Button btnCancel = (Button)findViewById(R.id.cancel);
		btRetry.setOnClickListener(v -> {
            findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
            findViewById(R.id.errMsgLayout).setVisibility(View.GONE);
            (new DoWork()).execute(getIntent());
        });

		btnCancel.setOnClickListener(v -> finish());
	}

    /**
     * Each run uses a new instance; storyItem and isSingleStoryPush carry results from
     * doInBackground to onPostExecute.
     */
    public class DoWork extends AsyncTask<Intent, Void, Boolean> {
    	ContentTable.ContentItem storyItem = null;
    	boolean isSingleStoryPush = false;
		@Override
		protected Boolean doInBackground(Intent... params) {
			
			Intent intent = params[0];
			boolean isPushIntent = false;
			String storyUrl = null;
			int notificationId = -1;
			String notificationTag = "";
			if(intent != null) {
        		// A non-empty "whizStoryXmlUrl" marks a single-story push; its serialized item is
        		// used when present, otherwise it is downloaded through a one-story section.
        		storyUrl = intent.getStringExtra("whizStoryXmlUrl");
        		if(!TextUtils.isEmpty(storyUrl)) {
        			mStoryUrlFromPush = storyUrl;
        			storyItem = (ContentTable.ContentItem)intent.getSerializableExtra("StoryFromPush");
        			if(storyItem == null) {
        				SectionHandler.NewsSection section = StoryViewActivity.createSingleStoryPushSection(SplashScreenActivity.this, storyUrl);
        				storyItem = NetworkHelper.getSingleStoryPushContent(SplashScreenActivity.this, section);
        			}
        		    isSingleStoryPush = true;
        		    isPushIntent = true;
        		} else {
					isPushIntent = intent.getBooleanExtra("PushNotification", false);
        		}
        		notificationId = intent.getIntExtra("NotificationId", -1);
        		notificationTag = intent.getStringExtra("NotificationTag");
        	}
			
        	// Cancels the notification that opened the app when its id is 0 or more; the tag may
        	// be null.
        	if(notificationId >= 0) {
        		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        		notificationManager.cancel(notificationTag, notificationId);
        	}
        	// Only pushes other than single-story ones take their target from the other push
        	// extras.
        	if(isPushIntent && storyUrl == null) {
        		getStoryUrlFromIntent(intent);
        	}
        	
			return isPushIntent;
		}
		
		protected void onPostExecute(Boolean isPushIntent) {
			// Firebase logs AppLaunchDeepLink with the URL when one was found, AppLaunchPush
			// otherwise; the other two trackers log "Deep Link" for any push, even with a null
			// URL.
			if(isPushIntent) {
				if(TextUtils.isEmpty(mStoryUrlFromPush)) {
					FBAnalytics.logEvent("AppLaunchPush");
				} else {
					FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AppLaunchDeepLink")
											.add(FBAnalytics.Param.CONTENT_URL, mStoryUrlFromPush).build());
				}
				Analytics.logEvent("Application Launch", "Deep Link", mStoryUrlFromPush);
				WhizGoogleAnalytics.logEvent("Application Launch", "Deep Link", mStoryUrlFromPush);
			} else {
				FBAnalytics.logEvent("AppLaunchUser");
				Analytics.logEvent("Application Launch", "Home Screen", null);
				WhizGoogleAnalytics.logEvent("Application Launch", "Home Screen", null);
			}
			// A single-story push skips the config download. Without network, cached data loads
			// with a toast, initialising sections from null; with no cache, the retry UI is shown.
			if(isSingleStoryPush) {
				launchStoryViewForPush(storyItem);
			} else if(NetworkHelper.isNetworkConnected(SplashScreenActivity.this, false)) {
				downloadAppConfig();
			}else {
	    		if(!(new UserPrefs(SplashScreenActivity.this)).isCacheAvilable()) {
	    			showRetryOption();
	    		} else {
	    			showToast("Error fetching data from server. Loading app with cached data...");
	    			SectionHandler.initSections(SplashScreenActivity.this, null);
	    			finishSplash(true);
	    		}
			}
			super.onPostExecute(isPushIntent);
		}
    };
}
