package com.calvabex.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AlarmReceiver;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * The radio alarm's sheet, shown when the alarm opens the app: the alarm's label and time, Stop (pauses
 * the radio that the alarm started) and, when snooze is on, Snooze (pauses it, and the alarm rings
 * again after the snooze minutes). It talks to SectionFrontActivity through its NOTIFY_ALARM_STOP broadcast.
 */
public class AlarmBottomDialog extends BottomSheetDialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(context);
        title.setTextSize(20);
        title.setText(UserPrefs.getAlarmLabel() + "  " + UserPrefs.getAlarmTime());
        layout.addView(title);
        Button stop = new Button(context);
        stop.setText("Stop");
        stop.setOnClickListener(v -> {
            send(SectionFrontActivity.NOTIFY_ALARM_STOP);
            dismiss();
        });
        layout.addView(stop);
        if (UserPrefs.getSnoozeToggle() && getResources().getBoolean(R.bool.alarmSnoozeVisibility)) {
            Button snooze = new Button(context);
            snooze.setText("Snooze " + UserPrefs.getSnoozeTime());
            snooze.setOnClickListener(v -> {
                send(SectionFrontActivity.NOTIFY_ALARM_STOP);
                // the alarm rings again after the snooze minutes, as from the notification's Snooze
                MFApp.getContext().sendBroadcast(new Intent(MFApp.getContext(), AlarmReceiver.class).setAction("ACTION_SNOOZE"));
                dismiss();
            });
            layout.addView(snooze);
        }
        return layout;
    }

    private static void send(String action) {
        Context context = MFApp.getContext();
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }
}
