/*
 * Builds a vertical RadioGroup with one button per entry of SPEEDS, checking the one equal to the
 * stored speed. A tap stores that speed, tells the listener and closes the dialog. newInstance
 * puts the top offset and width in the arguments, and onStart applies them to the dialog window.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.calvabex.utils.UserPrefs;

import java.util.Locale;

/**
 * The audio player's playback speed picker, shown at the speed label's height: the chosen speed is
 * stored (UserPrefs audio playback speed) and handed to the listener.
 */
public class PlaybackSpeedControllerFragment extends DialogFragment {
    /**
     * Shown in this order; the stored speed is checked by exact float equality against these
     * values.
     */
    private static final float[] SPEEDS = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};

    public interface OnPlaybackSpeedChangeListener {
        void onPlaybackSpeedChanged(float speed);
    }

    private OnPlaybackSpeedChangeListener playbackSpeedChangeListener;

    public static PlaybackSpeedControllerFragment newInstance(int top, int width) {
        PlaybackSpeedControllerFragment fragment = new PlaybackSpeedControllerFragment();
        Bundle args = new Bundle();
        args.putInt("top", top);
        args.putInt("width", width);
        fragment.setArguments(args);
        return fragment;
    }

    public void setPlaybackSpeedChangeListener(OnPlaybackSpeedChangeListener listener) {
        playbackSpeedChangeListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        RadioGroup group = new RadioGroup(context);
        group.setOrientation(LinearLayout.VERTICAL);
        // 1.0f is passed as the fallback when no speed is stored, which checks the 1x button.
        float current = UserPrefs.getAudioPlaybackSpeed(1.0f);
        for (float speed : SPEEDS) {
            RadioButton button = new RadioButton(context);
            // Whole speeds drop the fraction: 1.0 shows as 1x and 2.0 as 2x, while 0.75 shows as
            // 0.75x.
            button.setText(String.format(Locale.US, "%sx", speed == (int) speed ? String.valueOf((int) speed) : String.valueOf(speed)));
            button.setChecked(speed == current);
            // Each lambda captures its own loop value of speed.
            button.setOnClickListener(v -> {
                UserPrefs.setAudioPlaybackSpeed(speed);
                if (playbackSpeedChangeListener != null) {
                    playbackSpeedChangeListener.onPlaybackSpeedChanged(speed);
                }
                dismiss();
            });
            group.addView(button);
        }
        return group;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Placement goes on the dialog's window; without a dialog or arguments the default dialog
        // placement stays.
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null && getArguments() != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP;
            // With gravity TOP, y is a pixel offset from the top edge.
            params.y = getArguments().getInt("top");
            // A width of zero or less falls back to wrap-content.
            params.width = getArguments().getInt("width") > 0 ? getArguments().getInt("width") : ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }
}
