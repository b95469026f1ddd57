/*
 * Renders the top current-conditions block: the temperature, a feels-like value, and the condition
 * text and icon from a Condition, plus a strip that summarises weather alerts. Every display
 * method posts its work to a Handler on the main looper. Callers on any thread can feed it, and
 * the views change only on the UI thread, in the order the tasks were posted. Units come from
 * BaronForecast when each task runs rather than being stored. The alert strip starts invisible,
 * displayAlertData shows it and diplayEmptyAlertData hides it.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.utils.ImageUtil;

import java.util.List;

final class CurrentBasicDataView extends BaseDataView {

    private ImageView conditionIcon;
    private TextView tempTextView, conditionTextView, feelsLikeTextView;

    private LinearLayout alertLayout;
    private TextView alertTitleTextView;

    public CurrentBasicDataView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflates with attachToRoot true, so v is this view and the lookups below search the
        // inflated children.
        View v = LayoutInflater.from(context).inflate(R.layout.view_currentbasicdata, this, true);

        conditionIcon = v.findViewById(R.id.iv_currentbasicIcon);
        tempTextView = v.findViewById(R.id.tv_currentbasicTemp);
        conditionTextView = v.findViewById(R.id.tv_currentbasicCondition);
        feelsLikeTextView = v.findViewById(R.id.tv_currentbasicFeelsLike);

        alertLayout = v.findViewById(R.id.ll_alertLayout);
        alertTitleTextView = v.findViewById(R.id.tv_alertName);

        // INVISIBLE rather than GONE keeps the strip's space in the layout, so showing alerts
        // later does not shift the rest of the block.
        alertLayout.setVisibility(View.INVISIBLE);
    }

    public void displayCurrentData(final Condition metar){
        // Checked on the caller's thread before posting, so a null is reported at the call site
        // instead of inside the posted task.
        Preconditions.checkNotNull(metar,"metar cannot be null");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read inside the task, so the temperature uses whatever units are set when the
                // task runs.
                Units toUnits = BaronForecast.getInstance().getTemperatureUnits();
                DataValue heatIndex = metar.heatIndex;
                DataValue windChill = metar.windChill;
                double temp = metar.temperature.getValue(toUnits,
                        toUnits);
                String metarTemp = Math.round(temp) + "\u00ba";
                tempTextView.setText(metarTemp);
                // The heat index is used only when it is above the temperature, otherwise the wind
                // chill only when it is below it, otherwise the rounded temperature. For example,
                // 90 with a heat index of 97 shows FEELS LIKE: 97º, and 40 with a wind chill of 40
                // falls through to FEELS LIKE: 40º.
                if(heatIndex != null && heatIndex.getValue(toUnits, toUnits) > temp){
                    feelsLikeTextView.setText("FEELS LIKE: " +
                            Math.round((heatIndex.getValue(toUnits, toUnits))) + "\u00ba"
                    );
                }else if(windChill != null && windChill.getValue(toUnits, toUnits) < temp){
                    feelsLikeTextView.setText("FEELS LIKE: " +
                            Math.round((windChill.getValue(toUnits, toUnits))) + "\u00ba"
                    );
                }else{
                    feelsLikeTextView.setText("FEELS LIKE: " +
                            Math.round(temp) + "\u00ba"
                    );
                }
                conditionTextView.setText(metar.weatherCodeText);
                conditionIcon.setImageResource(ImageUtil.getSybeMexIcon(metar.weatherCodeValue, false));

            }
        });
    }

    public void displayEmptyCurrentData(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only the two temperature fields are reset; the condition text and icon keep
                // whatever was last shown.
                tempTextView.setText("---");
                feelsLikeTextView.setText("FEELS LIKE: ---");
            }
        });
    }

    public void displayAlertData(final List<Alert> alerts){
        // Checked on the calling thread; CurrentDataView sends empty lists to diplayEmptyAlertData
        // instead.
        Preconditions.checkNotNullOrEmpty(alerts,"alerts cannot be empty");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                alertLayout.setVisibility(View.VISIBLE);
                // Shows the first alert's type and counts the rest: one alert gives just the type,
                // two add " and 1 other...", and five add " and 4 others...".
                if(!(alerts.size() == 0)){
                    Alert firstAlert = alerts.get(0);
                    if(alerts.size() == 1){
                        alertTitleTextView.setText(firstAlert.type);
                    }else if(alerts.size() == 2) {
                        alertTitleTextView.setText(firstAlert.type +  " and 1 other...");
                    }else{
                        alertTitleTextView.setText(firstAlert.type +  " and " + (alerts.size() - 1) + " others...");
                    }
                }
            }
        });
    }

    public void diplayEmptyAlertData() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                alertLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Runs immediately rather than being posted, so it must be called on the main thread.
     */
    public void setAlertClickListener(View.OnClickListener onclickListener){
        alertLayout.setOnClickListener(onclickListener);
    }

    public void setData(Condition condition, List<Alert> alerts){

    }

}
