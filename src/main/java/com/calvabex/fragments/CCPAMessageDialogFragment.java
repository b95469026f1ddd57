/*
 * Shows a consent message with an Accept button and one tappable phrase inside the message text,
 * and passes both taps to the OnClickListener that the host sets. onCreateView inflates the
 * layout, wires the button, and puts a ClickableSpan over the part of the message that matches the
 * clickable-text string resource. If any wiring step throws, the inflated layout is shown as it
 * is.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;

public class CCPAMessageDialogFragment extends Fragment {
    /**
     * Must be set before the user can tap, because both handlers call it without a null check.
     */
    private OnClickListener onClickListener;

    public interface OnClickListener {
        void onCCPAActionAccepted();

        void onCCPAClickHereClicked();
    }

    public CCPAMessageDialogFragment() {
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ConstraintLayout rootView = (ConstraintLayout) inflater.inflate(R.layout.ccpa_dialog_fragment, container, false);
        try {
            // Setting even a null listener makes the root clickable, so taps on empty areas are
            // consumed instead of reaching views behind the fragment.
            rootView.setOnClickListener(null);
            rootView.findViewById(R.id.btnAccept).setOnClickListener(view -> {
                onClickListener.onCCPAActionAccepted();
            });
            TextView ccpaMessage = rootView.findViewById(R.id.ccpaMessage);
            String originalText = getResources().getString(R.string.ccpa_dialog_message);
            SpannableString spannableString = new SpannableString(originalText);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    onClickListener.onCCPAClickHereClicked();
                }

                @Override
                public void updateDrawState(final TextPaint textPaint) {
                    // super applies the default link styling, including the underline, and only
                    // the color is then replaced with the app color.
                    super.updateDrawState(textPaint);
                    int linkColor = AppConfig.getAppColorScheme();
                    textPaint.setColor(linkColor);
                }
            };
            String clickableText = getResources().getString(R.string.ccpa_dialog_message_clickable_text);
            // If the clickable phrase does not occur in the message, startIndex is -1 and setSpan
            // throws, so the catch leaves the layout's own text in place.
            int startIndex = originalText.indexOf(clickableText);
            int endIndex = startIndex + clickableText.length();
            spannableString.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ccpaMessage.setText(spannableString);
            // Without a link movement method the TextView never delivers taps to the
            // ClickableSpan.
            ccpaMessage.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }
}
