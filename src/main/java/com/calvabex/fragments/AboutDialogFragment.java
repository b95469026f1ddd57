/*
 * Shows the about text in a WebView inside a title-less, transparent-backed dialog whose size
 * comes from dimension resources. onCreateView inflates the layout and then calls setupAboutPage,
 * which builds HTML from AppConfig's about text, picks a text size from the user's font preference
 * or the display, and loads the page against the publisher's website as base URL. onResume and
 * onConfigurationChanged apply the same window size, and onClick either dismisses the dialog or
 * opens a fixed web address.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

public class AboutDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "ABOUT_DIALOG_FRAGMENT";
    /**
     * Assigned in onCreateView before setupAboutPage runs, which reads it for every view lookup;
     * null before that.
     */
    private View mParentView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParentView = inflater.inflate(R.layout.about, container, false);
        setupAboutPage();
        return(mParentView);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Window features can only be requested before the dialog's content is set, which is why
        // this is done as the dialog is created rather than later.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the inflated layout to draw, without the
        // platform's default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Override
    public void onResume() {
        // The window size is applied on every resume, before super.onResume(), so the dialog
        // always opens at the dimension-resource size.
        int dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialogWidth);
        int dialogHeight = getResources().getDimensionPixelSize(R.dimen.dialogHeight);
        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);

        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The dimensions are read again here so that values chosen for the new configuration take
        // effect on the open dialog.
        int dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialogWidth);
        int dialogHeight = getResources().getDimensionPixelSize(R.dimen.dialogHeight);
        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);

        super.onConfigurationChanged(newConfig);
    }

    private void setupAboutPage() {
        ImageView imgView = mParentView.findViewById(R.id.close);
        UIUtils.setAppColor(imgView);

        mParentView.findViewById(R.id.whizLogo).setOnClickListener(this);
        mParentView.findViewById(R.id.close).setOnClickListener(this);

        String aboutHtml;
        // HTML about text is loaded as given; the plain-text branch runs the text through Linkify
        // and HtmlCompat, first doubling line breaks so each source line becomes its own paragraph.
        if(getResources().getBoolean(R.bool.aboutTextIsHtml)) {
            String text = AppConfig.getAboutText();

            SpannableString linkedText = new SpannableString(text);
            Linkify.addLinks(linkedText, Linkify.ALL);
            aboutHtml = text;
        }
        else {
            // For example "Line one\nLine two" becomes "Line one\n\nLine two"; Unicode line
            // separators (U+2028) get the same two newlines.
            String text = AppConfig.getAboutText().replaceAll("\n", "\n\n").replaceAll("\u2028", "\n\n");
            SpannableString linkedText = new SpannableString(text);
            Linkify.addLinks(linkedText, Linkify.ALL);

            // With TO_HTML_PARAGRAPH_LINES_INDIVIDUAL each line of the spanned text becomes its
            // own paragraph, and links found by Linkify come out as anchors; the result is then
            // wrapped in an HTML, BODY and P shell.
            aboutHtml = "<HTML><BODY><P>" + HtmlCompat.toHtml(linkedText, HtmlCompat.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL) + "</P></BODY></HTML>";
        }

        WebView webView = mParentView.findViewById(R.id.aboutText);
        UserPrefs userPrefs = new UserPrefs(getActivity());
        int fontSize = userPrefs.getFontSize();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        WebSettings webSettings = webView.getSettings();
        // A stored font size is applied only when it is above 1; otherwise the WebView default is
        // kept, except that a default-density (160 dpi) display of exactly 600 by 1024 pixels gets
        // size 4.
        if(fontSize > 1)
            UIUtils.setWebViewTextSize(webSettings, fontSize);
        else if(displayMetrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT && displayMetrics.heightPixels == 1024 && displayMetrics.widthPixels == 600)
            UIUtils.setWebViewTextSize(webSettings, 4);

        String url = AppConfig.getPublisherWebsite();
        // A null or empty publisher site falls back to a fixed address, so the page always has an
        // absolute base URL.
        if(TextUtils.isEmpty(url))
            url = "https://www.vendor.example";

        // loadDataWithBaseURL, unlike loadData, lets relative links and resources in the about
        // HTML resolve against that base; no history URL is recorded.
        webView.loadDataWithBaseURL(url, aboutHtml, "text/html", "UTF-8", null);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        // Both the close control and the logo were given this listener in setupAboutPage; any
        // other id is ignored.
        if(viewId == R.id.close)
            dismiss();
        else if(viewId == R.id.whizLogo)
            Utils.launchUrl(getActivity(), "https://www.vendor.example", "");
    }
}
