/*
 * Shows a subscription offer as inline HTML in a WebView and turns the page's link taps into
 * in-app billing actions. onCreate reads the calling class from the intent, builds the UI from the
 * IAP config, then starts billing setup, which finishes asynchronously. Taps are matched by URL
 * ending to finish, restore, or launch a monthly or annual purchase, and every tap is consumed, so
 * the page itself never navigates. Purchase results come back through onActivityResult to the
 * helper, which calls mPurchaseFinishedListener. onDestroy nulls mHelper, and each callback checks
 * for that before acting.
 */
package com.calvabex.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.iap.IabResult;
import com.calvabex.iap.Purchase;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import org.json.JSONObject;

/**
 * Shows the subscription offer page and runs the in-app billing purchase flow.
 */
public class SubscriptionActivity extends MFFragmentActivity {

    // The helper object
    private IabHelper mHelper;

    /**
     * Used only as a presence check after a restore: RESULT_OK is set and the activity finishes
     * only when the intent carried a caller.
     */
    private Class<?> mCallerActivity;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	private WebView mWebView;
	/**
	 * Edited in place by disableBuyButtons before and after loading, so it holds the page as last
	 * modified.
	 */
	private String mSubscriptionHtml;
	private String mSubscriptionRestoreMsg;
	/**
	 * Read once in setupUI and not updated here, even after a restore; it decides which links act:
	 * "restore" only when true, the buy links only when false.
	 */
	private boolean isRestoreSubscription;

