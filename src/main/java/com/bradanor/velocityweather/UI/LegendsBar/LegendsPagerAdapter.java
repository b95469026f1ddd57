/*
 * Builds one pager page per legend item, choosing a trio page or a single page for each. The
 * pager's objects are the page views themselves, added to and removed from the container directly.
 * New pages appear only after update or clearLegends is followed by notifyDataSetChanged.
 */
package com.bradanor.velocityweather.UI.LegendsBar;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.bradanor.velocityweather.UI.LegendsBar.View.LegendSinglePageView;
import com.bradanor.velocityweather.UI.LegendsBar.View.LegendTrioPageView;
import com.bradanor.velocityweather.Utilities.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Page adapter for the legend pages.
 */
public class LegendsPagerAdapter extends PagerAdapter {
    private List<LegendItem> legends = new ArrayList<>();
    private List<String> trioCodes = new ArrayList<>();

    /**
     * Copying the set fixes the page order to the set's iteration order at this call.
     */
    void update(final Set<LegendItem> legends, final List<String> trioCodes) {
        this.legends = new ArrayList<>(legends);
        this.trioCodes = new ArrayList<>(trioCodes);
    }

    @Override
    public int getCount() {
        return legends.size();
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(final Object object) {
        // POSITION_NONE makes the pager destroy and rebuild every page on each data change, so
        // changed legends are redrawn.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        LegendItem legend = legends.get(position);
        View view = null;

        // A trio page needs both a listed code and exactly three palettes; a listed code whose
        // legend has two palettes still gets a single page.
        if (CollectionUtils.notEmpty(trioCodes) && trioCodes.contains(legend.getProductCode()) && legend.getLegend().palettes.size() == 3) {
            final LegendTrioPageView pageView = new LegendTrioPageView(container.getContext());
            pageView.showLegend(legend.getLegend());
            pageView.showPageControl(position, legends.size());
            container.addView(pageView);
            view = pageView;
        } else {
            final LegendSinglePageView pageView = new LegendSinglePageView(container.getContext());
            pageView.showLegend(legend.getPrettyName(), legend.getLegend());
            pageView.showPageControl(position, legends.size());
            container.addView(pageView);
            view = pageView;
        }
        return view;
    }

    /**
     * Only the legends are cleared; the trio codes are kept.
     */
    void clearLegends() {
        legends.clear();
    }
}
