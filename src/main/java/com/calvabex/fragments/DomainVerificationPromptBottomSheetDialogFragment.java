package com.calvabex.fragments;

import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * On Android 12 and later, web links of the app's own domains open the app only when the user allows
 * it: this sheet asks the user to turn on "Open supported links" in the app's settings when some of
 * the app's link domains are not yet allowed.
 */
public class DomainVerificationPromptBottomSheetDialogFragment extends BottomSheetDialogFragment {

    public interface OnDialogClosedListener {
        void onDialogClosed();
    }

    private OnDialogClosedListener onDialogClosedListener;

    /** True when the app declares link domains and some of them are neither verified nor chosen by the user. */
    public static boolean isDomainVerificationNeeded(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }
        try {
            DomainVerificationManager manager = context.getSystemService(DomainVerificationManager.class);
            DomainVerificationUserState state = manager.getDomainVerificationUserState(context.getPackageName());
            return state != null && state.getHostToStateMap().containsValue(DomainVerificationUserState.DOMAIN_STATE_NONE);
        } catch (Exception e) {
            return false;
        }
    }

    public void setOnDialogClosedListener(OnDialogClosedListener listener) {
        onDialogClosedListener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView text = new TextView(context);
        text.setText("Open our web links in the app: turn on \"Open supported links\" in the app's settings.");
        layout.addView(text);
        Button settings = new Button(context);
        settings.setText("Open settings");
        settings.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS,
                        Uri.parse("package:" + context.getPackageName())));
            } catch (Exception e) {
                e.printStackTrace();
            }
            dismiss();
        });
        layout.addView(settings);
        Button later = new Button(context);
        later.setText("Not now");
        later.setOnClickListener(v -> dismiss());
        layout.addView(later);
        return layout;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDialogClosedListener != null) {
            onDialogClosedListener.onDialogClosed();
        }
    }
}
