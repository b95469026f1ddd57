package com.bradanor.velocityweather.UI.LegendsBar;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Legend;
import com.bradanor.velocityweather.R;
import com.bradanor.velocityweather.UI.LegendsBar.View.LegendEntryInfoView;
import com.bradanor.velocityweather.Utilities.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The Legend Bar view for displaying legend item.
 */
public class LegendsBarView extends LinearLayout implements LegendsBarContract.View, View.OnTouchListener {
    private TextView emptyView;
    private LegendsViewPager pager;
    private LegendsPagerAdapter adapter;
    private LegendEntryInfoView infoView;
    private LegendsBar legendsBar;
    private GestureDetectorCompat gestureDetector;
    /**
     * Empty list means every legend uses the single-page layout.
     */
    private List<String> trioLegendCodes = new ArrayList<>();

    /**
     * For use when instantiating the view programmatically (not when inflating from XML).
     *
     * @param context the application's context.
     */
    public LegendsBarView(final Context context) {
        super(context);
        init();
    }

    /**
     * The attributes of XML tag that is inflating the view.
     *
     * @param context the application's context.
     * @param attrs the attributes of the XML tag that is inflating the view.
     */
    public LegendsBarView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Get the LegendBar.
     * @return LegendBar Presenter.
     */
    public LegendsBar getLegendsBar() {
        return legendsBar;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching does not push current legends; the view shows them only after the next add or
        // remove.
        legendsBar.attachView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        legendsBar.detachView();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_legends_bar, this, true);

        adapter = new LegendsPagerAdapter();
        pager = findViewById(R.id.view_legends_bar_pager);
        pager.setAdapter(adapter);
        pager.setOnTouchListener(this);
        // Starts in the empty state until the presenter shows legends.
        pager.setVisibility(View.GONE);

        infoView = findViewById(R.id.view_legends_bar_info);
        infoView.setVisibility(View.GONE);

        emptyView = findViewById(R.id.textview_empty);
        emptyView.setVisibility(View.VISIBLE);

        gestureDetector = new GestureDetectorCompat(getContext(), new LongPressListener());

        // Each view builds its own model and presenter, so caches and legends are not shared
        // between bars.
        LegendsBarModel model = new LegendsBarModel();
        legendsBar = new LegendsBar(model);
        legendsBar.start();
    }

    /**
     * Positions the info view base on touch position.
     * @param rawX x pixel location.
     */
    private void positionInfoView(final int rawX) {
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoView.getLayoutParams();
        params.leftMargin = computeInfoX(rawX);
        infoView.setLayoutParams(params);
    }

    /**
     * Compute the x-pixel location of the info view.
     * @param rawX raw location
     * @return view location
     */
    private int computeInfoX(final float rawX) {
        // Keeps 7dp between the info view and either edge of this bar.
        final int padding = (int) (Resources.getSystem().getDisplayMetrics().density * 7.0);
        final int centeredX = (int) (rawX - 0.5 * infoView.getWidth());

        // Clamped to the left edge when centering would go past it, to the right edge when it
        // would overflow, otherwise centered on the touch. The check uses raw screen X against
        // this view's width, which assumes the bar starts at the left of the screen.
        if ((rawX - (0.5 * infoView.getWidth())) - padding < 0) {
            return padding;
        } else if ((rawX + (0.5 * infoView.getWidth())) < (getWidth() - padding)) {
            return centeredX;
        } else {
            return getWidth() - infoView.getWidth() - padding;
        }
    }

    /**
     * Shows the legend information based on pixel location.
     * @param rawX x location.
     */
    private void showLegendInfo(final int rawX) {
        final Legend.LegendEntry legendEntry = pager.getLegendEntry(rawX);

        // Touches outside any color entry leave the info view as it was.
        if (legendEntry == null) {
            return;
        }

        infoView.setParams(legendEntry.value, legendEntry.color);
        positionInfoView(rawX);
    }

    /**
     * We show the display once the long press is true, and then figure out touch location and
     * display the data accordingly.
     */
    private class LongPressListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(final MotionEvent e) {
            if (pager.getLegendEntry((int) e.getRawX()) == null) {
                return;
            }
            showLegendInfo((int) e.getRawX());
            // Positioned before it becomes visible, so it does not flash at its old spot.
            infoView.setVisibility(VISIBLE);
        }
    }

    /**
     * Show the legend info on any detected touch as well as long-press.
     * @param v view
     * @param event the event propagated
     * @return true if we handled the event.
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // While the info view is showing, moves are consumed to track the finger and the pager
        // does not swipe; lifting the finger hides it.
        if (infoView.getVisibility() == VISIBLE && event.getAction() == MotionEvent.ACTION_MOVE) {
            showLegendInfo((int) event.getRawX());
            return true;
        } else if (infoView.getVisibility() == VISIBLE && event.getAction() == MotionEvent.ACTION_UP) {
            infoView.setVisibility(GONE);
        }

        return gestureDetector.onTouchEvent(event);
    }

    /**
     * A list of product codes whose legends are shown as trio pages.
     * @param trioLegends a list of product codes
     */
    public void setTrioLegendCodes(final List<String> trioLegends) {
        // Null or empty input becomes a fresh empty list; a non-empty list is kept by reference.
        this.trioLegendCodes = CollectionUtils.notEmpty(trioLegends) ? trioLegends : new ArrayList<String>();
    }

    /******************************************************************************************/
    /** LegendsBarContract.View */
    /******************************************************************************************/
    @Override
    public void showEmptyLegendsBar() {
        adapter.clearLegends();
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(VISIBLE);
        pager.setVisibility(GONE);
    }

    @Override
    public void showLegends(final Set<LegendItem> legends) {
        adapter.update(legends, trioLegendCodes);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(GONE);
        pager.setVisibility(VISIBLE);
    }
}
