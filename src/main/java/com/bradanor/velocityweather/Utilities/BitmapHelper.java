package com.bradanor.velocityweather.Utilities;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Bitmaps for map overlays.
 */
public final class BitmapHelper {

    private BitmapHelper() {
    }

    /** A bitmap of the size filled with one colour. */
    public static Bitmap createBitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** A copy of the first bitmap with the second drawn over its centre. */
    public static Bitmap overlayBitmaps(Bitmap bottom, Bitmap top) {
        Bitmap result = bottom.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(result).drawBitmap(top, (bottom.getWidth() - top.getWidth()) / 2f,
                (bottom.getHeight() - top.getHeight()) / 2f, null);
        return result;
    }
}
