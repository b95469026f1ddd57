/*
 * Draws a daylight arc: a circle centred on the bottom edge whose filled part grows from left to
 * right as the current time moves from sunrise to sunset. The circle has a dashed white outline,
 * with sunrise and sunset icons on either side and their times as labels beneath. setData stores
 * the events and time zone and requests a redraw. onDraw does all measuring and drawing from those
 * fields and draws nothing until events have been set. Colours come from the forecast colour
 * scheme, and the clock format follows the device's 12/24-hour setting.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import com.bradanor.velocityweather.Core.Models.Astronomy.SunEvents;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/*
*   Concentric circles for Dawn/Dusk
*/
final class SunMoonView extends View {
    private Paint paint;
    private SunEvents mSunEvents;
    private TimeZone mTimeZone;
    private String time;
    public SunMoonView(Context context) {
        super(context);
        setUpDrawing();
    }

    public SunMoonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpDrawing();
    }

    public SunMoonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUpDrawing();
    }

    private void setUpDrawing() {

        // set paint color to theme's color
        paint = new Paint();
        paint.setColor(Color.parseColor(BaronForecast.getInstance().getColorScheme()));

    }

    public void setData(SunEvents sunEvents, TimeZone timeZone){
        mSunEvents = sunEvents;
        mTimeZone = timeZone;
        invalidate();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSunEvents == null) { return; }

        float height = this.getMeasuredHeight();

        float width = this.getMeasuredWidth();

        // The circle's centre sits on the bottom edge with a radius of 90% of the height, so only
        // its upper half shows and its top lies 10% below the view's top edge; a 200 px tall view
        // gives a radius of 180.
        float radius = this.getMeasuredHeight() * 0.9f;

        float centreX = this.getMeasuredWidth() / 2;
        float centreY = height;

        Date riseTime = mSunEvents.riseTime;
        Date setTime = mSunEvents.setTime;

        float masterClipWidth = radius * 2;

        // Day length and elapsed time are in milliseconds; abs keeps the length positive even if
        // the set time comes before the rise time.
        long day = Math.abs(setTime.getTime() - riseTime.getTime());
        long now = new Date().getTime() - riseTime.getTime();

        // The filled width is the fraction of daylight elapsed times the circle's diameter. With
        // rise at 06:00, set at 18:00 and now 09:00, 3 h of 12 h gives 0.25 × 360 = 90 px.
        float clipWidth = (now / (float)day) * masterClipWidth;

        // After sunset the fraction exceeds 1, so the fill is capped at the full diameter; before
        // sunrise now is negative and the next check sets the fill to zero.
        if (clipWidth > masterClipWidth) {
            clipWidth = masterClipWidth;
        }

        if (now < 0) {
            clipWidth = 0;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor(BaronForecast.getInstance().getColorScheme()));
        paint.setStyle(Paint.Style.FILL);

        canvas.save();
        // Clipping to a strip that starts at the circle's left edge makes the fill a vertical
        // slice rather than a pie wedge.
        canvas.clipRect(centreX - radius, 0, centreX - radius + clipWidth, height);
        canvas.drawCircle(centreX, centreY, radius, paint);
        canvas.restore();

        Paint paintStroke = new Paint();
        paintStroke.setAntiAlias(true);
        paintStroke.setColor(Color.WHITE);
        paintStroke.setStyle(Paint.Style.STROKE);
        // Dashes are 5 px on and 10 px off, drawn with a 5 px stroke.
        paintStroke.setPathEffect(new DashPathEffect(new float[] { 5f, 10f }, 0));
        paintStroke.setStrokeWidth(5.0f);
        canvas.drawCircle(centreX, centreY, radius, paintStroke);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);

        if (!DateFormat.is24HourFormat(getContext())) {
            time = "h:mma";
        } else {
            time = "HH:mm";
        }

        SimpleDateFormat df = new SimpleDateFormat(time);
        df.setTimeZone(mTimeZone);

        // Icons are squares 35% of the view height, 70 px for a 200 px view, placed 20 px outside
        // the circle and 30 px above the bottom edge.
        int sunriseHeight = (int)(getMeasuredHeight() * 0.35);
        Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sunrise);
        icon = Bitmap.createScaledBitmap(icon, sunriseHeight, sunriseHeight, false);
        canvas.drawBitmap(icon, centreX - radius - icon.getWidth() - 20, height - sunriseHeight - 30, paint );
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        // Each label starts 10 px inside its icon's left edge, under the icon: the sunrise label
        // left of the circle, the sunset label right of it.
        CurveLabel cl = new CurveLabel(centreX - radius - icon.getWidth() - 10f, height, df.format(mSunEvents.riseTime).toLowerCase());
        cl.addToCanvas(canvas);

        icon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sunset);
        icon = Bitmap.createScaledBitmap(icon, sunriseHeight, sunriseHeight, false);
        canvas.drawBitmap(icon, centreX + radius + 20, height - sunriseHeight - 30, paint );
        // The sunset label's baseline sits 10 px above the bottom edge, while the sunrise label's
        // sits on it.
        cl = new CurveLabel(centreX + radius + 30.0f,  height - 10.0f, df.format(mSunEvents.setTime).toLowerCase());
        cl.addToCanvas(canvas);
    }

    public void refreshData() {
        // Has the same effect as setData without changing the events, so the fill follows the
        // current time on the next draw.
        invalidate();
    }

    /**
     * A piece of text drawn at a fixed baseline point, with its paint sized when the label is
     * constructed.
     */
    private class CurveLabel {
        public float x;
        public float y;
        public String text;
        private Paint paint;

        public  CurveLabel() {
            setupPaint();
        }

        public CurveLabel(float x, float y, String text) {
            setupPaint();
            this.x = x;
            this.y = y;
            this.text = text;
        }

        private void setupPaint() {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStrokeWidth(1.0f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getResources().getColor(R.color.white));
            int h = getMeasuredHeight();
            // Text size is a tenth of the view's measured height, which is 20 px for a 200 px
            // view. Labels are only built inside onDraw, after measurement, so the height is
            // already set.
            int size = h / 10;
            paint.setTextSize(size);
        }

        public void addToCanvas(Canvas canvas) {
            canvas.drawText(text, x, y, paint);
        }
    }
}
