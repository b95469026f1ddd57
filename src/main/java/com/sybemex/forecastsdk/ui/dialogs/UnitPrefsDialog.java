/*
 * Shows a single-choice dialog for picking metric or standard forecast units. The preselected row
 * comes from the shared forecast controller's current units, and a pick is written straight back
 * to that controller before the dialog closes.
 */
package com.sybemex.forecastsdk.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;

public class UnitPrefsDialog extends DialogFragment{

    private BaronForecast.BSForecastUnits units = BaronForecast.BSForecastUnits.Standard;

    protected SharedPreferences sharedPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPrefs = getActivity().getSharedPreferences("UnitsPrefDialog", Context.MODE_PRIVATE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        int selectedItem;

        builder.setTitle("Select Units");


        // Row 0 of the unit options array is treated as metric and row 1 as standard, and the
        // click handler below uses the same index mapping, so both places depend on that array
        // order.
        if (getUseMetric()) {
            selectedItem = 0;
        }
        else {
            selectedItem = 1;
        }

        builder.setSingleChoiceItems(R.array.unitOptions, selectedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if ((item == 0)) {
                    BaronForecast.getInstance().setForecastUnits(BaronForecast.BSForecastUnits.Metric);
                }
                else {
                    BaronForecast.getInstance().setForecastUnits(BaronForecast.BSForecastUnits.Standard);
                }

                // Choosing a row closes the dialog at once, since no confirm button is added.
                UnitPrefsDialog.this.getDialog().dismiss();
            }
        });

        Dialog dialog = builder.create();
        // A touch outside cancels the dialog without calling the click listener, so the units stay
        // as they were.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public boolean getUseMetric()
    {
        // Any units value other than Metric counts as not metric and so preselects row 1.
        return (BaronForecast.getInstance().getUnits() == BaronForecast.BSForecastUnits.Metric);
    }
}
