/*
 * Builds the bitmaps for spaghetti plot markers: a filled circle for a track point, with an
 * optional white ring, and a text label. Sizes come from the caller in pixels and are held to at
 * least 1, so createBitmap never gets zero.
 */
package com.bradanor.velocityweather.Map.Layers.SpaghettiPlots;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * Spaghetti plot markers: a model's start point (a disc in its colour, white-ringed when selected)
 * and its end label (the model name in its colour).
 */
public final class SpaghettiPlotIcons {
    private SpaghettiPlotIcons() {
    }

    public static BitmapDescriptor createPointIcon(int width, int height, int color, boolean selected, float density) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The circle fits the shorter side, so a bitmap that is not square still gets a centred
        // round disc.
        float radius = Math.min(width, height) / 2f;
        if (selected) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(width / 2f, height / 2f, radius, paint);
            // The coloured disc shrinks by 2 density units, so the white shows as a ring. A 20 px
            // bitmap at density 2 gives radius 10, then 6; the disc is never drawn below a radius
            // of 1.
            radius -= 2 * density;
        }
        paint.setColor(color);
        canvas.drawCircle(width / 2f, height / 2f, Math.max(1, radius), paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public static BitmapDescriptor createLabelIcon(int size, int color, String text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(Math.max(1, size));
        paint.setColor(color);
        String label = text != null ? text : "";
        // A null text draws as empty, which gives a 1-pixel-wide bitmap.
        int width = (int) Math.max(1, paint.measureText(label));
        int height = (int) Math.max(1, paint.descent() - paint.ascent());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The bitmap height spans ascent to descent, so drawing at baseline -ascent puts the
        // text's top at the top edge.
        new Canvas(bitmap).drawText(label, 0, -paint.ascent(), paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
