/*
 * First step of the rating flow, asking whether the user loves the app. No opens
 * RateFeedbackDialogFragment and Yes opens RateStoreDialogFragment; after either, this dialog
 * dismisses itself. It uses the platform android.app.FragmentManager that getFragmentManager
 * returns.
 */
package com.calvabex.fragments;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;

public class RateLikeDialogFragment extends MFDialogFragment {

    public RateLikeDialogFragment() {
        // Empty constructor is required for DialogFragment Subclasses
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.rate_like, container);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView introText = view.findViewById(R.id.ratingThankYou);
        Context mfApp = MFApp.getContext();
        String appName = mfApp.getResources().getString(R.string.appName);
        introText.setText("Do you love " + appName + "?");

        Button btn = (Button)view.findViewById(R.id.rateNo);
        btn.setOnClickListener(v -> {
            // The manager is fetched and the next dialog shown before dismiss, while this fragment
            // is still added.
            FragmentManager fm = getFragmentManager();
            RateFeedbackDialogFragment rateFeedbackDialogFragment = new RateFeedbackDialogFragment();
            rateFeedbackDialogFragment.show(fm, "RateFeedbackDialogFragment");
            dismiss();
        });

        Button btn2 = (Button)view.findViewById(R.id.rateYes);
        btn2.setOnClickListener(v -> {
            // Each follow-up dialog is shown under its own tag.
            FragmentManager fm = getFragmentManager();
            RateStoreDialogFragment rateStoreDialogFragment = new RateStoreDialogFragment();
            rateStoreDialogFragment.show(fm, "RateStoreDialogFragment");
            dismiss();
        });

        return view;
    }
}
