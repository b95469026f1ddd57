/*
 * Asks the user to rate the app in the store. Rate opens a market URI for this package when an
 * activity can handle it, and shows a toast otherwise. Remind me later and No thanks only dismiss;
 * nothing is recorded here.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;

import java.util.List;

public class RateStoreDialogFragment extends MFDialogFragment {
    public RateStoreDialogFragment() {
        // Empty constructor is required for DialogFragment Subclasses
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.rate_store, container);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView introText = view.findViewById(R.id.ratingRequest);
        Context mfApp = MFApp.getContext();
        String appName = mfApp.getResources().getString(R.string.appName);
        introText.setText("We're so happy you love " + appName + " it'd be really helpful if you rate us. Thanks so much for spending some time with us.");

        Button btn = (Button)view.findViewById(R.id.rateButton);
        btn.setOnClickListener(v -> {
            // Built from the running package name, so the same code points to whichever app uses
            // the library.
            Uri uri = Uri.parse("market://details?id=" + MFApp.getContext().getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            PackageManager pm = MFApp.getContext().getPackageManager();
            // A handler is looked up first, so startActivity does not throw
            // ActivityNotFoundException on a device without a store app.
            List<ResolveInfo> resultsList = pm.queryIntentActivities(goToMarket, 0);
            if (resultsList.size() > 0) {
                startActivity(goToMarket);
            } else {
                Toast.makeText(MFApp.getContext(), "Can't open PlayStore", Toast.LENGTH_LONG).show();
            }
            // The dialog closes in both cases, whether or not the store opened.
            dismiss();
        });

        Button btn2 = (Button)view.findViewById(R.id.remindMeLaterButton);
        // Remind me later and No thanks behave the same here.
        btn2.setOnClickListener(v -> {
            dismiss();
        });

        Button btn3 = (Button)view.findViewById(R.id.noThanksButton);
        btn3.setOnClickListener(v -> {
            dismiss();
        });

        return view;
    }
}
