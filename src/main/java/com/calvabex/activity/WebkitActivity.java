/*
 * Shows a web page inside an in-app WebView with back, forward, refresh and close controls, and
 * doubles as a login screen when the IsPianoLogin extra is set. onCreate reads the URL and title
 * from the intent and hands the URL to setupWebView, whose client callbacks keep the navigation
 * buttons and progress bar in step with page loads. In login mode the page is given a
 * callback_url, and the redirect to that scheme is intercepted. Its tokens are stored in
 * UserPrefs, authorise exchanges the refresh token on a background thread, and parseJson records
 * the outcome. The activity then finishes with RESULT_CODE_SUCCESS or RESULT_CODE_FAILURE.
 */
package com.calvabex.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.database.ProductsTable;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebkitActivity extends MFFragmentActivity implements View.OnClickListener {
    private String mUrl;
    private String mTitle;
    private TextView mTitleView;
    private WebView mWebView;

    /**
     * Set from the fromDeepLink extra; when true, every finish path first launches the section
     * front.
     */
    private boolean fromDeepLink = false;
    private boolean isPianoLogin = false;

    /**
     * Left unassigned, so it holds the int default of 0; it is set as the activity result when
     * login fails or the callback lacks tokens.
     */
    public static int RESULT_CODE_FAILURE;
    public static int RESULT_CODE_SUCCESS = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPortraitOnlyOnPhone();
        setContentView(R.layout.webkit);

        Intent intent = getIntent();
        isPianoLogin = intent.getBooleanExtra("IsPianoLogin", false);
        fromDeepLink = intent.getBooleanExtra("fromDeepLink", false);

        mUrl = intent.getStringExtra("WebKitUrl");
        // An empty WebKitUrl is normalised to null so setupWebView shows the built-in error page
        // instead of loading an empty address.
        if (mUrl==null || mUrl.length()==0) mUrl = null;

        mTitle = intent.getStringExtra("Title");
        mTitleView = findViewById(android.R.id.title);
        // The literal text "null" is treated like a missing title; a real title has its HTML tags
        // stripped before display.
        if (mTitle!=null && mTitle.length()>0 && !mTitle.equalsIgnoreCase("null")) {
            mTitle = Utils.stripHTMLTags(mTitle);
            mTitleView.setText(mTitle);
        } else {
            mTitle = "";
            mTitleView.setText("");
        }

        ProgressBar pb = findViewById(android.R.id.progress);
        UIUtils.setAppColor(pb);
        UIUtils.setAppColor((ImageButton) findViewById(R.id.refresh));
        UIUtils.setAppColor((ImageView) findViewById(android.R.id.closeButton));

        setupWebView(mUrl);
    }

    /**
     * Called at every page start and finish. Each arrow gets the app colour scheme when the
     * WebView can move that way, otherwise a fixed tint applied with SRC_ATOP.
     */
    private void updateNavButtons() {
        ImageButton prev = findViewById(R.id.prev);
        if (mWebView.canGoBack()) prev.setColorFilter(AppConfig.getAppColorScheme());
        else prev.setColorFilter(0xcc777777, PorterDuff.Mode.SRC_ATOP);

        ImageButton next = findViewById(R.id.next);
        if (mWebView.canGoForward()) next.setColorFilter(AppConfig.getAppColorScheme());
        else next.setColorFilter(0xcc777777, PorterDuff.Mode.SRC_ATOP);
    }

    private void setupWebView(String url) {
        mWebView = findViewById(R.id.webkit);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(view.getContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // At 100 percent the spinner is hidden and the refresh button takes its place; any
                // lower value swaps them back.
                if (progress==100) {
                    findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
                    findViewById(R.id.refresh).setVisibility(View.VISIBLE);
                } else {
                    findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
                    findViewById(R.id.refresh).setVisibility(View.INVISIBLE);
                }
            }
        });

        WebSettings settings = mWebView.getSettings();
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Login mode replaces the default user agent with a fixed string; otherwise the default is
        // kept and the app marker is appended.
        if (isPianoLogin) {
            settings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 5.0; en-us; Droid Build/ESD20) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
        } else {
            settings.setUserAgentString(settings.getUserAgentString() + " Whiz-App");
        }
        settings.setDomStorageEnabled(true);
        mWebView.setFocusable(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                updateNavButtons();
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                updateNavButtons();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                showToast(error.toString());
                super.onReceivedError(view, request, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith("tel:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        view.reload();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if (url.startsWith("mailto:")) {
                    try {
                        Intent intent = Utils.createEmailIntent(url);
                        startActivity(intent);
                    } catch (Exception e) {
                        // ignore, no email client(s) installed
                    }
                    return true;
                } else if (isPianoLogin && url.startsWith("app://www.newsapp.example")) {
                    // Login callback carries the tokens as query parameters
                    Uri uri = Uri.parse(url);
                    String accessToken = uri.getQueryParameter("access_token");
                    String refreshToken = uri.getQueryParameter("refresh_token");
                    // Both tokens are required; with either missing, the failure result is set and
                    // returning false lets the WebView load the callback URL itself.
                    if(accessToken != null && refreshToken != null){
                        UserPrefs userPrefs = new UserPrefs(WebkitActivity.this);
                        userPrefs.setAccessToken(accessToken);
                        userPrefs.setRefreshToken(refreshToken);
                        userPrefs.setUser(uri.getQueryParameter("user"));
                        userPrefs.setPianoUid(uri.getQueryParameter("uid"));

                        FBAnalytics.setLoggedInProperty(true);
                        // authorise runs on its own thread and finishes the activity later, so
                        // this callback returns at once.
                        authorise();
                    } else {
                        setResult(RESULT_CODE_FAILURE);
                        return false;
                    }
                    return true;
                } else {
                    // Ordinary links are loaded explicitly through loadUrl, and the back arrow is
                    // tinted as active straight away, ahead of the next onPageStarted update.
                    mWebView.loadUrl(url);
                    ImageButton prev = findViewById(R.id.prev);
                    prev.setColorFilter(AppConfig.getAppColorScheme());
                    return true;
                }
            }
        });

        if (url!=null) {
            // The __CREDITS__ marker loads the bundled raw credits page at a fixed initial scale
            // instead of a network URL.
            if (url.equals("__CREDITS__")) {
                getString(R.string.credits_details);
                mWebView.loadUrl("file:///android_res/raw/credits.html");
                mWebView.setInitialScale(200);
            } else if (isPianoLogin) {
                    String pianoUrl = Uri.parse(url).buildUpon().appendQueryParameter("callback_url", "app://www.newsapp.example")
                        .build().toString();

                    mWebView.loadUrl(pianoUrl);
            } else {
                mWebView.loadUrl(url);
            }
        } else {
            // With no URL, a built-in HTML error message is shown through loadData.
            String error = "<html><body><h1>Oops! Something went wrong!</h1><p>There was some error while loading the requested page.<br/><br/>Please try again after some time...<br/><br/><b><i>OR</i></b><br/><br/>Go to <b><i>Settings</i></b> page and write to us.</p1></body></html>";
            mWebView.loadData(error, "text/html", "utf-8");
        }
        mWebView.clearHistory();
    }

    @Override
    protected void onPause() {
        // Media playing in the page is paused through Utils before the activity itself pauses.
        Utils.pauseWebviewMediaPlayback(mWebView);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView!=null) mWebView.onResume();
        // Each resume logs a Webkit event with the current URL, so returning to this screen is
        // counted again.
        Analytics.logEvent("Webkit", mUrl, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        try {
            // Steps back only while the current history index is above 1. At index 2 the WebView
            // goes back to index 1, but at index 1 the page is blanked and the activity closes, as
            // it also does with no history or on any exception.
            if (mWebView.canGoBack()) {
                int index = mWebView.copyBackForwardList().getCurrentIndex();
                if (index>1) {
                    mWebView.goBack();
                } else {
                    mWebView.loadUrl("about:blank");
                    super.onBackPressed();
                }
            } else {
                mWebView.loadUrl("about:blank");
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            mWebView.loadUrl("about:blank");
            super.onBackPressed();
        }
        // The slide-out animation runs after every back press, including those that only navigate
        // the WebView.
        overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
    }

    @Override
    public void finish() {
        // This runs for every finish path, including the close button and the end of authorise, so
        // a deep-linked session always opens the section front on exit.
        if (fromDeepLink) {
            UIUtils.launchSectionFront(this);
        }
        super.finish();
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        // The close button blanks the page before finishing, the arrows move only when history
        // allows, and refresh ignores any exception from reload.
        if (vid == android.R.id.closeButton) {
            mWebView.loadUrl("about:blank");
            finish();
            overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
        } else if (vid == R.id.prev) {
            if (mWebView.canGoBack()) mWebView.goBack();
        } else if (vid == R.id.next) {
            if (mWebView.canGoForward()) mWebView.goForward();
        } else if (vid == R.id.refresh) {
            try {
                mWebView.reload();
            } catch (Exception e) {}
        }
    }

    /**
     * Runs the token exchange on a new thread because it does blocking network I/O. The stored
     * refresh token is posted as a JSON object to the authorisation URL, the whole response is
     * read line by line, and parseJson decides between success and failure. Any exception also
     * sets the failure result; in each case the activity finishes and the progress indicator is
     * hidden in finally.
     */
    private void authorise() {
        final Thread authThread = new Thread() {
            @Override
            public void run() {
                try {
                    // showProgress posts to the WebView's queue, so these view changes run on the
                    // UI thread rather than on this worker thread.
                    showProgress(true);

                    UserPrefs userPrefs = new UserPrefs(WebkitActivity.this);
                    String refreshToken = userPrefs.getRefreshToken();

                    URL url = new URL(AppConfig.getAuthorizationUrl());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);

                    JSONObject jsonObject = new JSONObject();
                    // The body holds only the refresh token stored moments earlier by the callback
                    // handler, giving a single-key object such as {"refresh_token": "..."}.
                    jsonObject.put("refresh_token", refreshToken);

                    DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                    outputStream.writeBytes(jsonObject.toString());
                    outputStream.flush();
                    outputStream.close();

                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    StringBuilder sb = new StringBuilder();
                    while((line = in.readLine()) != null) sb.append(line + "\n");
                    connection.disconnect();

                    if (parseJson(sb.toString())) {
                        setResult(RESULT_CODE_SUCCESS);
                    } else {
                        setResult(RESULT_CODE_FAILURE);
                    }
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    setResult(RESULT_CODE_FAILURE);
                    finish();
                } finally {
                    showProgress(false);
                }
            }
        };
        authThread.start();
    }

    /**
     * Expects result, access_token, refresh_token and a non-empty response array. All are read
     * before result is checked, so a missing key throws even for a failed result and ends in the
     * catch. Only a result of 1 stores the tokens, authorisation flag, and the expiry and product
     * code from the first array element, then adds the whole array to ProductsTable. Any other
     * outcome sets authorisation to false and returns false.
     */
    private boolean parseJson(String json) {
        UserPrefs userPrefs = new UserPrefs(this);
        try {
            JSONObject jsonObject = new JSONObject(json);
            boolean result = jsonObject.getInt("result") == 1;
            String accessToken = jsonObject.getString("access_token");
            String refreshToken = jsonObject.getString("refresh_token");
            JSONArray jsonArray = jsonObject.getJSONArray("response");
            JSONObject product = jsonArray.getJSONObject(0);

            if (result) {
                long expiryDate = product.getLong("expire_date");
                String productCode = product.getString("product_code");

                userPrefs.setAccessToken(accessToken);
                userPrefs.setRefreshToken(refreshToken);
                userPrefs.setAuthorisation(true);
                // The numeric expire_date is stored as its decimal string, so 1700000000 becomes
                // "1700000000".
                userPrefs.setExpiryDate("" + expiryDate);
                userPrefs.setProductCode(productCode);

                ProductsTable productsTable = new ProductsTable();
                productsTable.addProducts(jsonArray);
                return true;
            } else {
                userPrefs.setAuthorisation(false);
            }

        } catch (Exception e) {
            userPrefs.setAuthorisation(false);
        }
        return false;
    }

    /**
     * The change is posted to the WebView with a 100 ms delay, which lets authorise call this from
     * its worker thread. Passing true swaps the spinner in for the refresh button, and false swaps
     * it back.
     */
    private void showProgress(boolean show) {
        mWebView.postDelayed(() -> {
            if (show) {
                findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
                findViewById(R.id.refresh).setVisibility(View.INVISIBLE);
            } else {
                findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
                findViewById(R.id.refresh).setVisibility(View.VISIBLE);
            }
        }, 100);
    }

}
