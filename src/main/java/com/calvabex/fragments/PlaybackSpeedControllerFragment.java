package com.calvabex.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.calvabex.utils.UserPrefs;

import java.util.Locale;

/**
 * The audio playback speeds to choose from, shown beside the speed label of the full player
 * (top and width in pixels). The choice is kept for later playback and handed to the listener.
 */
public class PlaybackSpeedControllerFragment extends DialogFragment {

    public interface OnPlaybackSpeedChangeListener {
        void onPlaybackSpeedChanged(float speed);
    }

    private static final float[] SPEEDS = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
    private OnPlaybackSpeedChangeListener playbackSpeedChangeListener;

    public static PlaybackSpeedControllerFragment newInstance(int top, int width) {
        Bundle args = new Bundle();
        args.putInt("top", top);
        args.putInt("width", width);
        PlaybackSpeedControllerFragment fragment = new PlaybackSpeedControllerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setPlaybackSpeedChangeListener(OnPlaybackSpeedChangeListener listener) {
        playbackSpeedChangeListener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String[] labels = new String[SPEEDS.length];
        int checked = 0;
        float current = UserPrefs.getAudioPlaybackSpeed(1.0f);
        for (int i = 0; i < SPEEDS.length; i++) {
            labels[i] = String.format(Locale.US, "%sx", SPEEDS[i] == (int) SPEEDS[i] ? String.valueOf((int) SPEEDS[i]) : String.valueOf(SPEEDS[i]));
            if (SPEEDS[i] == current) checked = i;
        }
        ListView listView = new ListView(inflater.getContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_single_choice, labels));
        listView.setItemChecked(checked, true);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            UserPrefs.setAudioPlaybackSpeed(SPEEDS[position]);
            if (playbackSpeedChangeListener != null) playbackSpeedChangeListener.onPlaybackSpeedChanged(SPEEDS[position]);
            dismiss();
        });
        return listView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getArguments() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.gravity = Gravity.TOP | Gravity.END;
            params.y = getArguments().getInt("top");
            params.width = getArguments().getInt("width") / 2;
            getDialog().getWindow().setAttributes(params);
        }
    }
}
