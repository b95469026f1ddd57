/*
 * Draws an earthquake marker bitmap when asked and wraps it as a map BitmapDescriptor, with sizes
 * in dp converted by the context's display density.
 */
package com.bradanor.velocityweather.Map.Layers.Earthquakes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * Earthquake markers: a disc that grows with the magnitude, yellow below 4, orange below 6, red
 * from 6, with a dark rim.
 */
public final class EarthquakeIcons {
    private EarthquakeIcons() {
    }

    public static BitmapDescriptor getMagnitudeIcon(Context context, int magnitude) {
        float density = context.getResources().getDisplayMetrics().density;
        // The diameter is 10 dp plus 3 dp per magnitude, and negative magnitudes count as 0.
        // Magnitude 5 at density 2 gives (10 + 15) * 2 = 50 pixels.
        int size = (int) ((10 + 3 * Math.max(0, magnitude)) * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(magnitude < 4 ? Color.YELLOW : magnitude < 6 ? 0xFFFF9800 : Color.RED);
        // The radius is inset by one density unit, so the rim, which is a stroke of that width
        // centred on the same circle, stays inside the bitmap.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - density, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - density, paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
