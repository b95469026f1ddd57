/*
 * Wraps a GraphView with three text buttons that switch it between temperature, precipitation and
 * wind. The graphType field records the active mode; each click handler sets it before calling its
 * show method, because the show methods redraw through the two-argument displayData, which reads
 * that field. The last list and time zone are stored so that mode switches and updateMetrics can
 * redraw without new data.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Models.Forecasts.HourlyForecast;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;

import java.util.List;
import java.util.TimeZone;

final class MasterGraphView  extends BaseDataView {
    private List<HourlyForecast> mHourlyForecasts;
    private TimeZone mTimeZone;
    private GraphView.GraphType graphType = GraphView.GraphType.FORECAST;
    private TextView forecastBtn;
    private TextView precipBtn;
    private TextView windBtn;
    private GraphView graphView;

    public MasterGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_graph, this, true);
        LinearLayout graphSeperator = rootView.findViewById(R.id.graph_seperator);
        graphSeperator.setBackgroundColor(Color.parseColor(BaronForecast.getInstance().getColorScheme()));

        graphView = rootView.findViewById(R.id.graphView);
        forecastBtn = rootView.findViewById(R.id.btn_forecast);
        // Only this button gets the scheme color at construction, matching the FORECAST default of
        // graphType.
        forecastBtn.setTextColor(Color.parseColor(BaronForecast.getInstance().getColorScheme()));
        forecastBtn.setOnClickListener(v -> {
            // Tapping the active mode returns early and does not redraw.
            if(graphType == GraphView.GraphType.FORECAST)
                return;
            graphType = GraphView.GraphType.FORECAST;
            showForecast();
        });

        precipBtn = rootView.findViewById(R.id.btn_precip);
        precipBtn.setOnClickListener(v -> {
            if(graphType == GraphView.GraphType.PRECIP)
                return;
            graphType = GraphView.GraphType.PRECIP;
            showPreciptation();
        });

        windBtn = rootView.findViewById(R.id.btn_wind);
        windBtn.setOnClickListener(v -> {
            if(graphType == GraphView.GraphType.WIND)
                return;
            graphType = GraphView.GraphType.WIND;
            showWind();

        });
    }

    /**
     * Each show method redraws the stored data, then colors the chosen button with the scheme and
     * the other two white.
     */
    public void showForecast() {
        displayData(mHourlyForecasts, mTimeZone);
        forecastBtn.setTextColor(Color.parseColor(BaronForecast.getInstance().getColorScheme()));
        precipBtn.setTextColor(getContext().getResources().getColor(R.color.white));
        windBtn.setTextColor(getContext().getResources().getColor(R.color.white));
    }

    public void showPreciptation() {
        displayData(mHourlyForecasts, mTimeZone);
        forecastBtn.setTextColor(getContext().getResources().getColor(R.color.white));
        precipBtn.setTextColor(Color.parseColor(BaronForecast.getInstance().getColorScheme()));
        windBtn.setTextColor(getContext().getResources().getColor(R.color.white));
    }

    public void showWind() {
        displayData(mHourlyForecasts, mTimeZone);
        forecastBtn.setTextColor(getContext().getResources().getColor(R.color.white));
        precipBtn.setTextColor(getContext().getResources().getColor(R.color.white));
        windBtn.setTextColor(Color.parseColor(BaronForecast.getInstance().getColorScheme()));
    }

    /**
     * The list and zone are stored, but the type passed here is not, so a later two-argument call
     * or updateMetrics uses the graphType field.
     */
    public void displayData(List<HourlyForecast> hourlyForecasts, TimeZone timeZone, GraphView.GraphType type){
        mHourlyForecasts = hourlyForecasts;
        mTimeZone = timeZone;

        Handler handler = new Handler(Looper.getMainLooper());
        // The lambda captures the arguments, so a later call does not change a pending post;
        // GraphView then runs 100 ms later on the main thread, whichever thread called this.
        handler.postDelayed(() -> graphView.displayData(hourlyForecasts, timeZone, type), 100);
    }

    public void displayData(List<HourlyForecast> hourlyForecasts, TimeZone timeZone){
        displayData(hourlyForecasts, timeZone, graphType);
    }

    public void updateMetrics(){
        // Redraws with the stored data, and GraphView.prepareData reads the units again. Before
        // any data is stored, the null list is skipped and the graph is only invalidated.
        displayData(mHourlyForecasts, mTimeZone);
    }
}
