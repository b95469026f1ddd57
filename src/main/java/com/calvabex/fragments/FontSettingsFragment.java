/*
 * Small dialog with a seek bar for the article font size, pinned to the top-end corner of the
 * screen. Each move of the bar by the user turns progress into a size, stores it in UserPrefs,
 * tells the host activity through OnFontSizeChangedListener and logs an analytics event. The host
 * must implement that listener. The window's size and position are reapplied on every resume and
 * every configuration change.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.UserPrefs;

public class FontSettingsFragment extends DialogFragment {

    public static final String TAG = "FONT_SETTINGS_DIALOG_FRAGMENT";
    private OnFontSizeChangedListener mListener;
    private View rootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once with a
        // RuntimeException, not later on the first change.
        if (context instanceof OnFontSizeChangedListener) {
            mListener = (OnFontSizeChangedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFontSizeChangedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before the dialog gets its content, so it is done
        // here while the dialog is being created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onResume() {
        setupDialogWindow();
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The dimensions are reread from resources, so values for the new configuration, such as
        // another orientation, take effect.
        setupDialogWindow();
        super.onConfigurationChanged(newConfig);
    }

    private void setupDialogWindow() {
        try {
            Window window = getDialog().getWindow();
            int width = getResources().getDimensionPixelSize(R.dimen.fontSettingsDialogWidth);
            int height = getResources().getDimensionPixelSize(R.dimen.fontSettingsDialogHeight);
            window.setLayout(width, height);
            // TOP with END anchors the dialog at the top on the layout's trailing side, which
            // flips for right-to-left layouts.
            window.setGravity(Gravity.TOP | Gravity.END);
            WindowManager.LayoutParams params = window.getAttributes();
            float verticalMarginPercentage = 0.10f;
            float horizontalMarginPercentage = 0.01f;
            // The margins are fractions of the screen, not pixels. On a screen 2000 px tall and
            // 1000 px wide, 0.10 puts the dialog about 200 px from the top and 0.01 puts it about
            // 10 px from the end edge.
            params.verticalMargin = verticalMarginPercentage;
            params.horizontalMargin = horizontalMarginPercentage;
            window.setAttributes(params);
        } catch (Resources.NotFoundException nnfe) {
            nnfe.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.font_settings_fragment, container, false);
        SeekBar seekBar = rootView.findViewById(R.id.seekBar);
        UIUtils.setAppColor(seekBar);
        UIUtils.setAppColor(rootView.findViewById(R.id.tvTextSize));
        UIUtils.setAppColor(rootView.findViewById(R.id.tvSmallA));
        UIUtils.setAppColor(rootView.findViewById(R.id.tvBigA));
        // Size = progress * FONT_SIZE_STEP + MIN_FONT_SIZE. Progress 2 maps to 120, and a stored
        // 120 maps back to 2. A stored 130 truncates to progress 2.
        final UserPrefs userPrefs = new UserPrefs(getContext());
        int fontSize = userPrefs.getFontSize();
        // A non-positive stored size is replaced by the defaultFont resource and saved back, so
        // later reads see a real value.
        if (fontSize <= 0) {
            fontSize = getResources().getInteger(R.integer.defaultFont);
            userPrefs.setFontSize(fontSize);
        }
        fontSize -= UIUtils.MIN_FONT_SIZE;
        seekBar.setProgress(fontSize / UIUtils.FONT_SIZE_STEP);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (null != seekBar) {
                    // fromUser filters out programmatic changes. Each user step saves, notifies
                    // and logs once, so one drag across three steps does all three things three
                    // times.
                    if (fromUser) {
                        int selectedFontSize = seekBar.getProgress() * UIUtils.FONT_SIZE_STEP + UIUtils.MIN_FONT_SIZE;
                        UserPrefs userPrefs = new UserPrefs(getContext());
                        userPrefs.setFontSize(selectedFontSize);
                        // mListener is cleared in onDetach, so a change that arrives after detach
                        // is saved but not reported.
                        if (null != mListener) {
                            mListener.onFontSizeChanged(selectedFontSize);
                        }
                        FBAnalytics.logEvent("ArticleFontSizeChanged");
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached dialog does not hold the activity, and
        // onProgressChanged checks for null.
        mListener = null;
    }

    public interface OnFontSizeChangedListener {
        void onFontSizeChanged(int selectedFontSize);
    }
}
