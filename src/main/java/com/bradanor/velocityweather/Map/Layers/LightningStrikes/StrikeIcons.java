/*
 * Builds strike marker bitmaps through one helper. It draws a dark grey disc and then a coloured
 * disc one density unit smaller on top, which leaves a grey ring.
 */
package com.bradanor.velocityweather.Map.Layers.LightningStrikes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * Lightning strike markers: a yellow disc for a strike with intensity, a smaller white one
 * otherwise, both ringed in dark grey.
 */
public final class StrikeIcons {
    private StrikeIcons() {
    }

    public static BitmapDescriptor intenseIcon(Context context) {
        return disc(context, 14, 0xFFFFEB3B);
    }

    public static BitmapDescriptor lightIcon(Context context) {
        return disc(context, 9, 0xFFFFFFFF);
    }

    private static BitmapDescriptor disc(Context context, int sizeDp, int color) {
        float density = context.getResources().getDisplayMetrics().density;
        // The size in pixels is truncated and held to at least 2. For example, 9 dp at density
        // 0.75 gives (int) 6.75 = 6, and 14 dp at density 3 gives 42.
        int size = Math.max(2, (int) (sizeDp * density));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF424242);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(color);
        // The coloured disc's radius is one density unit smaller, so the grey shows as a ring that
        // wide.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - density, paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
