/*
 * Shows the current date and a location's nickname and actual name in a header, with placeholders
 * when the model or either name is missing. The views are updated directly on the calling thread,
 * so callers must be on the main thread.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.models.BSLocationModel;

import java.text.SimpleDateFormat;
import java.util.Date;

final class CurrentLocationView extends LinearLayout {

    private TextView tv_date, tv_nickname, tv_actualname;

    public CurrentLocationView(Context context, AttributeSet attr) {
        super(context, attr);
        View v = LayoutInflater.from(context).inflate(R.layout.view_currentlocation, this, true);

        tv_date = v.findViewById(R.id.tv_locCurrentDate);
        tv_nickname = v.findViewById(R.id.tv_locNickName);
        tv_actualname = v.findViewById(R.id.tv_locActualName);
    }

    public void updateData(BSLocationModel item){
        // The date is taken at call time, not from the model, so it changes only when updateData
        // is called again.
        Date currentTime = new Date();
        // The pattern gives the full weekday name, a slash, the abbreviated month, a two-digit day
        // and a four-digit year, in the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE / MMM dd, yyyy");
        tv_date.setText(sdf.format(currentTime).toString());

        if (item != null){
            if(item.getNickName() != null)
                tv_nickname.setText(item.getNickName());
            else
                tv_nickname.setText("---");
            if(item.getActualName() != null)
                tv_actualname.setText(item.getActualName());
            else
                tv_actualname.setText(" ");

        }else{
            tv_nickname.setText("---");
            tv_actualname.setText(" ");
        }
    }

}
