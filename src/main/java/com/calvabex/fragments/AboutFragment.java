/*
 * Shows the publisher name and the about text as a full page rather than a dialog, using the same
 * about layout. onCreateView inflates it and calls setupAboutPage, which fills the title, builds
 * HTML from AppConfig's about text, chooses a WebView text size and loads the page against the
 * publisher's website. Closing goes through the activity's back handling, and the logo opens a
 * fixed web address.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

public class AboutFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "ABOUT_PAGE_FRAGMENT";
    /**
     * Set in onCreateView before setupAboutPage reads it.
     */
    private View mParentView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParentView = inflater.inflate(R.layout.about, container, false);
        setupAboutPage();
        return(mParentView);
    }

    private void setupAboutPage() {
        TextView titleView = mParentView.findViewById(R.id.close);
        UIUtils.setAppColor(titleView);

        TextView pubTitle = mParentView.findViewById(R.id.pubName);
        String paperName = AppConfig.getPaperName();
        // A null or empty paper name shows as empty text rather than leaving the layout's own text
        // in place.
        pubTitle.setText(TextUtils.isEmpty(paperName) ? "" : paperName);

        mParentView.findViewById(R.id.whizLogo).setOnClickListener(this);
        mParentView.findViewById(R.id.close).setOnClickListener(this);

        String aboutHtml;
        if(getResources().getBoolean(R.bool.aboutTextIsHtml)) {
            String text = AppConfig.getAboutText();

            SpannableString linkedText = new SpannableString(text);
            Linkify.addLinks(linkedText, Linkify.ALL);
            // When the text is already HTML it is wrapped in HTML and BODY tags only, without the
            // paragraph used for plain text.
            aboutHtml = "<HTML><BODY>" + text + "</BODY></HTML>";
        }
        else {
            // Newlines and U+2028 separators become two newlines, so "A\nB" turns into "A\n\nB"
            // and each line ends up as its own paragraph after HtmlCompat.toHtml.
            String text = AppConfig.getAboutText().replaceAll("\n", "\n\n").replaceAll("\u2028", "\n\n");
            SpannableString linkedText = new SpannableString(text);
            Linkify.addLinks(linkedText, Linkify.ALL);

            aboutHtml = "<HTML><BODY><P>" + HtmlCompat.toHtml(linkedText, HtmlCompat.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL) + "</P></BODY></HTML>";
        }

        WebView webView = mParentView.findViewById(R.id.aboutText);
        UserPrefs userPrefs = new UserPrefs(getActivity());
        int fontSize = userPrefs.getFontSize();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        WebSettings webSettings = webView.getSettings();
        // The font preference wins when above 1; otherwise only a 160 dpi display of exactly 600
        // by 1024 pixels gets size 4.
        if(fontSize > 1)
            UIUtils.setWebViewTextSize(webSettings, fontSize);
        else if(displayMetrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT && displayMetrics.heightPixels == 1024 && displayMetrics.widthPixels == 600)
            UIUtils.setWebViewTextSize(webSettings, 4);

        String url = AppConfig.getPublisherWebsite();
        // An empty or null site is replaced by a fixed address so the page always loads with an
        // absolute base URL.
        if(TextUtils.isEmpty(url))
            url = "https://www.vendor.example";

        webView.loadDataWithBaseURL(url, aboutHtml, "text/html", "UTF-8", null);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if(viewId == R.id.close)
            getActivity().onBackPressed();
        else if(viewId == R.id.whizLogo)
            Utils.launchUrl(getActivity(), "https://www.vendor.example", "");
    }
}
