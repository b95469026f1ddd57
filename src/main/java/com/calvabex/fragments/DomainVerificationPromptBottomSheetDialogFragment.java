package com.calvabex.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.verify.domain.DomainVerificationManager;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.Utils;

/**
 * Bottom sheet asking the user to let the app open its own web links (Android 12+ keeps links of
 * unverified domains in the browser). Both buttons close it through the listener.
 */
public class DomainVerificationPromptBottomSheetDialogFragment extends BottomSheetDialogFragment {

    public interface OnDialogClosedListener {
        void onDialogClosed();
    }

    private OnDialogClosedListener dialogClosedListener;

    /** Whether some web link host of the app is neither verified nor chosen by the user. */
    public static boolean isDomainVerificationNeeded(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        try {
            DomainVerificationUserState state = context.getSystemService(DomainVerificationManager.class)
                    .getDomainVerificationUserState(context.getPackageName());
            return state != null && state.getHostToStateMap().containsValue(DomainVerificationUserState.DOMAIN_STATE_NONE);
        } catch (Exception e) {
            return false;
        }
    }

    public void setOnDialogClosedListener(OnDialogClosedListener listener) {
        dialogClosedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.push_notification_confirmation_dialog, container, false);
        ((TextView) view.findViewById(R.id.tvMessage)).setText(getString(R.string.domain_verification_text, Utils.getAppName(getContext())));
        ((Button) view.findViewById(R.id.btnAccept)).setText(R.string.domain_verification_open_settings);
        view.findViewById(R.id.btnAccept).setOnClickListener(v -> {
            try {
                startActivity(new Intent(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS,
                        Uri.parse("package:" + requireContext().getPackageName())));
            } catch (Exception e) {
                e.printStackTrace();
            }
            close();
        });
        view.findViewById(R.id.btnCancel).setOnClickListener(v -> close());
        return view;
    }

    private void close() {
        if (dialogClosedListener != null) dialogClosedListener.onDialogClosed();
        dismiss();
    }
}
