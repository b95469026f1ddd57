// Stand-in for MPAndroidChart (not served by Maven Central): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

/**
 * A ring chart: one slice per entry, sized by its share of the total and coloured in turn from the
 * data set's colours, with a hole of holeRadius percent in the middle and each slice's formatted
 * value written on it.
 */
public class PieChart extends View {
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PieData data;
    private boolean touchEnabled = true;
    private float holeRadius = 50f;
    private int holeColor = Color.WHITE;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        this.data = data;
    }

    public PieData getData() {
        return data;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data nothing is drawn, whereas the real chart writes its no-data text.
        if (data == null) {
            return;
        }
        PieDataSet set = data.getDataSet();
        float total = 0;
        for (PieEntry entry : set.getEntries()) {
            total += Math.abs(entry.getY());
        }
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float angle = 270f;
        for (int i = 0; i < set.getEntries().size() && total > 0; i++) {
            PieEntry entry = set.getEntries().get(i);
            float sweep = 360f * Math.abs(entry.getY()) / total;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getColor(i));
            // The slice gap is taken as degrees of arc here, whereas the real data set measures it
            // in dp.
            canvas.drawArc(oval, angle + set.getSliceSpace() / 2f, Math.max(0f, sweep - set.getSliceSpace()), true, paint);
            String label = data.getValueFormatter() == null ? String.valueOf(entry.getY())
                    : data.getValueFormatter().getFormattedValue(entry.getY(), entry, 0, null);
            if (label != null && !label.isEmpty()) {
                double middle = Math.toRadians(angle + sweep / 2f);
                float r = radius * (1f + holeRadius / 100f) / 2f;
                paint.setColor(Color.WHITE);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(radius / 5f);
                canvas.drawText(label, cx + (float) Math.cos(middle) * r, cy + (float) Math.sin(middle) * r, paint);
            }
            angle += sweep;
        }
        paint.setColor(holeColor);
        // Only the solid hole is drawn, without the translucent ring that the real chart draws
        // around it by default.
        canvas.drawCircle(cx, cy, radius * holeRadius / 100f, paint);
    }
}
