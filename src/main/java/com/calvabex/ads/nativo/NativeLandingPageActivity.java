/*
 * Full-screen page for a sponsored Nativo article. onCreate reads the section URL, campaign id and
 * container hash from the intent, and the Nativo SDK fills the ad container using
 * NativeLandingPage as its template. setupUI then wires the header buttons, the scroll-driven
 * header hiding, double-tap to close and the WebView text zoom. Sharing uses the same three intent
 * values again to look up the cached ad and its article URL.
 */
package com.calvabex.ads.nativo;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.fragments.FontSettingsFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SharingHelper;
import com.calvabex.utils.UserPrefs;

import net.nativo.sdk.NativoSDK;
import net.nativo.sdk.ntvcore.NtvCache;

public class NativeLandingPageActivity extends MFFragmentActivity
        implements FontSettingsFragment.OnFontSizeChangedListener {

    private WebView webView;
    private String sectionUrl;
    private String articleToShare;
    private View headerLayout;

    /**
     * Read with a default of 0 when the extra is absent. Together with campaignId it identifies
     * the ad in the SDK cache.
     */
    private Integer containerHash;

    private int campaignId;
    /**
     * Intent extra keys read by this activity. Missing int extras become 0 and missing string
     * extras become null.
     */
    public static final String SP_SECTION_URL = "SECTION_URL";
    public static final String SP_CONTAINER_HASH = "CONTAINER_HASH";
    public static final String SP_CAMPAIGN_ID = "CAMPAIGN_ID";
    public static final String MF_SECTION_LABEL = "MF_SECTION_LABEL";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setPortraitOnlyOnPhone();
        // The layout must be set before the findViewById calls below, and the SDK receives its
        // container view from it.
        setContentView(R.layout.native_landing_page);

        sectionUrl = getIntent().getStringExtra(SP_SECTION_URL);
        campaignId = getIntent().getIntExtra(SP_CAMPAIGN_ID, 0);
        containerHash = getIntent().getIntExtra(SP_CONTAINER_HASH, 0);

        // Initialize the Nativo landing page inside the ad container
        View rootView = findViewById(R.id.adContainer);
        NativoSDK.getInstance().initLandingPage(rootView, sectionUrl, containerHash, campaignId,
                NativeLandingPage.class);

        setupUI();
    }

    private void setupUI() {
        headerLayout = findViewById(R.id.headerLayout);
        TextView backBtn = (TextView) findViewById(R.id.back);
        UIUtils.setAppColor(backBtn);
        TextViewCompat.setCompoundDrawableTintList(
                backBtn,
                ColorStateList.valueOf(AppConfig.getAppColorScheme())
        );
        // The back button closes only this activity.
        backBtn.setOnClickListener(v -> NativeLandingPageActivity.this.finish());

        View progressBar = findViewById(R.id.progress);

        UIUtils.setAppColor(progressBar);

        ImageView shareImage = (ImageView) findViewById(R.id.share);

        UIUtils.setAppColor(shareImage);

        shareImage.setOnClickListener(v -> {
            // Looks up the cached ad by campaign id and container hash; a missing section or ad
            // leaves no article URL to share.
            try {
                articleToShare = NtvCache.getInstance()
                        .getSectionForUrl(sectionUrl)
                        .getAdByAdid(campaignId, containerHash)
                        .getSponsoredArticleURL();
            } catch (NullPointerException e) {
                articleToShare = null;
            }
            shareContent();
        });

        ImageView fontSize = (ImageView) findViewById(R.id.fontSize);

        // The font button is null-checked, while the other views here are used without a check.
        if (fontSize != null) {
            UIUtils.setAppColor(fontSize);
            fontSize.setOnClickListener(v -> {
                FontSettingsFragment fontSettingsFragment = new FontSettingsFragment();
                fontSettingsFragment.show(getSupportFragmentManager(), "FONT_SETTINGS_DIALOG_FRAGMENT");
            });
        }

        TextView tvAuthorLabel = (TextView) findViewById(R.id.tvAuthor);
        // Prefixes whatever text the author label holds at this point, so "Staff" becomes "By
        // Staff".
        tvAuthorLabel.setText("By " + tvAuthorLabel.getText());

        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollLayout);

        // Scrolling up by more than 10 pixels between events shows the header, and scrolling down
        // by more than 10 hides it. For example, oldScrollY 120 and scrollY 100 give 20, so the
        // header shows, while moves of 10 or less change nothing.
        scrollView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (oldScrollY - scrollY > 10) {
                showHeader();
            } else if ((scrollY - oldScrollY) > 10) {
                hideHeader();
            }
        });

        webView = (WebView) findViewById(R.id.webView);
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureListener());

        // Returning the detector's result means touches it consumes are not passed on to the
        // WebView.
        webView.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));

        UserPrefs prefs = new UserPrefs(this);
        int fontSizeValue = prefs.getFontSize();

        // A stored size of zero or less means none was chosen, so the integer resource default is
        // used.
        if (fontSizeValue <= 0) {
            fontSizeValue = getResources().getInteger(R.integer.defaultFont);
        }

        // Text zoom is a percentage, where 100 means normal size.
        webView.getSettings().setTextZoom(fontSizeValue);
    }

    private void shareContent() {
        // The share uses the WebView's current title and the article URL fetched before this call,
        // falling back to the WebView's original URL when none was found.
        String mf_section_label = getIntent().getStringExtra(MF_SECTION_LABEL);
        new SharingHelper(this)
                .setTitle(webView.getTitle())
                .setContentUrl(articleToShare != null ? articleToShare : webView.getOriginalUrl())
                .setSectionName(mf_section_label)
                .setContentType("Sponsored Article")
                .share();
    }

    private void showHeader() {
        // The visibility check stops the slide animation from restarting on every scroll event
        // while the header is already shown.
        if (headerLayout.getVisibility() != View.VISIBLE) {

            Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down_show);
            headerLayout.startAnimation(slideDown);
            headerLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideHeader() {
        // Same guard for hiding, so the slide-up runs once per hide.
        if (headerLayout.getVisibility() != View.GONE) {
            Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up_hide);
            headerLayout.startAnimation(slideUp);
            headerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFontSizeChanged(int progress) {
        // Applies the FontSettingsFragment value directly as the zoom percentage. Nothing is saved
        // here.
        webView.getSettings().setTextZoom(progress);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true claims the double tap, so the detector passes its events on to
         * onDoubleTapEvent.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // Any event that is part of a double tap closes the page.
            finish();
            return true;
        }
    }
}
