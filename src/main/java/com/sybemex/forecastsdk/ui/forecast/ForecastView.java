/*
 * Builds a vertical list of daily forecast rows, each with a day half and a night half. updateData
 * moves the work to the main thread, clears the container and adds one row from getView for each
 * entry, in list order. getView fills the day and night halves independently, and hides a half
 * together with the shared separator when that half has no forecast or no weather code. Row titles
 * come from getDaytimeString, which turns the period start into Today, Tomorrow or a weekday name
 * by comparing calendar dates in the forecast's time zone through isToday and isTomorrow.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Units;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.utils.ImageUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Holds the row container and the two formatters that every row built by getView shares.
 */
final class ForecastView extends BaseDataView {
    private LinearLayout forecastListView;
    SimpleDateFormat srcFmt;
    SimpleDateFormat dateFmt;
    public ForecastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_forecast, this, true);
        // Color.parseColor throws IllegalArgumentException if the scheme string cannot be parsed,
        // so construction fails on a bad scheme value.
        rootView.findViewById(R.id.forecast_seperator).setBackgroundColor(Color.parseColor(BaronForecast.getInstance().getColorScheme()));
        forecastListView = rootView.findViewById(R.id.lv_forecast);
        // Both formatters use the device default time zone; getDaytimeString formats its weekday
        // label in the forecast zone on a copy of srcFmt, so the header and date stay consistent.
        srcFmt = new SimpleDateFormat("EEEE");
        dateFmt = new SimpleDateFormat("MM/dd/yyyy");
    }

    public void updateData(final List<DailyForecast> dailyForecasts, final TimeZone timeZone){
        // Posting to the main looper lets callers use this from any thread; the rows are built
        // later, when the runnable runs, and the list is read at that point rather than during
        // this call.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // An empty list returns before the clear, so the rows from the previous call stay
                // on screen.
                if (dailyForecasts.isEmpty())
                    return;
                // Clearing first makes each call replace the rows instead of appending to them.
                forecastListView.removeAllViews();
                for (int i = 0; i < dailyForecasts.size(); i++) {
                    DailyForecast df = dailyForecasts.get(i);
                    View view = getView(df, timeZone);
                    forecastListView.addView(view);
                }
            }
        });
    }

    public View getView(DailyForecast forecast, TimeZone timezone) {
        // Passing this with attachToRoot false lets the row's XML layout parameters be applied
        // without attaching it; the caller adds it to the list container.
        View rowView = LayoutInflater.from(getContext()).inflate(R.layout.rowview_forecast, this, false);

        TextView tvDate = rowView.findViewById(R.id.tv_ForecastTitle);
        TextView tvForecastDate = rowView.findViewById(R.id.tv_ForecastDate);
        TextView tvDayTitle = rowView.findViewById(R.id.tv_TitleDay);
        TextView tvDayCondition = rowView.findViewById(R.id.tv_forecastConditionDay);
        TextView tvDayDetails = rowView.findViewById(R.id.tv_forecastDetails);
        TextView tvDayHigh = rowView.findViewById(R.id.tv_forecastHigh);
        TextView tvDayPrecipProb = rowView.findViewById(R.id.tv_forecastPrecipDay);
        ImageView ivDayIcon = rowView.findViewById(R.id.iv_forecastIconDay);

        TextView tvNightTitle = rowView.findViewById(R.id.tv_TitleNight);
        TextView tvNightCondition = rowView.findViewById(R.id.tv_forecastConditionNight);
        TextView tvNightDetails = rowView.findViewById(R.id.tv_forecastDetailsNight);
        TextView tvNightLow = rowView.findViewById(R.id.tv_forecastLow);
        TextView tvNightPrecipProb = rowView.findViewById(R.id.tv_forecastPrecipNight);
        ImageView ivNightIcon = rowView.findViewById(R.id.iv_forecastIconNight);

        // The unit is read for every row, so a unit change shows up on the next updateData.
        Units temperatureUnits = BaronForecast.getInstance().getTemperatureUnits();

        // Day
        DailyForecast.Forecast daytimeForecast = forecast.daytimeForecast;
        // A day half is filled only when both the forecast and its weather code are present;
        // otherwise the else branch hides it.
        if (daytimeForecast != null && daytimeForecast.weatherCodeValue != null) {
            tvDate.setText(srcFmt.format(forecast.daytimeForecast.validBegin));
            tvForecastDate.setText(dateFmt.format(forecast.daytimeForecast.validBegin));
            tvDayTitle.setText(getDaytimeString(daytimeForecast, timezone, false, srcFmt));
            tvDayCondition.setText(daytimeForecast.weatherCodeText);
            // Details fall back in the order description, then text, then weather code text; if
            // all three are null the layout's default text stays.
            if(daytimeForecast.description != null) {
                tvDayDetails.setText(forecast.daytimeForecast.description);
            }else if(daytimeForecast.text != null) {
                tvDayDetails.setText(forecast.daytimeForecast.text);
            }else if(daytimeForecast.weatherCodeText != null){
                // This last fallback also reads the night forecast's code text when the night
                // forecast exists.
                tvDayDetails.setText("Day:  " + forecast.daytimeForecast.weatherCodeText + (forecast.nighttimeForecast != null ? System.getProperty("line.separator") + System.getProperty("line.separator") + "Night:  " + forecast.nighttimeForecast.weatherCodeText : ""));
            }
            // The value is requested in the same unit for source and target, and Math.round rounds
            // to the nearest whole number, so 71.5 shows as "72º".
            tvDayHigh.setText(Math.round(forecast.daytimeForecast.temperature.getValue(temperatureUnits, temperatureUnits)) + "\u00ba");

            if (daytimeForecast.precipitationProbability != null) {
                // The source value is rounded to the nearest whole number, so 37.6 shows as "38%";
                // a missing probability shows "--- %".
                tvDayPrecipProb.setText(Math.round(daytimeForecast.precipitationProbability.getSourceValue()) + "%");
            } else {
                tvDayPrecipProb.setText("--- %");
            }
            int iconResource = ImageUtil.getSybeMexIcon(daytimeForecast.weatherCodeValue, false);
            ivDayIcon.setImageResource(iconResource);
        }else{
            // With no day half, the date header and title keep their layout defaults, because they
            // are only set in the branch above.
            RelativeLayout tvDayView = rowView.findViewById(R.id.tv_ForecastDayView);
            tvDayView.setVisibility(View.GONE);
            LinearLayout tvSepView = rowView.findViewById(R.id.tv_ForecastSepView);
            tvSepView.setVisibility(View.GONE);
        }

        // Night
        DailyForecast.Forecast nighttimeForecast = forecast.nighttimeForecast;
        // The night half uses the same gate as the day half: a forecast and a weather code must
        // both be present.
        if (nighttimeForecast != null && nighttimeForecast.weatherCodeValue != null) {
            tvNightTitle.setText(getDaytimeString(nighttimeForecast, timezone,  true, srcFmt));
            tvNightCondition.setText(nighttimeForecast.weatherCodeText);
            if(nighttimeForecast.description != null) {
                tvNightDetails.setText(nighttimeForecast.description);
            }else if(nighttimeForecast.text != null) {
                tvNightDetails.setText(nighttimeForecast.text);
            }else if(nighttimeForecast.weatherCodeText != null){
                tvNightDetails.setText(nighttimeForecast.weatherCodeText);
            }
            if (forecast.nighttimeForecast != null) {
                tvNightLow.setText(Math.round(forecast.nighttimeForecast.temperature.getValue(temperatureUnits, temperatureUnits)) + "\u00ba");
            }else{
                tvNightLow.setText( "---" );
            }

            if (nighttimeForecast.precipitationProbability != null) {
                tvNightPrecipProb.setText(Math.round(forecast.nighttimeForecast.precipitationProbability.getSourceValue()) + "%");
            } else {
                tvNightPrecipProb.setText("--- %");
            }
            // The night flag is passed as true here and false for the day half.
            int iconResource = ImageUtil.getSybeMexIcon(nighttimeForecast.weatherCodeValue, true);
            ivNightIcon.setImageResource(iconResource);
        }else{
            RelativeLayout tvNightView = rowView.findViewById(R.id.tv_ForecastNightView);
            tvNightView.setVisibility(View.GONE);
            // The separator is hidden when either half is missing, so it shows only when both
            // halves are shown.
            LinearLayout tvSepView = rowView.findViewById(R.id.tv_ForecastSepView);
            tvSepView.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * Today is checked before tomorrow, so a start time matching today never becomes "Tomorrow";
     * any other date gives the weekday name from the default locale, with " Night" added for night
     * halves, for example "Friday Night".
     */
    private String getDaytimeString(DailyForecast.Forecast forecast, TimeZone timeZone, Boolean night, SimpleDateFormat srcFmt) {
        Date d = forecast.validBegin;
        if(isToday(d, timeZone))
            return night ? "Tonight" : "Today";
        else if(isTomorrow(d, timeZone))
            return night ? "Tomorrow Night" : "Tomorrow";

        // A copy is used so the shared srcFmt instance keeps its own zone.
        SimpleDateFormat zoneFmt = (SimpleDateFormat) srcFmt.clone();
        zoneFmt.setTimeZone(timeZone);
        String date = zoneFmt.format(d);
        if(night)
            date += " Night";
        return date;

    }

    /**
     * Calendar.getInstance gives the current instant; setTimeZone makes the day, month and year
     * fields be read in the forecast's zone, so both sides are compared as dates at that location.
     */
    private boolean isToday(Date dateToCheck, TimeZone timeZone) {
        Calendar today = Calendar.getInstance();
        today.setTimeZone(timeZone);

        Calendar calDateToCheck = Calendar.getInstance();
        calDateToCheck.setTime(dateToCheck);
        calDateToCheck.setTimeZone(timeZone);
        return (today.get(Calendar.DAY_OF_MONTH) == calDateToCheck.get(Calendar.DAY_OF_MONTH) &&
                today.get(Calendar.MONTH) == calDateToCheck.get(Calendar.MONTH) &&
                today.get(Calendar.YEAR) == calDateToCheck.get(Calendar.YEAR));
    }

    private boolean isTomorrow(Date dateToCheck, TimeZone timeZone) {
        Calendar tomorrow = Calendar.getInstance();
        // The day is added before the zone switch, and add carries into month and year, so 31
        // December plus one becomes 1 January of the next year.
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow.setTimeZone(timeZone);

        Calendar calDateToCheck = Calendar.getInstance();
        calDateToCheck.setTime(dateToCheck);
        calDateToCheck.setTimeZone(timeZone);
        return (tomorrow.get(Calendar.DAY_OF_MONTH) == calDateToCheck.get(Calendar.DAY_OF_MONTH) &&
                tomorrow.get(Calendar.MONTH) == calDateToCheck.get(Calendar.MONTH) &&
                tomorrow.get(Calendar.YEAR) == calDateToCheck.get(Calendar.YEAR));
    }

}
