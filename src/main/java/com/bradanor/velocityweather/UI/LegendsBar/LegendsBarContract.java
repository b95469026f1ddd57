package com.bradanor.velocityweather.UI.LegendsBar;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Legend;

import java.util.Set;

/**
 * A contract for model, view and presenter.
 */
public interface LegendsBarContract {
    /**
     * The model interface.
     */
    interface Model {
        /**
         * Get legend. If the data is cached already, it will be retrieved from the cache; if not,
         * it will fetch the data from the server.
         * @param code the product code
         * @param config the product code config
         * @throws NullPointerException if code/config/callback is null.
         */
        void getLegend(String code, String config, LegendLoaderCallback callback);
    }

    /**
     * The View interface.
     */
    interface View {
        /**
         * Show the legends in LegendBar.
         */
        void showLegends(Set<LegendItem> legends);

        /**
         * Show the empty view of LegendBar.
         */
        void showEmptyLegendsBar();
    }

    /**
     * The Presenter interface.
     */
    interface Presenter {
        /**
         * Start the presenter.
         */
        void start();

        /**
         * Attach the view to the Presenter.
         * @param view a view.
         */
        void attachView(View view);

        /**
         * Detach the view from the Presenter.
         */
        void detachView();
    }

    /**
     * Legend loader call back.
     */
    interface LegendLoaderCallback {
        /**
         * Call back when a legend is loaded.
         * @param legend legend.
         */
        void onLegendLoaded(Legend legend);

        /**
         * Call back when the legend is not available.
         */
        void onDataNotAvailable();
    }
}
