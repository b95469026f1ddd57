/*
 * Draws two ring charts, humidity and wind, with number labels and a wind-direction arrow, from a
 * Condition. The constructor builds placeholder rings split 0 to 100. displayCurrentData posts a
 * task to the main looper, and that task posts two more. The first sets the wind speed, units,
 * arrow rotation and a percent humidity label; the second rebuilds both rings and rewrites the
 * humidity label with the value's description. Because the second is queued after the first, its
 * humidity text is the one that stays. Ring colours are read from BaronForecast's colour scheme
 * each time the rings are built.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayList;
import java.util.List;

final class CurrentPieView extends BaseDataView {

    private PieChart windChart, humidChart;
    private View view = null;
    private TextView windTextView, humidTextView, windUnitTextView;
    private ImageView windIcon;

    public CurrentPieView(Context context, AttributeSet attr) {
        super(context, attr);
        // Set before inflating, so the inflated children are stacked vertically.
        setOrientation(VERTICAL);

        view = LayoutInflater.from(context).inflate(R.layout.view_currentpie, this, true);
        humidChart = view.findViewById(R.id.pc_Humidity);
        windChart = view.findViewById(R.id.pc_WIND);

        humidTextView = view.findViewById(R.id.tv_pieHumid);
        windTextView = view.findViewById(R.id.tv_pieWind);
        windUnitTextView = view.findViewById(R.id.tv_pieUnitWind);
        windIcon = view.findViewById(R.id.imageView);

        // Runs once, so both charts have data and styling before any condition arrives.
        initPoPView();
    }

    /**
     * Fills the labels with --- and gives each chart a 0 slice and a 100 slice, so each ring shows
     * entirely in the grey second colour until data comes in.
     */
    private void initPoPView(){
        humidTextView.setText("---");
        windTextView.setText("---");
        windUnitTextView.setText("---");
        List<PieEntry> entries = new ArrayList<PieEntry>();
        entries.add(new PieEntry(0));
        entries.add(new PieEntry(100));
        PieDataSet humidDataSet = new PieDataSet(entries, null);
        humidDataSet.setSliceSpace(1f);

        List<PieEntry> entries1 = new ArrayList<PieEntry>();
        entries1.add(new PieEntry(0));
        entries1.add(new PieEntry(100));
        PieDataSet windDataSet = new PieDataSet(entries1, null);
        windDataSet.setSliceSpace(1f);

        // Color.parseColor throws IllegalArgumentException if the scheme string is not a colour it
        // can parse, which would make construction fail. The fixed grey colours the remainder
        // slice.
        int[] colors = new int[] {Color.parseColor(BaronForecast.getInstance().getColorScheme()), Color.rgb(80, 80, 80)};
        ArrayList<Integer> mColors = new ArrayList<Integer>();
        // Boxes each int so the list matches setColors, which takes a List of Integer.
        for (int i = 0; i < colors.length; i++) {
            mColors.add((Integer) colors[i]);
        }
        humidDataSet.setColors(mColors);
        windDataSet.setColors(mColors);

        PieData humidDta = new PieData(humidDataSet);
        // The formatter returns empty text, so no numbers are drawn on the slices; the TextViews
        // show the values instead.
        humidDta.setValueFormatter(new MyValueFormatter());

        PieData windData = new PieData(windDataSet);
        windData.setValueFormatter(new MyValueFormatter());

        humidChart.setData(humidDta);
        windChart.setData(windData);

        humidChart.getLegend().setEnabled(false);
        windChart.getLegend().setEnabled(false);

        humidChart.setTouchEnabled(false);
        windChart.setTouchEnabled(false);

        // An 80 percent hole leaves a thin ring, and the hole is filled with R.color.black.
        humidChart.setHoleRadius(80f);
        humidChart.setHoleColor(getResources().getColor(R.color.black));

        windChart.setHoleRadius(80f);
        windChart.setHoleColor(getResources().getColor(R.color.black));

        humidChart.getDescription().setText("");
        windChart.getDescription().setText("");

        // Forces a redraw with the new data and styling.
        humidChart.invalidate();
        windChart.invalidate();
    }

    public void displayCurrentData(final Condition metar){
        // This Preconditions is the Google Play services one, not the checker the other files use;
        // either way the null check runs before anything is posted.
        Preconditions.checkNotNull(metar, "metar cannot be null");
        // The outer post plus the two inner posts make three main-looper hops; the inner tasks run
        // only after anything already queued ahead of them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                displayWindAndHumidityData(metar);
                displayPoPData(metar);
            }
        });

    }

    /**
     * Only the two value labels are reset; the unit label, arrow rotation and ring slices keep
     * their last state.
     */
    public void displayEmptyCurrentData(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                windTextView.setText("---");
                humidTextView.setText("---");
            }
        });
    }

    private class MyValueFormatter implements IValueFormatter {
        @Override
        public String getFormattedValue(float value, Entry entry, int i, ViewPortHandler viewPortHandler) {
            return "";
        }
    }

    /**
     * Rebuilds both charts from new data sets rather than editing the existing entries.
     */
    private void displayPoPData(final Condition metar){
        Preconditions.checkNotNull(metar, "metar cannot be null");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                double humidityData = 0.0;
                double windData = 0.0;
                // The source value is used directly as one slice and its complement as the other:
                // 65 gives slices of 65 and 35, and a missing value gives 0 and 100.
                if (metar.relativeHumidity != null){
                    humidTextView.setText(metar.relativeHumidity.getDescription());
                    humidityData = metar.relativeHumidity.getSourceValue();
                } else {
                    humidTextView.setText("---");
                    humidityData = 0.0;
                }

                List<PieEntry> entries = new ArrayList<PieEntry>();
                entries.add(new PieEntry((float) humidityData));
                entries.add(new PieEntry((float) (100.0 - humidityData)));
                PieDataSet humidDataSet = new PieDataSet(entries, null);
                humidDataSet.setSliceSpace(1f);

                List<PieEntry> entries1 = new ArrayList<PieEntry>();
                // windData is still 0.0 here, so the wind ring gets a 0 slice and a 100 slice, the
                // same split as the placeholder.
                entries1.add(new PieEntry((float) windData));
                entries1.add(new PieEntry((float) (100.0 - windData)));
                PieDataSet windDataSet = new PieDataSet(entries1, null);
                windDataSet.setSliceSpace(1f);

                // Colours are re-read on every update, so a changed colour scheme appears on the
                // next display.
                int[] colors = new int[] {Color.parseColor(BaronForecast.getInstance().getColorScheme()), Color.rgb(80, 80, 80)};
                ArrayList<Integer> mColors = new ArrayList<Integer>();
                for (int i = 0; i < colors.length; i++) {
                    mColors.add((Integer) colors[i]);
                }
                humidDataSet.setColors(mColors);
                windDataSet.setColors(mColors);

                PieData humidDta = new PieData(humidDataSet);
                humidDta.setValueFormatter(new MyValueFormatter());

                PieData windData1 = new PieData(windDataSet);
                windData1.setValueFormatter(new MyValueFormatter());

                humidChart.setData(humidDta);
                windChart.setData(windData1);

                // A new PieData replaced the old one, so the same styling as in initPoPView is
                // applied again.
                humidChart.setTouchEnabled(false);
                windChart.setTouchEnabled(false);

                humidChart.getLegend().setEnabled(false);
                windChart.getLegend().setEnabled(false);
                humidChart.setHoleRadius(80f);
                humidChart.setHoleColor(getResources().getColor(R.color.black));

                windChart.setHoleRadius(80f);
                windChart.setHoleColor(getResources().getColor(R.color.black));

                humidChart.getDescription().setText("");
                windChart.getDescription().setText("");

                humidChart.invalidate();
                windChart.invalidate();

            }
        });
    }

    private void displayWindAndHumidityData(final Condition metar){
        Preconditions.checkNotNull(metar, "metar cannot be null");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                //WIND

                Units windUnits =
                        BaronForecast.getInstance().getWindUnits();
                double windSpeedData = 0.0;
                if (metar.windSpeed != null) {
                    // Speed is read in the configured wind units and rounded for display, so 12.6
                    // shows as 13; a missing speed shows as 0.
                    windSpeedData = metar.windSpeed.getValue(windUnits, windUnits);
                }

                float windDirectionData = 0.0f;
                if (metar.windDirection != null) {
                    // The raw source value is treated as degrees by the rotation below; a missing
                    // direction counts as 0.
                    windDirectionData = (float) metar.windDirection.getSourceValue();
                }
                // Adds 180 and wraps below 360: 90 becomes 270, 270 becomes 90 and 180 becomes 0,
                // so the icon points to the opposite heading.
                float rotateTo = windDirectionData + 180.0f >= 360 ? windDirectionData - 180.0f : windDirectionData + 180.0f;
                windTextView.setText(String.valueOf(Math.round(windSpeedData)));
                windUnitTextView.setText(windUnits.getDescription());
                // Rotates about the icon's centre and starts from 0 each time, so every update
                // spins from the unrotated position over 2.5 seconds at constant speed.
                RotateAnimation rotate = new RotateAnimation(0, rotateTo, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(2500);
                rotate.setInterpolator(new LinearInterpolator());
                // Keeps the final angle after the animation ends instead of snapping back to 0.
                rotate.setFillAfter(true);
                windIcon.startAnimation(rotate);
                //HUMIDITY
                if(metar.relativeHumidity != null) {
                    double humidityData = metar.relativeHumidity.getSourceValue();
                    // The cast truncates, so 64.9 shows as 64%; displayPoPData's task replaces
                    // this text when it runs afterwards.
                    humidTextView.setText((int)humidityData + "%");
                }else{
                    humidTextView.setText("---");
                }
            }
        });
    }

    private void displayEmptyData(){

    }
}
