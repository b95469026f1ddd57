package com.bradanor.velocityweather.UI.Animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradanor.velocityweather.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class BaseAnimationBarView extends LinearLayout implements AnimationBarContracts.IAnimationBarView {
    /**
     * Locale.US fixes the AM/PM marker text regardless of device locale; SimpleDateFormat is not
     * thread-safe, so format only on the UI thread.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm aa", Locale.US);

    private ImageButton stateButton;
    private SeekBar progressSeekBar;
    private Button nowButton;
    private TextView infoView;

    protected abstract AnimationBarContracts.IAnimationBarPresenter getPresenter();

    /**
     * For use when instantiating the view programatically (not when inflating from XML).
     *
     * @param context the application's context.
     */
    public BaseAnimationBarView(final Context context) {
        super(context);

        initViews();
    }

    /**
     * The attributes of XML tag that is inflating the view.
     *
     * @param context the application's context.
     * @param attrs the attributes of the XML tag that is inflating the view.
     */
    public BaseAnimationBarView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    /**
     * The attributes of XML tag that is inflating the view and optional style to be applied to this
     * view.
     * If this parameter is greater than 0, the view applies the einitial
     * style defined in <var>defStyle</var>, if any. Otherwise the view applies the einitial style in
     * defined in <var>attrs</var>, only.
     *
     * @param context the application's context.
     * @param attrs the attributes of the XML tag that is inflating the view.
     * @param defStyleAttr an attribute in the current theme that contains a reference to a style
     *        resource that supplies default values for the view. Can be 0 to not look for defaults.
     */
    public BaseAnimationBarView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    private void initViews() {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.vw_animation_bar, this, true);

        stateButton = findViewById(R.id.vw_animationbar_state_button);

        progressSeekBar = findViewById(R.id.vw_animationbar_progress_seekbar);
        // Seek bar and time label stay hidden until showState reports PLAYING or PAUSED.
        progressSeekBar.setVisibility(INVISIBLE);

        nowButton = findViewById(R.id.vw_animationbar_now_button);

        infoView = findViewById(R.id.vw_animationbar_info);
        infoView.setVisibility(INVISIBLE);

        stateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The button's selected state doubles as the play/pause flag; showState keeps it
                // in sync with the presenter.
                final boolean isPlaying = stateButton.isSelected();
                if (!isPlaying) {
                    handlePlay();
                } else {
                    handlePause();
                }
            }
        });

        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Only user drags are forwarded, so programmatic setProgress from showProgress
                // does not loop back into the presenter; the label still moves in both cases.
                if (fromUser) {
                    getPresenter().onProgressChanged(progress);
                }

                updateInfoPosition(progress);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                getPresenter().onStartProgressChanged();
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {

            }
        });

        // Must match the padding in updateInfoPosition, which assumes 20px on each side.
        final int padding = 20;
        progressSeekBar.setPadding(padding, 0, padding, 0);

        nowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                handleNowClick();
            }
        });
    }

    private void updateInfoPosition(final int progress) {
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoView.getLayoutParams();

        // Approximation that works
        final int padding = 20;
        final int progressScale = 100;
        // Integer division happens before multiplying, so the track width is truncated to a
        // per-percent step; e.g. width 440 gives (440-40)/100=4, progress 50 gives 200. Assumes
        // progress max of 100.
        final int progressMargin = (progressSeekBar.getWidth() - (padding * 2)) / progressScale * progress;
        final int thumbOffset = (int) (0.5 * progressSeekBar.getThumb().getBounds().width());
        final double centerOffset = 0.5 * infoView.getWidth();
        // Centers the label over the thumb: bar left + padding + step offset + half the thumb
        // width, minus half the label width.
        params.leftMargin = (int) (progressSeekBar.getLeft() + padding - centerOffset + progressMargin + thumbOffset);

        infoView.setLayoutParams(params);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The presenter only drives this view while attached; detaching below releases it.
        getPresenter().onViewAttached(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        getPresenter().onViewDetached();
    }

    private void handleNowClick() {
        getPresenter().onNowButtonClick();
    }

    private void handlePause() {
        getPresenter().onPauseButtonClick();
    }

    private void handlePlay() {
        getPresenter().onPlayButtonClick();
    }

    /**  *************************************************************************************** **/
    /** IAnimationBarView */
    /**  *************************************************************************************** **/

    @Override
    public void showDate(final Date date) {
        if (date != null) {
            final String timeString = timeFormat.format(date);
            infoView.setText(timeString);
        } else {
            // A null date clears the label instead of leaving a stale time.
            infoView.setText("");
        }
    }

    @Override
    public void showProgress(final int progress) {
        progressSeekBar.setProgress(progress);
        updateInfoPosition(progress);
    }

    @Override
    public void showState(final AnimationBar.AnimationBarState state) {
        if (state == AnimationBar.AnimationBarState.PLAYING) {
            showInfoView();
            showProgressBar();
            stateButton.setSelected(true);
        } else if (state == AnimationBar.AnimationBarState.PAUSED) {
            showInfoView();
            showProgressBar();
            stateButton.setSelected(false);
        } else {
            // Any state other than PLAYING or PAUSED hides the bar and label and resets the button
            // to "play".
            hideInfoView();
            hideProgressBar();
            stateButton.setSelected(false);
        }
    }

    private void showInfoView() {
        infoView.setVisibility(VISIBLE);
    }

    private void hideInfoView() {
        infoView.setVisibility(INVISIBLE);
    }

    private void showProgressBar() {
        progressSeekBar.setVisibility(VISIBLE);
    }

    private void hideProgressBar() {
        progressSeekBar.setVisibility(INVISIBLE);
    }

    /**  *************************************************************************************** **/
    /** IAnimationBarView */
    /**  *************************************************************************************** **/
}
