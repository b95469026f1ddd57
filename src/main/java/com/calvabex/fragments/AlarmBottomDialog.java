package com.calvabex.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;

/**
 * The radio alarm, opened in the app: it starts the alarm's radio (the section front plays it on
 * ALARM_FOREGROUND_PLAY) and offers to stop it (ALARM_FOREGROUND_STOP) or to keep listening.
 */
public class AlarmBottomDialog extends BottomSheetDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) send(requireContext(), SectionFrontActivity.NOTIFY_ALARM_PLAY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.push_notification_confirmation_dialog, container, false);
        String label = UserPrefs.getAlarmLabel();
        ((TextView) view.findViewById(R.id.tvMessage)).setText(TextUtils.isEmpty(label) ? getString(R.string.alarm_default_label) : label);
        ((TextView) view.findViewById(R.id.btnCancel)).setText(R.string.alarm_stop);
        ((TextView) view.findViewById(R.id.btnAccept)).setText(R.string.alarm_keep_listening);
        view.findViewById(R.id.btnCancel).setOnClickListener(v -> {
            send(requireContext(), SectionFrontActivity.NOTIFY_ALARM_STOP);
            dismiss();
        });
        view.findViewById(R.id.btnAccept).setOnClickListener(v -> dismiss());
        return view;
    }

    private static void send(Context context, String action) {
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }
}
