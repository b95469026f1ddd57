package com.bradanor.velocityweather.UI.LegendsBar;

import androidx.collection.ArraySet;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Legend;
import com.bradanor.velocityweather.Utilities.CollectionUtils;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.Set;

/**
 * LegendBar Presenter to load legend data and manage legends bar view.
 */
public class LegendsBar implements LegendsBarContract.Presenter {
    private LegendsBarContract.View view;
    private LegendsBarContract.Model model;
    /**
     * Keyed by LegendItem identity; uniqueness by product code is enforced by containsLegend, not
     * by the set.
     */
    private Set<LegendItem> legends = new ArraySet<>();

    /**
     * A constructor.
     * @param model the legend item AsyncModel.
     */
    public LegendsBar(final LegendsBarContract.Model model) {
        this.model = Preconditions.checkNotNull(model, "model cannot be null!");
    }

    @Override
    public void start() {
        // nothing
    }

    @Override
    public void attachView(final LegendsBarContract.View view) {
        // The view is not refreshed on attach; it only updates on the next add or remove.
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Update the view.
     */
    private void updateView() {
        // Changes made while detached are kept and shown on the next update after a view is
        // attached.
        if (view == null) {
            return;
        }

        if (CollectionUtils.notEmpty(legends)) {
            view.showLegends(legends);
        } else {
            view.showEmptyLegendsBar();
        }
    }

    /**
     * Get the legend count.
     * @return the legendCount added.
     */
    public int getCountLegends() {
        return legends.size();
    }

    /**
     * Remove a legend with given productCode.
     * @param productCode the product code.
     */
    public void removeLegend(final String productCode) {
        Preconditions.checkNotNull(productCode, "productCode cannot be null");

        // Removing then breaking immediately avoids continuing iteration over a modified set; only
        // the first match is removed.
        for (LegendItem item : legends) {
            if (item.getProductCode().equals(productCode)) {
                legends.remove(item);
                break;
            }
        }

        updateView();
    }

    /**
     * Check if a LegendItem with given productCode is added.
     * @param productCode the product code.
     * @return true means it has been added.
     */
    public boolean containsLegend(final String productCode) {
        for (LegendItem item : legends) {
            if (item.getProductCode().equals(productCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove all the legends.
     */
    public void removeLegends() {
        legends.clear();
        updateView();
    }

    /**
     * Add a legend to the View with given product code, config, pretty name, and legend.
     * @param productCode the product code.
     * @param productConfig the product code config.
     * @throws NullPointerException if productCode, productConfig or legend is null.
     */
    public void addLegend(final String prettyName, final String productCode, final String productConfig, final Legend legend) {
        Preconditions.checkNotNull(productCode, "productCode cannot be null");
        Preconditions.checkNotNull(productConfig, "productConfig cannot be null");
        Preconditions.checkNotNull(legend, "legend cannot be null");

        // A legend already present for this product code is kept; the new one is ignored even if
        // its config differs.
        if (containsLegend(productCode)) {
            return;
        }

        LegendItem item = new LegendItem(prettyName, productCode, productConfig, legend);
        legends.add(item);

        updateView();
    }

    /**
     * Add a legend to the view with given code/config. It looks up the legend information from the
     * Model first. If the data has been cached already, it will fetch the legend data from cache.
     * @param productCode the product product code.
     * @param productConfig the product code config.
     */
    public void addLegend(final String prettyName, final String productCode, final String productConfig) {
        Preconditions.checkNotNull(productCode, "productCode cannot be null");
        Preconditions.checkNotNull(productConfig, "productConfig cannot be null");

        // Checked again on load because two requests for the same code may both be pending.
        if (containsLegend(productCode)) {
            return;
        }

        model.getLegend(productCode, productConfig, new LegendsBarContract.LegendLoaderCallback() {
            @Override
            public void onLegendLoaded(final Legend legend) {
                // The delegated add repeats the duplicate check, so a legend added while loading
                // is not duplicated.
                addLegend(prettyName, productCode, productConfig, legend);
            }

            @Override
            public void onDataNotAvailable() {

            }
        });
    }
}
