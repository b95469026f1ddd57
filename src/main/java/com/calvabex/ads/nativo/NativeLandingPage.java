package com.calvabex.ads.nativo;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvabex.mflib_common.R;

import java.util.Date;

import net.nativo.sdk.ntvadtype.landing.NtvLandingPageInterface;

/**
 * Landing page layout handed to the Nativo SDK for sponsored articles opened inside the app.
 */
public class NativeLandingPage implements NtvLandingPageInterface {

    // WebView that presents the landing page's HTML content
    private WebView webView;

    // Title and author labels of the landing page
    private TextView tvTitleLabel, tvAuthorNameLabel;


    private ImageView ivPreviewImageView;

    private TextView tvDateLabel;

    // loading view while html is loading
    private ProgressBar progressBar;

    int boapIndex = 0;
    private View adContainerView;


    // Returns the landing page layout.
    public int getLayout(Context context) {
        return R.layout.native_landing_page;
    }

    // Binds the landing page specific views from the layout.
    public void bindViews(View adContainerView) {
        this.adContainerView = adContainerView;
        webView = adContainerView.findViewById(R.id.webView);
        progressBar = adContainerView.findViewById(R.id.progress);

        tvTitleLabel =  adContainerView.findViewById(R.id.tvTitle);
        tvAuthorNameLabel = adContainerView.findViewById(R.id.tvAuthor);
        ivPreviewImageView = adContainerView.findViewById(R.id.ivPreviewImage);
        tvDateLabel = adContainerView.findViewById(R.id.tvPubDate);
    }


    public View getAdContainerView() {
        return adContainerView;
    }


    public TextView getTitleLabel() {
        return tvTitleLabel;
    }

    /**
     * Null tells the SDK this layout has no preview text or author image.
     */
    public TextView getPreviewTextLabel() {
        return null;
    }


    public TextView getAuthorNameLabel() {
        return tvAuthorNameLabel;
    }

    public ImageView getAuthorImageView() {
        return null;
    }

    public ImageView getPreviewImageView() {
        return ivPreviewImageView;
    }

    public TextView getDateLabel() {
        return tvDateLabel;
    }

    public WebView getContentWebView() {
        return webView;
    }






    /**
     * The WebView scrolls its own content.
     */
    public boolean contentWebViewShouldScroll() {
        return true;
    }

    public void contentWebViewOnPageFinished() {
        // Hides the spinner once the HTML has finished loading.
        progressBar.setVisibility(View.GONE);
    }

    // In the event of WebView loading error, this method will be called.
    public void contentWebViewOnReceivedError(String errorString) {

    }





    /**
     * An empty string leaves the date label blank.
     */
    public String formatDate(Date date) {
        return "";
    }
}
