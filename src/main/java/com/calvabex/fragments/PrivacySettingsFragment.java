/*
 * Privacy settings screen with a back arrow, a switch bound to the CCPA opt-out value, and buttons
 * that send a data-copy or data-delete request email. It also has a privacy policy link. The view
 * is inflated once and kept in rootView, so listeners are wired only on the first call to
 * onCreateView. An optional listener set through setDnsClosedListener is told when the fragment
 * detaches and is then dropped.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.CCPAHelper;
import com.calvabex.utils.Utils;

public class PrivacySettingsFragment extends Fragment {

    public final static String TAG = "PRIVACY_SETTINGS_FRAGMENT";

    /**
     * The same view is returned when the fragment's view is requested again, so the switch keeps
     * its state and listeners are not added twice.
     */
    private View rootView = null;
    /**
     * Kept only in this field, not in arguments or saved state.
     */
    private OnDNSClosedListener dnsClosedListener;

    public void setDnsClosedListener(OnDNSClosedListener dnsClosedListener) {
        this.dnsClosedListener = dnsClosedListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public interface OnDNSClosedListener {
        void onDNSScreenClosed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Inflate the layout for this fragment
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.privacy_settings_fragment, container, false);


            // Setup Back Arrow
            View tv = rootView.findViewById(R.id.back);
            UIUtils.setAppColorStateList(tv);
            tv.setOnClickListener((View view) -> getActivity().onBackPressed());

            // Setup Don't Sell My Info Switch
            SwitchCompat dontSellInfoSwitch = rootView.findViewById(R.id.dontSellMyInfoSwitch);
            UIUtils.setAppColor(dontSellInfoSwitch);
            Log.d("Privacy Settings", "Don't Sell My Info (default): " + CCPAHelper.getSettings().rdpValue);

            // Checked only when rdpValue is exactly 1. The state is set before the listener is
            // attached, so setting it does not write the preference.
            dontSellInfoSwitch.setChecked(CCPAHelper.getSettings().rdpValue == 1);

            dontSellInfoSwitch.setOnCheckedChangeListener((((compoundButton, checked) -> {
                // Each toggle writes the opt-in preference right away; there is no separate save
                // step.
                CCPAHelper.setOptInPrefs(checked);
                Log.d("Privacy Settings", "Don't Sell My Info: " + checked);
            })));

            // Request Copy Button
            View requestMyDataButton = rootView.findViewById(R.id.requestData);
            // The second argument chooses the request kind: false asks for a copy of the data, and
            // the delete button below passes true.
            requestMyDataButton.setOnClickListener((View v) -> CCPAHelper.sendDataRequestEmail(getActivity(), false));
            UIUtils.setAppColorStateList(requestMyDataButton);

            // Delete Copy Button
            View deleteButton = rootView.findViewById(R.id.deleteData);
            deleteButton.setOnClickListener((View v) -> CCPAHelper.sendDataRequestEmail(getActivity(), true));
            UIUtils.setAppColorStateList(deleteButton);

            // CCPA Privacy Policy
            View privacyPolicy = rootView.findViewById(R.id.ccpaPrivacyPolicy);
            privacyPolicy.setOnClickListener((View v) ->  Utils.launchUrl(getActivity(), AppConfig.getPrivacyPolicyUrl(), "Privacy Policy"));
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is optional, so it is checked for null; clearing it means it fires at most
        // once per setting.
        if (dnsClosedListener != null) {
            dnsClosedListener.onDNSScreenClosed();
            dnsClosedListener = null;
        }
    }

}
