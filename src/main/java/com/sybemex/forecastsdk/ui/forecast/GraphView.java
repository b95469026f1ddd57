/*
 * Draws an hourly forecast as a filled area chart with hour labels along the bottom, a value label
 * and an icon at each point and, for wind, a compass direction above each icon. displayData sets
 * the graph type and the label time zone, prepareData computes every position from the view's
 * measured size, and invalidate leads to onDraw, which only paints what was precomputed.
 * prepareData makes two passes over the list: the first lays out time labels at equal horizontal
 * steps and finds the value range; the second maps each value to a y coordinate. The second pass
 * builds the value, wind-direction and icon entries in the same order, so onDraw walks them with a
 * shared index.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import com.bradanor.velocityweather.Core.MediaManager;
import com.bradanor.velocityweather.Core.Models.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Units;
import com.bradanor.velocityweather.Utilities.UnitConverter;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.utils.ImageUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

final class GraphView extends View {
    private List<IconInfo> iconInfos;
    private SimpleDateFormat mDateFormatter;
    private Path dataPath;
    private Paint paint;
    private static final int NUM_LABELS_PER_SCREEN = 7;
    /**
     * Height in pixels kept free at the bottom for the hour labels; the chart height is the
     * measured height minus this.
     */
    private static final int TIME_LABEL_HEIGHT = 21;
    private GraphType graphType = GraphType.FORECAST;
    private List<Point> curvePoints = new ArrayList<>();
    private List<CurveLabel> timeLabels = new ArrayList<>();
    private List<CurveLabel> valueLabels = new ArrayList<>();
    private List<CurveLabel> windDirectionLabels = new ArrayList<>();
    private Context context;

    /**
     * Set only for the entry whose hour matches the current hour, and not cleared between calls to
     * prepareData.
     */
    Point nowp1, nowp2;

    public enum GraphType {
        FORECAST, PRECIP, WIND
    }

    public GraphView(Context context) {
        super(context);
        this.iconInfos = new ArrayList<IconInfo>();
        this.context = context;
        setUpDrawing();
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.iconInfos = new ArrayList<IconInfo>();
        this.context = context;
        setUpDrawing();
    }

    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.iconInfos = new ArrayList<IconInfo>();
        this.context = context;
        setUpDrawing();
    }

    private void setUpDrawing(){
        paint = new Paint();
        paint.setColor(Color.parseColor(BaronForecast.getInstance().getColorScheme()));
        // The pattern is picked once, from the device's 24-hour setting at construction time.
        mDateFormatter = new SimpleDateFormat(android.text.format.DateFormat.is24HourFormat(getContext()) ? "HH" : "ha");
    }

    public void displayData(List<HourlyForecast> hourlyForecasts, TimeZone tz, GraphType type) {
        graphType = type;
        // Setting the zone here makes the hour labels show local time at the forecast location.
        mDateFormatter.setTimeZone(tz);
        prepareData(hourlyForecasts);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The path stays null until prepareData has run on a non-empty list.
        if (dataPath != null) {
            canvas.drawPath(dataPath, paint);
        }
        for (CurveLabel label : timeLabels) {
            label.addToCanvas(canvas);
        }

        Paint iconPaint = new Paint();
        iconPaint.setAntiAlias(true);
        iconPaint.setColor(Color.WHITE);

        // Until icons exist, only the filled path and time labels are drawn; value labels and wind
        // labels are skipped.
        if (iconInfos.size() == 0) return;

        int index = 0;
        for (CurveLabel label : valueLabels) {
            label.addToCanvas(canvas);
            // Relies on valueLabels and iconInfos having the same length and order, which
            // prepareData's second pass guarantees.
            IconInfo info = iconInfos.get(index);
            canvas.drawBitmap(info.icon, info.x, info.y, iconPaint);
            index++;
        }

        index = 0;
        for (CurveLabel label : windDirectionLabels) {
            IconInfo info = iconInfos.get(index);
            String windDir = label.text;
            // The width is measured with the chart paint, not with the label's own paint.
            float pxLen = paint.measureText(windDir);
            label.y = info.y - 10;
            // The label is placed 10 px above the top of its icon, and its x is the icon's centre
            // minus twice the text width.
            label.x = info.x + info.width / 2 - (pxLen * 2);
            label.addToCanvas(canvas);
            index++;
        }
    }

    public void prepareData(List<HourlyForecast> hourlyForecasts) {
        if (hourlyForecasts != null && hourlyForecasts.size() != 0) {
            Date currentDate = new Date();
            // Sentinel extremes that the first value read replaces when it falls between them.
            float lowestVal = 200, highestVal = -100;
            Units temperatureUnits = BaronForecast.getInstance().getTemperatureUnits();
            Units windUnits = BaronForecast.getInstance().getWindUnits();


            // The integer division happens before the float conversion, so a width of 1000 px with
            // 24 entries gives a step of 41.
            float screenSegementSize = getMeasuredWidth() / hourlyForecasts.size();
            int xVal = 0;

            timeLabels.clear();
            int hCount = hourlyForecasts.size();
            for (int i = 0; i < hCount; i++) {
                if (i < hourlyForecasts.size()) {

                    HourlyForecast forecast = hourlyForecasts.get(i);
                    CurveLabel label = new CurveLabel();
                    label.y = getMeasuredHeight() - TIME_LABEL_HEIGHT - 10;
                    String timeText = mDateFormatter.format(forecast.validBegin).toLowerCase();
                    // In 12-hour mode the last character is dropped, so "3pm" becomes "3p"; in
                    // 24-hour mode "15" becomes "15h".
                    if(!android.text.format.DateFormat.is24HourFormat(context))
                        label.text = timeText.substring(0, timeText.length()-1);
                    else
                        label.text = timeText + "h";
                    label.x = xVal;
                    timeLabels.add(label);
                    if(sameHour(currentDate, forecast.validBegin)){
                        int divider =  getMeasuredHeight() / 10;
                        int dividerVertical =  getMeasuredHeight() / 9;
                        nowp1 = new Point((int) (label.x + divider), (int) (label.y - dividerVertical));
                    }
                    // The compound assignment truncates back to int, so with a step of 41 the
                    // labels sit at x = 0, 41, 82 and so on.
                    xVal += screenSegementSize;

                    float val;
                    if (graphType == GraphType.FORECAST && forecast.temperature != null) {
                        val = (float) forecast.temperature.getValue(temperatureUnits, temperatureUnits);
                    } else if (graphType == GraphType.WIND && forecast.windSpeed != null) {
                        val = (float) forecast.windSpeed.getValue(windUnits, windUnits);
                    } else {
                        // Precipitation probability is the fallback for the PRECIP type and for a
                        // missing temperature or wind speed; a missing probability counts as 0.
                        val = forecast.precipitationProbability == null ? 0 : (float) forecast.precipitationProbability.getSourceValue();
                    }

                    if (val < lowestVal) {
                        lowestVal = val;
                    }
                    if (val > highestVal) {
                        highestVal = val;
                    }
                    // For PRECIP the range is fixed at 0 to 100 whatever the data holds.
                    if (graphType == GraphType.PRECIP) {
                        highestVal = 100;
                        lowestVal = 0;
                    }
                }
            }

            // Trace: temperatures from 60 to 80 give lowestVal 55 and variance 25. A measured
            // height of 221 gives graphHeight 200, padding 50 and valToScreen (200 - 100) / 25 =
            // 4.
            lowestVal -= 5;
            float variance = (highestVal - lowestVal);
            float graphHeight = getMeasuredHeight() - TIME_LABEL_HEIGHT;

            float padding = graphHeight * 0.25f;
            float valToScreen = variance > 0 ? (graphHeight - (2 * padding)) / variance : 5;

            curvePoints.clear();
            valueLabels.clear();
            windDirectionLabels.clear();
            iconInfos.clear();


            int iconSize = (int) (getMeasuredHeight() * 0.25);
            if(iconSize == 0) iconSize = 1;

            int timeIndex = 0;
            for(HourlyForecast forecast : hourlyForecasts){
                float val;
                if (graphType == GraphType.FORECAST && forecast.temperature != null) {
                    // As in the first pass, a missing temperature falls back to precipitation probability.
                    val = (float) forecast.temperature.getValue(temperatureUnits, temperatureUnits);
                } else if (graphType == GraphType.WIND && forecast.windSpeed != null) {
                    val = (float) forecast.windSpeed.getValue(windUnits, windUnits);
                } else {
                    val = forecast.precipitationProbability == null ? 0 : (float) forecast.precipitationProbability.getSourceValue();
                }

                // Continuing the trace: 60 gives valDiff (60 - 55) - 5 = 0 and a point at y = 200
                // - 50 - 0 = 150, and 80 gives valDiff 20, y 80 and a point at y = 70.
                float valDiff = (val - lowestVal) - 5;
                float y = valDiff * valToScreen;
                // Both passes walk the same list, so the time label at each index belongs to the
                // same hour.
                float x = timeLabels.get(timeIndex).x;
                Point point = new Point((int)x, (int) (graphHeight - padding - y));
                curvePoints.add(point);
                String valueText = "";
                String windDir = "";
                if (graphType == GraphType.FORECAST && forecast.temperature != null) {
                    valueText = Math.round((float) forecast.temperature.getValue(temperatureUnits, temperatureUnits)) + "\u00ba";
                } else if (graphType == GraphType.WIND && forecast.windSpeed != null) {
                    int tmpVal = (int)forecast.windSpeed.getValue(windUnits, windUnits);
                    // The int cast truncates, so 7.9 becomes 7, which is padded to " 7" so single
                    // digits take about the width of two.
                    valueText = tmpVal < 10 ? " " + tmpVal : tmpVal + "";
                    windDir = UnitConverter.degreesToCompass(forecast.windDirection.getSourceValue());
                } else {
                    // A missing probability gives an empty label here, while its point is still
                    // plotted as 0.
                    valueText = forecast.precipitationProbability == null ? "" : Math.round(forecast.precipitationProbability.getSourceValue()) + "%";
                }

                CurveLabel valueLabel = new CurveLabel();
                valueLabel.text = valueText;
                valueLabel.x = point.x;
                int divider =  getMeasuredHeight() / 8;
                // The value label's baseline sits height/8 below the curve point, for example 27
                // px at a height of 221.
                valueLabel.y = point.y + divider;

                valueLabels.add(valueLabel);
                if(sameHour(currentDate, forecast.validBegin)){
                    int x_divider =  getMeasuredHeight() / 10;
                    int y_divider =  getMeasuredHeight() / 15;
                    nowp2 = new Point((int) (valueLabel.x + x_divider), (int) (valueLabel.y + y_divider));
                }

                CurveLabel windDirLabel = new CurveLabel();
                windDirLabel.x = point.x;
                // This y is a placeholder; onDraw recomputes x and y for wind labels from the
                // matching icon.
                windDirLabel.y = 15;
                windDirLabel.text = windDir;
                windDirectionLabels.add(windDirLabel);

                int imgRes;
                // Forecast icons follow each hour's weather code and daylight flag; wind and
                // precipitation use one fixed icon for every point.
                if (graphType == GraphType.FORECAST)
                    imgRes = ImageUtil.getSybeMexIcon(forecast.weatherCodeValue, !forecast.daylight);
                else if (graphType == GraphType.WIND)
                    imgRes = ImageUtil.getSybeMexIcon(9100, false);
                else
                    imgRes = ImageUtil.getSybeMexIcon(14, false);
                Bitmap tempIcon = MediaManager.getInstance().getBitmap(getContext(), imgRes, iconSize);
                int point1 = tempIcon.getWidth();
                int point2 = tempIcon.getWidth() / 2;
                int point3 = (tempIcon.getWidth() / 4);
                int point4 = tempIcon.getHeight();
                // With a 40 by 40 px icon, it is drawn 10 px left of the value label and its top
                // 60 px above the label baseline, so it sits over the label.
                float moveX = (valueLabel.x - point3);
                float moveY = (valueLabel.y - point2) - point4;
                IconInfo info = new IconInfo(tempIcon, moveX, moveY, point1, point4);
                iconInfos.add(info);
                timeIndex++;
            }
            // Only reached with at least one point, which buildDataPath needs for its first and
            // last points.
            dataPath = buildDataPath();
        }
    }

    /**
     * Traces a closed shape from the bottom-left corner up to the first point's height, through
     * every point, flat to the right edge at the last point's height, then down and back along the
     * bottom, so the default fill style paints the area under the curve.
     */
    private Path buildDataPath() {
        Path path = new Path();
        path.moveTo(0, getMeasuredHeight());
        path.lineTo(0, curvePoints.get(0).y);
        for (int i = 0; i < curvePoints.size(); i++) {
            Point point = curvePoints.get(i);
            path.lineTo(point.x, point.y);
        }
        path.lineTo(getMeasuredWidth(), curvePoints.get(curvePoints.size() - 1).y);
        path.lineTo(getMeasuredWidth(), getMeasuredHeight());
        path.lineTo(0, getMeasuredHeight());
        path.close();
        return path;
    }

    /**
     * The text size is fixed when the label is created, at measured height / 10 in integer pixels,
     * so a height of 221 gives 22 px.
     */
    private class CurveLabel {
        public float x;
        public float y;
        public String text;
        private Paint paint;

        public CurveLabel() {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getResources().getColor(R.color.white));
            paint.setTextSize(getMeasuredHeight()/10);
        }

        public void addToCanvas(Canvas c) {
            c.drawText(text, this.x, this.y, paint);
        }
    }

    /**
     * Position and size of one drawn icon; the width also places the wind-direction label over it.
     */
    private class IconInfo {
        public Bitmap icon;
        public float x;
        public float y;
        public int width;
        public int height;

        public IconInfo(Bitmap icon, float x, float y, int width, int height) {
            this.icon = icon;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Only the hour of day in GMT is compared, so 14:00 on any date matches 14:00 on any other
     * date.
     */
    private Boolean sameHour(Date currentTime, Date mapTime) {
        GregorianCalendar greg = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        greg.setTime(currentTime);
        int currentHour = greg.get(Calendar.HOUR_OF_DAY);
        greg.setTime(mapTime);
        int mapHour = greg.get(Calendar.HOUR_OF_DAY);
        return currentHour == mapHour;
    }
}
