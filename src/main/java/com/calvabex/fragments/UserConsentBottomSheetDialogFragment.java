/*
 * Shows a bottom-sheet consent dialog built from a JSON configuration read from AppConfig. The
 * JSON supplies the page, either as inline HTML or a URL depending on is_page_url, along with an
 * optional title and button labels. showConsentPage loads the page into a WebView whose link taps
 * are sent to the dialer, an email intent or Utils.launchUrl instead of navigating inside the
 * view. Accept stores the acceptance in UserPrefs and reports true to the listener, while decline
 * and cancel report false. onClick and onCancel call the listener without a null check, so it has
 * to be set before the user can act. When shown, the sheet opens expanded to nearly the full
 * window height.
 */
package com.calvabex.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import org.json.JSONObject;

public class UserConsentBottomSheetDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener
{
    private View rootView;
    private UserConsentDialogEventListener userConsentDialogEventListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.chat_user_consent_fragment, container);

        try
        {
            // If the JSON cannot be parsed, nothing below runs: the exception is only logged, the
            // WebView stays empty, and the title and buttons keep their layout defaults with no
            // click listeners set.
            String userConsentJson = AppConfig.getUserConsentScreen();
            JSONObject userConsentObject = new JSONObject(userConsentJson);

            // optString with no fallback returns an empty string for a missing key, which is
            // loaded as an empty page rather than the error page.
            showConsentPage(userConsentObject.optString("user_consent_html"),
                userConsentObject.optBoolean("is_page_url", false));

            TextView tvTitle = rootView.findViewById(R.id.tvTitle);
            UIUtils.setAppColor(tvTitle);
            // The null fallback lets a missing key keep the title from the layout; isEmpty treats
            // both null and an empty string as absent.
            String screenTitle = userConsentObject.optString("dialog_title", null);
            if (!TextUtils.isEmpty(screenTitle))
            {
                tvTitle.setText(screenTitle);
            }

            // Set the colors
            int appColor = AppConfig.getAppColorScheme();
            // An alpha of 170 out of 255 is about two-thirds opacity; this translucent colour is
            // the resting tint and the full app colour shows while pressed.
            int appColorTranslucent = ColorUtils.setAlphaComponent(appColor, 170);
            // Both button labels are white on a dark app colour and black on a light one, so the
            // text contrasts with the tint.
            boolean isDarkColor = UIUtils.isColorDark(appColor);

            // Button: ACCEPT
            Button btnAccept = rootView.findViewById(R.id.btnAccept);
            setAppColor(appColor, appColorTranslucent, btnAccept);

            btnAccept.setOnClickListener(this);
            String acceptText = userConsentObject.optString("ok_button_text", null);
            btnAccept.setTextColor(isDarkColor ? Color.WHITE : Color.BLACK);
            if (!TextUtils.isEmpty(acceptText))
            {
                btnAccept.setText(acceptText);
            }

            // Button: DECLINE
            Button btnDecline = rootView.findViewById(R.id.btnDecline);
            setAppColor(appColor, appColorTranslucent, btnDecline);

            btnDecline.setOnClickListener(this);
            String declineText = userConsentObject.optString("cancel_button_text", null);
            btnDecline.setTextColor(isDarkColor ? Color.WHITE : Color.BLACK);
            if (!TextUtils.isEmpty(declineText))
            {
                btnDecline.setText(declineText);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return rootView;
    }

    private void setAppColor(int appColor, int appColorTranslucent, Button button)
    {
        // A ColorStateList uses the first state set that matches. The negative attribute matches
        // only when the button is not pressed, so a resting button gets the translucent colour and
        // a pressed one the full colour.
        int[][] states = new int[][]{
            new int[]{-android.R.attr.state_pressed}, // not pressed
            new int[]{android.R.attr.state_pressed} // pressed
        };

        int[] colors = new int[]{
            appColorTranslucent,
            appColor
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);
        button.setBackgroundTintList(colorStateList);
    }

    private void showConsentPage(String htmlString, boolean isPageUrl)
    {
        final WebView webView = rootView.findViewById(R.id.userConsentPage);

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
            {
                // Requests from the page to open a new window receive a new WebView built from the
                // same context. It is handed back through the transport message and is not added
                // to any layout here.
                WebView newWebView = new WebView(view.getContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage)
            {
                Log.i("onConsoleMessage", consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });

        WebSettings settings = webView.getSettings();
        // Compatibility mode lets a secure page load some insecure subresources, such as images,
        // while blocking others.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setSaveFormData(false);
        settings.setSupportZoom(true);

        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);

        // The marker is appended to the WebView's default user agent, so servers still see the
        // normal browser string.
        settings.setUserAgentString(settings.getUserAgentString() + " Sample-App");
        settings.setDomStorageEnabled(true);

        // Page text is drawn at 125% of its normal size.
        settings.setTextZoom(125);

        webView.setFocusable(true);

        // Set the web client
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedHttpError(@NonNull WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
            {
                Log.e("onReceivedHttpError", errorResponse.getReasonPhrase());

                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedError(@NonNull WebView view, WebResourceRequest request, WebResourceError error)
            {
                Log.e("onReceivedError", error.getErrorCode() + ": " + error.getDescription());

                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                Log.e("onReceivedSslError", error.toString());

                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(@NonNull WebView view, WebResourceRequest request)
            {
                // Every branch returns true, so the WebView never navigates by itself and every
                // link tap leaves the consent page in place. tel: links open the dialer and
                // reload, mailto: links go to an email intent with failures ignored, and anything
                // else goes to Utils.launchUrl.
                String urlString = request.getUrl().toString();

                if (urlString.startsWith("tel:"))
                {
                    try
                    {
                        // Open the dialer
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(urlString));
                        startActivity(intent);
                        // Reload current page
                        view.reload();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    return true;
                }
                else if (urlString.startsWith("mailto:"))
                {
                    try
                    {
                        // Launch email
                        Intent intent = Utils.createEmailIntent(urlString);
                        startActivity(intent);
                    }
                    catch (Exception ex)
                    {
                        // Do nothing
                    }

                    return true;
                }
                else
                {
                    Utils.launchUrl(getActivity(), urlString, null);
                    return true;
                }
            }
        });

        if (htmlString != null)
        {
            if (isPageUrl)
            {
                webView.loadUrl(htmlString);
            }
            else
            {
                // Inline HTML needs a base URL to resolve relative links and resources; when the
                // publisher site is empty, a fixed placeholder address is used instead.
                String baseUrl = AppConfig.getPublisherWebsite();
                baseUrl = TextUtils.isEmpty(baseUrl) ? "https://www.publisher.example" : baseUrl;
                webView.loadDataWithBaseURL(baseUrl, htmlString, "text/html", "UTF-8", null);
            }
        }
        else
        {
            // Load data
            String data = "<html><body><h1>Oops! Something went wrong!</h1>";
            data += "<p>There was some error while loading the requested page.<br/><br/>";
            data += "Please try again after some time...<br/><br/>";
            data += "<b><i>OR</i></b><br/><br/>";
            data += "Go to <b><i>Settings</i></b> page and write to us.</p1></body></html>";
            webView.loadData(data, "text/html", "utf-8");
        }

        webView.clearHistory();
    }

    public void setUserConsentDialogEventListener(UserConsentDialogEventListener userConsentDialogEventListener)
    {
        this.userConsentDialogEventListener = userConsentDialogEventListener;
    }

    @Override
    public void onClick(View v)
    {
        // Acceptance is saved before the listener is told and the sheet is dismissed. dismiss()
        // does not trigger onCancel, so each button press reports exactly once.
        if (v.getId() == R.id.btnAccept)
        {
            UserPrefs userPrefs = new UserPrefs(getActivity());
            userPrefs.setIsUserConsentAccepted(true);

            userConsentDialogEventListener.onConsentAction(true);
            this.dismiss();
        }
        else if (v.getId() == R.id.btnDecline)
        {
            userConsentDialogEventListener.onConsentAction(false);
            this.dismiss();
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialogInterface)
    {
        // Cancelling, for example by pressing back or tapping outside the sheet, counts as a
        // decline without changing the stored consent.
        userConsentDialogEventListener.onConsentAction(false);
        super.onCancel(dialogInterface);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Sizing waits until the dialog is shown, when the sheet's design_bottom_sheet container
        // can be looked up.
        dialog.setOnShowListener(dialog1 -> setupFullHeight((BottomSheetDialog)dialog1));

        return dialog;
    }

    private void setupFullHeight(BottomSheetDialog bottomSheetDialog)
    {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        BottomSheetBehavior<View> bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        int windowHeight = getWindowHeight();
        if (layoutParams != null)
        {
            // Example: a 2000 px window with a 200 px offset gives an 1800 px sheet, and the same
            // value becomes the peek height so collapsing still shows the whole sheet.
            layoutParams.height = windowHeight - getResources().getDimensionPixelSize(R.dimen.dialogHeightOffset);
        }
        bottomSheet.setLayoutParams(layoutParams);

        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.setFitToContents(true);
        bottomSheetBehavior.setPeekHeight(layoutParams.height);
    }

    private int getWindowHeight()
    {
        // Calculate window height for fullscreen use
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        return displayMetrics.heightPixels;
    }

    public interface UserConsentDialogEventListener
    {
        void onConsentAction(boolean isAccepted);
    }
}
