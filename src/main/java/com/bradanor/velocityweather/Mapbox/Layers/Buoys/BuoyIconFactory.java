package com.bradanor.velocityweather.Mapbox.Layers.Buoys;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.bradanor.velocityweather.Core.MediaManager;
import com.bradanor.velocityweather.Core.Resources;
import com.bradanor.velocityweather.Utilities.BitmapHelper;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * The factory used to provide the icons for markers
 */

class BuoyIconFactory {
    /**
     * Create a bitmap for the marker icon, will overlay the cluster count on the bitmap
     *
     * @param buoyCount - the number of buoys in the cluster, zero or one for no count
     * @return - the bitmap for the marker icon
     */
    static Bitmap createBuoyBitmap(Context context, int buoyCount) {

        int buoyId = Resources.getBuoyImageId();
        // Sizes are in dp scaled by density, e.g. density 2 gives 80 px for a cluster and 50 px
        // for a single buoy.
        float density = context.getResources().getDisplayMetrics().density;

// The count exceeds one, display the marker with count overlay
        if (buoyCount > 1) {
            // Get the bitmap for the marker
            Bitmap markerBitmap = MediaManager.getInstance().getBitmap(context, buoyId, (int) (density * 40));
            // Create the count overlay
            Bitmap overlayBitmap = drawCountBitmap(markerBitmap.getWidth(), markerBitmap.getHeight(), buoyCount);
            // Overlay the marker with the count
            Bitmap bitmap = BitmapHelper.overlayBitmaps(overlayBitmap, markerBitmap);
            // Clean up the overlay, done with it, not tracking it.
            overlayBitmap.recycle();
            // The overlay is recycled once merged. The caller owns the returned bitmap.
            return bitmap;
        }

// The count does not exceed one, just display the marker
        return MediaManager.getInstance().getBitmap(context, buoyId, (int) (density * 25));

    }

    /**
     * Create an icon for the marker
     *
     * @param buoyCount - the number of buoys in the cluster, zero or one for no count
     * @return - the icon for the marker
     */
    static BitmapDescriptor createBuoyIcon(Context context, int buoyCount) {
        // Create a bitmap to display as the icon
        Bitmap buoyBitmap = createBuoyBitmap(context, buoyCount);
        // Use the icon factory to create the icon
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(buoyBitmap);
        // Clean up the bitmap, don't need it anymore
        buoyBitmap.recycle();
        return icon;
    }


    /**
     * Helper method to create the count overlay, count of the buoys
     *
     * @param markerWidth  - the width of the annotation view icon
     * @param markerHeight - the height of the annotation view icon
     * @param buoyCount    - the number of buoys in the cluster
     * @return the bitmap for the count
     */
    private static Bitmap drawCountBitmap(int markerWidth, int markerHeight, int buoyCount) {
        // The text size is a quarter of the larger side, e.g. an 80 × 80 marker gives 20 px text.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Scale the text size based on the marker view
        paint.setTextSize(markerWidth > markerHeight ? markerWidth / 4 : markerHeight / 4);
        // Use bold
        paint.setTypeface(Typeface.DEFAULT_BOLD);

// Calculate the size of the bitmap
        int bitmapheight = (markerHeight + (int) (markerHeight * .25F));
        // The bitmap is 25% taller than the marker, e.g. 80 px becomes 100 px. The text baseline
        // sits at the bottom edge, so the count lands in that extra strip, centred horizontally.
        Bitmap bitmap = Bitmap.createBitmap(markerWidth, bitmapheight, Bitmap.Config.ARGB_8888);

// Create the canvas for drawing the text
        Canvas canvas = new Canvas(bitmap);
// Set the color fo drawing the count
        paint.setColor(Color.BLACK);

// Measure the size of the drawn text
        float textWidth = paint.measureText(Integer.toString(buoyCount));

// Draw the count
        canvas.drawText(Integer.toString(buoyCount), (markerWidth / 2) - textWidth / 2, bitmapheight, paint);

        // The caller must recycle this bitmap; createBuoyBitmap does so after overlaying.
        return bitmap;
    }

}
