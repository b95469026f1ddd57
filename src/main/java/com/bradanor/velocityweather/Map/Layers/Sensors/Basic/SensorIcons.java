/*
 * Renders a station's temperature as a label into a marker bitmap, and sizes the box to the
 * measured text, so longer readings give wider boxes.
 */
package com.bradanor.velocityweather.Map.Layers.Sensors.Basic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * Sensor markers: the station's temperature, rounded, in dark text on a white rounded box.
 */
public final class SensorIcons {
    private SensorIcons() {
    }

    public static BitmapDescriptor getConditionIcon(Context context, Condition condition, float scale) {
        // The temperature is read through getValue with both units and rounded to the nearest
        // whole number. Without a temperature the label is two dashes.
        String text = condition.temperature != null
                ? Math.round(condition.temperature.getValue(Units.Celsius, Units.Fahrenheit)) + "\u00B0" : "--";
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(12 * scale);
        paint.setTextAlign(Paint.Align.CENTER);
        // The width is the text plus 4 scale units on each side, and the height is 18 units. At
        // scale 2, text 30 px wide gives a box of 46 by 36 pixels.
        int width = (int) (paint.measureText(text) + 8 * scale);
        int height = (int) (18 * scale);
        // Each side is at least 1 pixel, because createBitmap rejects a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(new RectF(0, 0, width, height), 4 * scale, 4 * scale, paint);
        paint.setColor(0xFF212121);
        // The ascent is negative, so subtracting half of descent plus ascent lowers the baseline
        // until the text's vertical middle sits at the box's middle.
        canvas.drawText(text, width / 2f, height / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
