/*
 * Holds a product's color legend: a product code and config plus one or more palettes, each an
 * ordered list of color and label entries. The constructors pass their inputs through
 * Preconditions before storing them. getColors turns a palette into an int array for drawing. A
 * Legend compares and hashes by code, config and palette list.
 */
package com.bradanor.velocityweather.Core.Models.Miscellaneous;

import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.List;
import java.util.Objects;

public final class Legend extends APIModel
{
    public final List<LegendPalette> palettes;
    public final String productCode;
    public final String productConfig;

    public Legend(String productCode, String productConfig, List<LegendPalette> palettes)
    {
        this.productCode = Preconditions.checkNotNull(productCode, "productCode cannot be null");
        this.productConfig = Preconditions.checkNotNull(productConfig, "productConfig cannot be null");
        this.palettes = Preconditions.checkNotNullOrEmpty(palettes, "palettes cannot be null or empty");
    }

    @Override
    public final boolean equals(Object o) {

        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        Legend legend = (Legend) o;

        return !(!Objects.equals(productCode, legend.productCode) || !Objects.equals(productConfig, legend.productConfig) || !Objects.equals(palettes,
            legend.palettes));
    }

    @Override
    public final int hashCode() {
        return Objects.hash(productCode, productConfig, palettes);
    }

    /**
     * One legend step pairing a color int with its label text; the label goes through
     * checkNotNullOrEmpty, while the color is stored as given.
     */
    public static class LegendEntry
    {
        public final int color;
        public final String value;

        public LegendEntry(int color, String value)
        {
            this.value = Preconditions.checkNotNullOrEmpty(value, "value cannot be null");
            this.color = color;
        }
    }

    public static class LegendPalette
    {
        public final List<LegendEntry> items;

        public LegendPalette(List<LegendEntry> items)
        {
            this.items = Preconditions.checkNotNullOrEmpty(items, "value cannot be null");
        }

        /**
         * Copies each entry's color into a new array in list order, so index i matches
         * items.get(i); entries with colors 0xFF0000FF and 0xFFFF0000 give {0xFF0000FF,
         * 0xFFFF0000}. Each call returns a fresh array.
         */
        public int[] getColors()
        {
            final int[] colors = new int[items.size()];

            for (int i = 0; i < items.size(); i++)
            {
                colors[i] = items.get(i).color;
            }
            return colors;
        }
    }

}
