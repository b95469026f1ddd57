/*
 * Draws marker bitmaps as two filled, centred circles on a transparent ARGB bitmap, wrapped as a
 * map BitmapDescriptor. The bitmap is clamped to at least 1 by 1 pixel, so a zero or negative size
 * does not fail bitmap creation.
 */
package com.bradanor.velocityweather.Map.Layers.StormVectors;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * Storm vector markers: a disc in the vector type's colour (grey when the type has none), ringed
 * in white when highlighted; and the dot of a city under a selected vector.
 */
public final class VectorIcons {
    private VectorIcons() {
    }

    public static BitmapDescriptor createCityIcon(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, size), Math.max(1, size), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // The black disc fills the bitmap and the coloured disc has a third of that size as its
        // radius. Size 30 gives a radius of 15 against 10, leaving a 5-pixel black ring.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(color);
        canvas.drawCircle(size / 2f, size / 2f, size / 3f, paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public static BitmapDescriptor createVectorIcon(int width, int height, float density, Integer color, boolean highlighted) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = Math.min(width, height) / 2f;
        paint.setColor(highlighted ? Color.WHITE : Color.BLACK);
        canvas.drawCircle(width / 2f, height / 2f, radius, paint);
        paint.setColor(color != null ? color : Color.GRAY);
        // The inner disc is inset by two density-scaled units and never drops below 1 pixel. At
        // density 3 on a 48 by 40 bitmap, the outer radius is 20 and the inner radius is 14.
        canvas.drawCircle(width / 2f, height / 2f, Math.max(1, radius - 2 * density), paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
