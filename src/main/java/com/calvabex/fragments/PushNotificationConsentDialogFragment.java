/*
 * Bottom sheet asking the user to allow push notifications, shown fully expanded and not
 * draggable. Accept sets up FCM topics and turns on push, sound and vibration through
 * WhizFCMInterface. Decline turns push off in both WhizFCMInterface and FCMTopicManager. Both
 * buttons tell the optional listener and dismiss the sheet.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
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
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.mflib_common.R;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

public class PushNotificationConsentDialogFragment extends BottomSheetDialogFragment {

    /**
     * Set through setOnDialogClosedListener after the fragment is built.
     */
    private OnDialogClosedListener dialogClosedListener;

    public interface OnDialogClosedListener {
        void onDialogClosed();
    }

    public PushNotificationConsentDialogFragment() {
        // Required empty public constructor
    }

    // Creates the fragment with an empty argument bundle
    public static PushNotificationConsentDialogFragment newInstance() {
        Bundle args = new Bundle();
        PushNotificationConsentDialogFragment fragment = new PushNotificationConsentDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.push_notification_confirmation_dialog, container);
        // An exception while wiring the views is printed, and the view is still returned.
        try {
            TextView textView = view.findViewById(R.id.tvMessage);
            // The app name fills the placeholder in the push_dialog_text string resource.
            String text = getString(R.string.push_dialog_text, Utils.getAppName(getContext()));
            textView.setText(text);

            view.findViewById(R.id.btnAccept).setOnClickListener(v -> {
                // if whiz fcm is not used, the initial setting of push enabled also sends a broadcast
                if (Utils.shallUseWhizFCM(MFApp.getContext()) == false) {
                    Utils.sendPushEnabledBroadcast(true);
                }
                FCMTopicManager.initTopics();
                WhizFCMInterface.setPushEnabled(getContext(), true);
                WhizFCMInterface.setSoundEnabled(getContext(), true);
                WhizFCMInterface.setVibrationEnabled(getContext(), true);
                // A sheet that the system recreated has no listener: the choice is kept and it closes.
                if (dialogClosedListener != null) dialogClosedListener.onDialogClosed();
                dismiss();
            });

            view.findViewById(R.id.btnCancel).setOnClickListener(v -> {
                WhizFCMInterface.setPushEnabled(getContext(), false);
                FCMTopicManager.enablePush(false);
                // Sound and vibration are set to true on both paths; only the push setting differs
                // between accept and decline.
                WhizFCMInterface.setSoundEnabled(getContext(), true);
                WhizFCMInterface.setVibrationEnabled(getContext(), true);

                if (dialogClosedListener != null) dialogClosedListener.onDialogClosed();
                dismiss();
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    public void setOnDialogClosedListener(OnDialogClosedListener listener) {
        this.dialogClosedListener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Neither button reaches this; a cancel does not call dialogClosedListener.
        Log.d("MF", "Push Notification Consent Dialog.... onCancel() should never get called!");
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The sheet's container exists only once the dialog is shown, so setup runs in the show
        // listener.
        dialog.setOnShowListener(dialogInterface -> setupFullHeight((BottomSheetDialog) dialogInterface));
        return dialog;
    }

    /**
     * Expands the bottom sheet fully and stops it from being dragged.
     * @param bottomSheetDialog The bottomSheetDialog object associated with the popup fragment.
     */
    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {
        // design_bottom_sheet is the Material library's container id inside BottomSheetDialog.
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        //Force the dialog to immediately expand
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setFitToContents(true);
        // With the state set to expanded, the peek height taken from the sheet's own layout
        // height, and dragging off, the user cannot swipe the sheet down.
        behavior.setPeekHeight(layoutParams.height);
        behavior.setDraggable(false);
    }
}