	/**
	 * Assigned in initIAB before the helper is fetched, so they are set even when no helper is
	 * available; they are used both to launch purchases and to recognise a purchased sku.
	 */
	private String monthlySubscription;
	private String yearlySubscription;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.subscription_prompt_webview);

		mCallerActivity = (Class<?>)getIntent().getSerializableExtra("CallerActivity");

		// setupUI runs first so the page is built from config independently of billing; if setup
		// fails, the buy links still silently skip because mHelper stays null.
		setupUI();
		initIAB();
	}

	private void initIAB() {

		try {
			IABConfig iabConfig = new IABConfig(this);
			monthlySubscription = iabConfig.getProductId1M();
			yearlySubscription = iabConfig.getProductId1Y();

			mHelper = Utils.getIabHelper(getApplicationContext());
			// Without a helper, setup never starts, and every later purchase path returns early on
			// the null check.
			if (mHelper == null) return;

			// debug logging is off
			mHelper.enableDebugLogging(false);

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			Utils.log("Starting setup.");
			// The listener runs later; a failed setup or missing subscription support only shows a
			// dialog, and the page stays open.
			mHelper.startSetup(result -> {
				Utils.log("Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Utils.showDialog(SubscriptionActivity.this, Utils.getAppName(SubscriptionActivity.this), "Problem setting up in-app billing: " + result, null, "Ok", null, null);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;

				Utils.log("Setup successful. Querying inventory.");
				boolean subscriptionsSupported = mHelper.subscriptionsSupported();
				if (!subscriptionsSupported) { 
					Utils.showDialog(SubscriptionActivity.this, Utils.getAppName(SubscriptionActivity.this), "Subscriptions not supported on your device yet. Sorry!", null, "Ok", null, null);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupUI() {
		try {
			View header = findViewById(R.id.header);
			ImageView bannerImage = (ImageView) findViewById(R.id.bannerImage);
			UIUtils.paintBanner(bannerImage, header);
			
			String strIAP = AppConfig.getIAPconfig();

			// Both keys are required; getString throws if either is missing, the catch below
			// swallows it, and setupWebview is then never reached, leaving the WebView empty.
			JSONObject obj = new JSONObject(strIAP);
			mSubscriptionHtml = obj.getString("android_html");
			mSubscriptionRestoreMsg = obj.getString("android_html_restore_msg");

			UserPrefs userPrefs = new UserPrefs(this);
			isRestoreSubscription = userPrefs.isRestoreSubscription();

			// Restore mode greys out the buy buttons and keeps the restore message; otherwise
			// buttons stay enabled and the restore message is removed from the HTML.
			if(isRestoreSubscription) 
			{
				disableBuyButtons(true, true);
			} 
			else 
			{
				disableBuyButtons(false, false);
			}


			// Runs after disableBuyButtons, so the edited HTML is what gets loaded; at that
			// earlier call mWebView is still null and no reload happens.
			setupWebview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupWebview() 
	{

		mWebView = (WebView) findViewById(R.id.subscriptionHtml);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setFocusable(true);

		WebSettings webSettings = mWebView.getSettings();
		
		webSettings.setJavaScriptEnabled(true);

		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);

		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		
		mWebView.setWebChromeClient(new WebChromeClient() {
		    public void onProgressChanged(WebView view, int progress) {
		    }
		  });

		// Links are matched by suffix, for example ".../buy12m" hits only the annual branch
		// because it does not end with "buy1m"; unmatched or gated URLs fall through to the shared
		// return true.
		mWebView.setWebViewClient( 
				new WebViewClient(){

					@Override
					public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
						showToast("Error: " + error.getDescription());
						super.onReceivedError(view, request, error);
					}

					public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request)
					{
						String destinationUrl = request.getUrl().toString();

						if(destinationUrl.endsWith("cancel")) 
						{
							try 
							{
								// Closes the offer without setting a result.
								SubscriptionActivity.this.finish();
							} 
							catch (Exception e) 
							{
								//Ignore error
							} 
						}
						else if(destinationUrl.endsWith("login"))
						{
							// login links are ignored here
						}
						else if(destinationUrl.endsWith("restore") && isRestoreSubscription)
						{
							restoreSubscription();
						}
						else if(destinationUrl.endsWith("buy1m") && !isRestoreSubscription)
						{
							// launch  purchase flow for the monthly subscription.
							if (mHelper != null) {
								Utils.log("Launching purchase flow for monthly subscription.");

								FBAnalytics.logEvent(new FBAnalytics.EventBuilder("IAP_Buy")
										.add(FBAnalytics.Param.IAP_PRODUCT_CODE, monthlySubscription)
										.build());

								Analytics.logEvent("Subscription Interaction","Buy", monthlySubscription);
								WhizGoogleAnalytics.logEvent("Subscription Interaction", "Buy",
										monthlySubscription);

								// developer payload is left empty
								String payload = "";

								mHelper.launchPurchaseFlow(SubscriptionActivity.this, monthlySubscription, 
										"subs",
										RC_REQUEST, mPurchaseFinishedListener, payload);
							}
						}
						else if(destinationUrl.endsWith("buy12m") && !isRestoreSubscription)
						{
							// launch  purchase flow for the annual subscription.
							if (mHelper != null) {
								Utils.log("Launching purchase flow for annual subscription.");

								FBAnalytics.logEvent(new FBAnalytics.EventBuilder("IAP_Buy")
										.add(FBAnalytics.Param.IAP_PRODUCT_CODE, yearlySubscription)
										.build());

								Analytics.logEvent("Subscription Interaction","Buy", yearlySubscription);
								WhizGoogleAnalytics.logEvent("Subscription Interaction", "Buy",
										yearlySubscription);

								// developer payload is left empty
								String payload = "";

								mHelper.launchPurchaseFlow(SubscriptionActivity.this, yearlySubscription, 
										"subs",
										RC_REQUEST, mPurchaseFinishedListener, payload);
							}
						}

						return true;
					}
				});

		// The base URL gives the inline HTML an origin so its relative links and resources resolve
		// against the publisher site; an empty config value falls back to a fixed site.
		String website = AppConfig.getPublisherWebsite();
		if (TextUtils.isEmpty(website)) {
			website = "https://www.publisher.example";
		}
		mWebView.loadDataWithBaseURL(website, mSubscriptionHtml, "text/html", "utf-8", null);
	}

	private void disableBuyButtons(final boolean removeBuyBtn, final boolean showMessage)
	{
		if(removeBuyBtn) 
		{
			// Turns every class="btnEnabled" into class="btnDisabled"; the pattern has no regex
			// metacharacters, so it matches literally.
			mSubscriptionHtml = mSubscriptionHtml.replaceAll("class=\"btnEnabled\"", "class=\"btnDisabled\"");
		} 
		
		if(!showMessage) {
			mSubscriptionHtml = mSubscriptionHtml.replace(mSubscriptionRestoreMsg, "");
		}
		
		if (mWebView != null) {
			mWebView.reload();
		}
	}

	/**
	 * Makes no billing query: it shows a progress dialog, waits two seconds on the WebView's
	 * handler, then reports success in a dialog that is given onSuccess.
	 */
	private void restoreSubscription()
	{
		final ProgressDialog dialog = new ProgressDialog(this, android.R.style.Theme_Material_Light_Dialog_Alert);
		dialog.setMessage("Restoring your subscriptions on this device...");
		dialog.setTitle("Restore");

		dialog.show();

		mWebView.postDelayed(() -> {
			
			Runnable onSuccess = () -> {
				UserPrefs userPrefs = new UserPrefs(SubscriptionActivity.this);
				// Marks the user subscribed and clears the restore flag, so a later visit shows
				// the buy buttons again.
				userPrefs.setSubscribedToFreeContent(true);
				userPrefs.setRestoreSubscription(false);

				FBAnalytics.logEvent("IAP_Restore");
				Analytics.logEvent("Subscription Interaction", "Restore", "");
				WhizGoogleAnalytics.logEvent("Subscription Interaction", "Restore", "");
				
				SubscriptionActivity.this.runOnUiThread(() ->  {
					dialog.dismiss();
					// With no caller the progress dialog is dismissed but the activity stays open.
					if (mCallerActivity != null) 
					{
						SubscriptionActivity.this.setResult(RESULT_OK);
						SubscriptionActivity.this.finish();
					} 
				});
				
			};
			
			Utils.showDialog(SubscriptionActivity.this, Utils.getAppName(SubscriptionActivity.this), "Subscription Restored Successfully", null, "Ok", null, onSuccess);

		}, 2 * 1000); // afterDelay is in ms
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Utils.log("Destroying helper.");
		if (mHelper != null) {
			// Disposing and nulling makes pending setup and purchase callbacks return early.
			mHelper.dispose();
			mHelper = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utils.log("onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// With no helper, the result is dropped without reaching super.
		if (mHelper == null) return;

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			Utils.log("onActivityResult handled by IABUtil.");
		}
	}


	/** Verifies the developer payload of a purchase; every purchase is accepted. */
	private boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}


	// Callback for when a purchase is finished
	private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Runs after handleActivityResult processes the purchase screen's result.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Utils.log("Purchase finished: " + result);
			if (mHelper == null) return; // no helper

			if (result.isFailure()) 
			{
				// purchase may be null on failure, so the sku is null-guarded; RESULT 1 marks
				// failure or cancellation.
				FBAnalytics.logEvent(new FBAnalytics.EventBuilder("IAP_Buy")
						.add(FBAnalytics.Param.IAP_PRODUCT_CODE, purchase == null ? null : purchase.getSku())
						.add(FBAnalytics.Param.RESULT, 1L) // 0 - success, 1 - failed/cancelled
						.build());
				
				Analytics.logEvent("Subscription Interaction","Purchase Action","Failed/Cancelled (" + result + ")");
				WhizGoogleAnalytics.logEvent("Subscription Interaction","Purchase Action","Failed/Cancelled (" + result + ")");
				return;
			}
			else if (!verifyDeveloperPayload(purchase)) 
			{

				Utils.showDialog(SubscriptionActivity.this, Utils.getAppName(SubscriptionActivity.this), "Error purchasing. Authenticity verification failed.", null, "Ok", null, null);
				return;
			}

			Utils.log("Purchase successful.");

			// A successful purchase of any other sku does nothing, and the activity stays open.
			if (purchase.getSku().equals(monthlySubscription) || purchase.getSku().equals(yearlySubscription))
			{
				Utils.log("Subscription purchased.");
				FBAnalytics.logEvent (new FBAnalytics.EventBuilder("IAP_Buy")
						.add(FBAnalytics.Param.IAP_PRODUCT_CODE, purchase.getSku())
						.add(FBAnalytics.Param.RESULT, 0L) // 0 - success, 1 - failed/cancelled
						.build());
				
				Analytics.logEvent("Subscription Interaction", "Purchase Action", "Completed");
				WhizGoogleAnalytics.logEvent ("Subscription Interaction", "Purchase Action", "Completed");
				
				// Greys out the buy buttons and strips the restore message in the stored HTML.
				disableBuyButtons(true, false);
				UserPrefs userPrefs = new UserPrefs(SubscriptionActivity.this);
				userPrefs.setSubscribedToFreeContent(true);
				
				// without login, report success to the caller; otherwise let an account be created
				if (SubscriptionActivity.this.getResources().getBoolean(R.bool.noLogin)) {
					setResult(RESULT_OK);
				} else {
					Intent intent = new Intent(SubscriptionActivity.this, CreateAccountActivity.class);
					startActivity(intent);
				}
				
				SubscriptionActivity.this.finish();
			}
		}
	};
}
