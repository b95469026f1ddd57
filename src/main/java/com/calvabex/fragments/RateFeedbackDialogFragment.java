/*
 * Dialog that collects feedback text and sends it by email with device details appended. Send
 * builds an ACTION_SEND intent addressed to AppConfig's feedback address and then dismisses. No
 * thanks only dismisses. RateLikeDialogFragment opens it from its No button.
 */
package com.calvabex.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;

public class RateFeedbackDialogFragment extends MFDialogFragment {
    private final int ACTION_ID = 1;

    public RateFeedbackDialogFragment() {
        // Empty constructor is required for DialogFragment Subclasses
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to be called before the dialog is created, which is why it is here and not
        // in onCreateView.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.rate_feedback, container);
        // A transparent window background leaves only the layout's own drawing visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView introText = view.findViewById(R.id.ratingRequest);
        Context mfApp = MFApp.getContext();
        String appName = mfApp.getResources().getString(R.string.appName);
        introText.setText("Please let us know how to make " + appName + " better for you.");

        Button cancelButton = (Button)view.findViewById(R.id.rateNoThanks);
        cancelButton.setOnClickListener(v -> {
            dismiss();
        });

        Button btn = (Button)view.findViewById(R.id.rateSend);
        btn.setOnClickListener(v -> {
            // The field is read when Send is tapped, so the latest text is used; empty text is
            // still sent.
            EditText tv = view.findViewById(R.id.ratingFeedback);
            String feedbackText = tv.getText().toString();
            // The email intent is started before dismiss, while the fragment is still attached.
            sendEmail(feedbackText);
            dismiss();
        });

        return view;
    }

    /**
     * The body is the user's text, then a dashed block with the app build string, the OS release
     * and display build, the maker and model, and the device's Android ID.
     */
    private void sendEmail(String feedbackText) {
        String emailTo = AppConfig.getFeedbackEmail();
        Intent i = new Intent(Intent.ACTION_SEND);

        try {
            // build the complete text to send to
            StringBuilder mailBody = new StringBuilder();
            mailBody.append(feedbackText);
            mailBody.append("\n*-------------------*\n");
            mailBody.append("*Technical Details*\n");
            String buildVersion = getString(R.string.appVersionString);
            mailBody.append("App build# ");
            mailBody.append(buildVersion);
            mailBody.append("\n");
            mailBody.append("OS v ");
            mailBody.append(Build.VERSION.RELEASE);
            mailBody.append(" (");
            mailBody.append(Build.DISPLAY);
            mailBody.append(");\n");

            mailBody.append("Phone Model ");
            mailBody.append(Build.MANUFACTURER);
            mailBody.append(" (");
            mailBody.append(Build.MODEL);
            mailBody.append(")");

            String android_id = Settings.Secure.getString(MFApp.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            mailBody.append("\nAndroid ID: ");
            mailBody.append(android_id);
            mailBody.append("\n*-------------------*\n\n");

            i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
            i.putExtra(Intent.EXTRA_SUBJECT, AppConfig.getPaperName() + " Rating Feedback");
            i.putExtra(Intent.EXTRA_TEXT, mailBody.toString());
            // The message/rfc822 type narrows the matching apps to email clients.
            i.setType("message/rfc822");

            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // When no app handles the intent directly, the same intent is offered through a
            // chooser titled Submit Ratings Feedback.
            startActivity(Intent.createChooser(i, "Submit Ratings Feedback"));
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }
}
