package com.calvabex.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;

/**
 * The paymeter (PaymeterModel decides when it shows): tells that the free items run out and
 * offers the login. Login reports onLoginButtonClicked; any other close reports
 * onPaymeterDismissed.
 */
public class PayMeterDialogFragment extends DialogFragment {
    public static final String TAG = PayMeterDialogFragment.class.getName();

    public interface OnPaymeterDialogEventListener {
        void onLoginButtonClicked();
        void onPaymeterDismissed();
    }

    private OnPaymeterDialogEventListener eventListener;
    private boolean loginClicked;

    public PayMeterDialogFragment setEventListener(OnPaymeterDialogEventListener listener) {
        eventListener = listener;
        return this;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.paymeter_overlay, container, false);
        ((TextView) view.findViewById(R.id.message)).setText(R.string.paymeter_message);
        UIUtils.setAppColor(view.findViewById(R.id.login));
        view.findViewById(R.id.cancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.login).setOnClickListener(v -> {
            loginClicked = true;
            if (eventListener != null) eventListener.onLoginButtonClicked();
            dismiss();
        });
        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!loginClicked && eventListener != null) eventListener.onPaymeterDismissed();
    }
}
