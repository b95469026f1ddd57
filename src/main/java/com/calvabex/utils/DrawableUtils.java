/*
 * Builds backgrounds in code: a solid rectangle with per-corner radii, a top-to-bottom three-color
 * gradient derived from one primary color, and a state list that maps single view states to
 * drawables. The gradient addState overloads all funnel into the last one, which applies stroke
 * and corner radius before registering the drawable. Color variants are computed with plain int
 * arithmetic on packed ARGB values.
 */
package com.calvabex.utils;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class DrawableUtils {

    /**
     * Returns three colors for a top-to-bottom gradient. The simple variant offsets primaryColor
     * by fixed ARGB constants; the other steps it down and up by the same amount, with the
     * unchanged color in the middle.
     */
    public static int[] createGradientColorsArray(int primaryColor, boolean isSimple) {
        if (isSimple) {
            return new int[] { primaryColor-0x66333333, 0x77000000+primaryColor, primaryColor-0x55cccccd};
        } else {
            return new int[] { primaryColor-0x222222, primaryColor, primaryColor+0x222222};
        }
    }

    public static class RectDrawable extends GradientDrawable {
        public RectDrawable(int color) {
            super();
            setShape(GradientDrawable.RECTANGLE);
            setColor(color);
        }

        /**
         * setCornerRadii takes an x and a y radius for each corner in the order top-left,
         * top-right, bottom-right, bottom-left, so each value is repeated to give circular
         * corners; it returns this for chaining.
         */
        public RectDrawable setCorners(int topLeft, int topRight, int bottomRight, int bottomLeft) {
            float[] radii = { topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft };
            setCornerRadii(radii);
            return this;
        }
    }

    public static class DrawableGradient extends GradientDrawable {
        public DrawableGradient(int[] colors) {
            super(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            
            setShape(GradientDrawable.RECTANGLE);
            // Fixed radius of 60 times sqrt(2), about 84.85 px.
            setGradientRadius((float)((60) * Math.sqrt(2)));
        }

        public DrawableGradient(int primaryColor, boolean isSimple) {
            super(GradientDrawable.Orientation.TOP_BOTTOM, createGradientColorsArray(primaryColor, isSimple));
            setShape(GradientDrawable.RECTANGLE);
            setGradientRadius((float)((60) * Math.sqrt(2)));
        }

        /**
         * Converts a transparency percentage to alpha with integer math: 40 gives 255 - 10200/100
         * = 153, 0 keeps full opacity at 255, and 100 gives 0.
         */
        public DrawableGradient setTransparency(int percent) {
            /* Percent is a number between 0 and 100. */
            setAlpha(255 - percent * 255 / 100);
            return this;
        }
    }

    public static class DrawableStateList extends StateListDrawable {
        /**
         * Uses a fixed translucent default color as a flat ColorDrawable, with no gradient, stroke
         * or corners.
         */
        public void addState(int state) {
            addState(state, 0x66808080);
        }

        public void addState(int state, int gradientPrimary) {
            ColorDrawable colorDrawable = new ColorDrawable(gradientPrimary);
            super.addState(new int[]{state}, colorDrawable);
        }

        public void addState(int state, int gradientPrimary, boolean isSimple) {
            addState(state, gradientPrimary, 0, 0, 0, isSimple);
        }

        public void addState(int state, int gradientPrimary, float radius, boolean isSimple) {
            addState(state, gradientPrimary, radius, 0, 0, isSimple);
        }

        public void addState(int state, int gradientPrimary, int strokeWidth, int strokeColor, boolean isSimple) {
            addState(state, gradientPrimary, 0, strokeWidth, strokeColor, isSimple);
        }

        /**
         * Builds its own color triple instead of calling createGradientColorsArray, so its offsets
         * are wider than the ones DrawableGradient(int, boolean) uses. The shorter overloads pass
         * 0 for radius, stroke width and stroke color.
         */
        public void addState(int state, int gradientPrimary, float radius, int strokeWidth, int strokeColor, boolean isSimple) {
            int[] colors = isSimple
                    ? new int[] { gradientPrimary-0x66070707, 0x77000000+gradientPrimary, gradientPrimary-0x55f8f8f9 }
                    : new int[] { gradientPrimary-0x333333, gradientPrimary, gradientPrimary+0x333333 };
            DrawableGradient drawable = new DrawableGradient(colors);
            addState(state, drawable, radius, strokeWidth, strokeColor);
        }

        public void addState(int state, int[] colorArray, float radius, int strokeWidth, int strokeColor) {
            DrawableGradient drawable =  new DrawableGradient(colorArray);
            addState(state, drawable, radius, strokeWidth, strokeColor);
        }

        /**
         * Mutates the given drawable, so one instance shared between states also shares its stroke
         * and radius. StateListDrawable uses the first added entry that matches the view's state,
         * so the order of addState calls decides priority.
         */
        public void addState(int state, DrawableGradient bgDrawable, float radius, int strokeWidth, int strokeColor) {
            bgDrawable.setStroke(strokeWidth, strokeColor);
            bgDrawable.setCornerRadius(radius);
            super.addState(new int[]{state}, bgDrawable);
        }
    }
}
