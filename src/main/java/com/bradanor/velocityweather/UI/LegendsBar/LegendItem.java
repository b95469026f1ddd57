/*
 * Immutable value that pairs a legend with the display name, product code and product config it
 * was built for. Each field is set once by the constructor and is never changed afterwards.
 */
package com.bradanor.velocityweather.UI.LegendsBar;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Legend;

/**
 * A legend shown in the legends bar, with the product it belongs to.
 */
public class LegendItem {
    private final String prettyName;
    private final String productCode;
    private final String productConfig;
    private final Legend legend;

    /**
     * No argument is checked, so a null passed here is stored as given and handed back by the
     * getter.
     */
    public LegendItem(String prettyName, String productCode, String productConfig, Legend legend) {
        this.prettyName = prettyName;
        this.productCode = productCode;
        this.productConfig = productConfig;
        this.legend = legend;
    }

    public String getPrettyName() {
        return prettyName;
    }

    public String getProductCode() {
        return productCode;
    }

    public Legend getLegend() {
        return legend;
    }
}
