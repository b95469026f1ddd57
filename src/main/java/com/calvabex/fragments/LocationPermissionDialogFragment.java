/*
 * Presents a bottom sheet that explains background location sharing, with accept and cancel
 * buttons and links to the terms and privacy pages. A caller registers a
 * LocationPermissionEventListener through the setter. Either button notifies the listener if one
 * is set and then dismisses the sheet. From Android 10 the message embeds the label for the
 * always-allow permission option; that label comes from the system on Android 11 and later and is
 * fixed text on Android 10. Once shown, the sheet opens fully expanded and cannot be dragged.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.Utils;

public class LocationPermissionDialogFragment extends BottomSheetDialogFragment {

    public interface LocationPermissionEventListener {
        void onPositiveButtonClicked();
        void onNegativeButtonClicked();
    }

    /**
     * This field is not saved in instance state. After the fragment is recreated it is null until
     * set again, and the buttons then only dismiss the sheet.
     */
    private LocationPermissionEventListener eventListener;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public LocationPermissionDialogFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.location_permission_info_dialog, container);

        try {
            String title;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String permissionLabel = "Allow all the time"; // default value for hard-coding
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Localized label of the "allow in background" permission option
                    permissionLabel = getContext().getPackageManager()
                            .getBackgroundPermissionOptionLabel().toString();
                }
                title = getString(R.string.bgLocationMessageQ, permissionLabel);
            } else {
                title = getString(R.string.bgLocationMessage2);
            }
            TextView tv = (TextView) v.findViewById(R.id.tvMessage2);
            // On Android 10 and later the general message is placed before the version-specific
            // one. Below that, the title already is the general message, so it is shown alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                tv.setText(getString(R.string.bgLocationMessage2) + " " + title);
            }else {
                tv.setText(title);
            }
            v.findViewById(R.id.btnShareLocation).setOnClickListener(view -> {
                if (eventListener != null) {
                    eventListener.onPositiveButtonClicked();
                }
                dismiss();
            });

            v.findViewById(R.id.btnCancel).setOnClickListener(view -> {
                if (eventListener != null) {
                    eventListener.onNegativeButtonClicked();
                }
                dismiss();
            });

            v.findViewById(R.id.tvTermsLink).setOnClickListener(view ->
                    Utils.launchUrlInWebkit(getActivity(), AppConfig.getTermsConditionsUrl(), null)
            );

            v.findViewById(R.id.tvPrivacyLink).setOnClickListener(view ->
                    Utils.launchUrlInWebkit(getActivity(), AppConfig.getPrivacyPolicyUrl(), null)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        return v;
    }

    public void setLocationPermissionDialogEventListener(LocationPermissionEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {

        Log.d("MF", "Location permission info dialog cancelled");

        super.onCancel(dialogInterface);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sizing waits for the show callback, when the content sits inside the sheet container.
        dialog.setOnShowListener(dialogInterface -> setupFullHeight((BottomSheetDialog) dialogInterface));
        return dialog;
    }

    /**
     * Expands the sheet to fit its content and sets the peek height from the container's layout
     * height. Dragging is disabled, so the sheet cannot be swiped down and the user leaves through
     * the buttons or by cancelling.
     */
    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setFitToContents(true);
        behavior.setPeekHeight(layoutParams.height);
        behavior.setDraggable(false);
    }
}
