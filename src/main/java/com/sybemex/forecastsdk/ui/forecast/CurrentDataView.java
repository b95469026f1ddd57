/*
 * Builds the current-conditions screen from three child views (basic data, advanced data and the
 * humidity/wind pie) and passes each update out to them. It picks the empty or filled display
 * depending on whether the input is null or empty. The last condition, sun events and time zone
 * are kept so updateMetrics can redraw them; alerts are not kept, and updateMetrics leaves them as
 * they are.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.bradanor.velocityweather.Core.Models.Astronomy.SunEvents;
import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Utilities.CollectionUtils;
import com.sybemex.forecastsdk.R;

import java.util.List;
import java.util.TimeZone;

final class CurrentDataView extends BaseDataView {
    private CurrentBasicDataView currentBasicDataView;
    private CurrentAdvDataView currentAdvDataView;
    private CurrentPieView currentPieView;

    /**
     * Cached inputs, replaced on every update call, including with null, and replayed by
     * updateMetrics.
     */
    private Condition mMetar;
    private SunEvents mSunEvents;
    private TimeZone mTimeZone;

    public CurrentDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View v = LayoutInflater.from(context).inflate(R.layout.view_current, this, true);
        currentBasicDataView = v.findViewById(R.id.view_currentbasicdata);
        currentAdvDataView = v.findViewById(R.id.view_currentadvdata);
        currentPieView = v.findViewById(R.id.view_currentpie);
    }

    public void updateCurrentData(Condition metar){
        mMetar = metar;
        // A null condition clears all three children rather than passing null to their display
        // methods, which reject it.
        if(metar == null){
            currentBasicDataView.displayEmptyCurrentData();
            currentAdvDataView.displayEmptyCurrentData();
            currentPieView.displayEmptyCurrentData();
        }else {
            currentBasicDataView.displayCurrentData(metar);
            currentAdvDataView.displayCurrentData(metar);
            currentPieView.displayCurrentData(metar);
        }
    }

    public void updateAlertsData(List<Alert> alerts){
        // Empty or missing alerts hide the strip, which keeps the non-empty requirement of
        // displayAlertData satisfied.
        if(CollectionUtils.isEmpty(alerts)) {
            currentBasicDataView.diplayEmptyAlertData();
        } else {
            currentBasicDataView.displayAlertData(alerts);
        }
    }

    public void updateSunEventsData(SunEvents sunEvents, TimeZone timeZone){
        mSunEvents = sunEvents;
        mTimeZone = timeZone;
        if(sunEvents == null) {
            currentAdvDataView.displayEmptySunData();
        } else {
            currentAdvDataView.displaySunData(sunEvents, timeZone);
        }
    }

    /**
     * Replays the cached data so the children re-read units from BaronForecast; before any update
     * the cached values are null, so the children show their empty states.
     */
    public void updateMetrics(){
        updateCurrentData(mMetar);
        updateSunEventsData(mSunEvents, mTimeZone);
    }

    public void setOnAlertClickListener(View.OnClickListener onclickListener){
        currentBasicDataView.setAlertClickListener(onclickListener);
    }
}
