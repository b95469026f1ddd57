/*
 * Draws cyclone marker bitmaps as centred, filled discs on a transparent bitmap of at least 1 by 1
 * pixel. Base and fan points take their colour from the classification's entry in
 * Resources.hurricaneColors, or grey when there is none. History points take the caller's colour.
 */
package com.bradanor.velocityweather.Map.Layers.TropicalCyclones;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.bradanor.velocityweather.Core.Resources;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * Tropical cyclone markers, coloured by classification: a small disc for a past position, a large
 * ringed disc for the current one, and a ring for a forecast position.
 */
public final class TropicalCycloneResources {
    private TropicalCycloneResources() {
    }

    public static BitmapDescriptor getHistoryPointBitmapDescriptor(int width, int height, int color) {
        // The radius is a quarter of the shorter side, so a 20 by 16 bitmap gives a disc of radius
        // 4.
        return disc(width, height, color, Math.min(width, height) / 4f, false);
    }

    public static BitmapDescriptor getBasePointBitmapDescriptor(Context context, String classification, int size) {
        // The disc fills the square. At size 40 the black disc has radius 20 and the coloured one
        // 16, leaving a 4-pixel ring.
        return disc(size, size, colorOf(classification), size / 2f, true);
    }

    public static BitmapDescriptor getFanPointBitmapDescriptor(Context context, String classification, int size) {
        // A third of the size as radius, with no ring, so size 30 gives a disc of radius 10.
        return disc(size, size, colorOf(classification), size / 3f, false);
    }

    private static int colorOf(String classification) {
        Integer color = Resources.hurricaneColors.get(classification);
        return color != null ? color : Color.GRAY;
    }

    private static BitmapDescriptor disc(int width, int height, int color, float radius, boolean ringed) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (ringed) {
            paint.setColor(Color.BLACK);
            canvas.drawCircle(width / 2f, height / 2f, radius, paint);
            // The coloured disc shrinks to 80% of the radius, so the black disc shows as a ring
            // one fifth of the radius wide.
            radius = radius * 0.8f;
        }
        paint.setColor(color);
        canvas.drawCircle(width / 2f, height / 2f, Math.max(1, radius), paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
