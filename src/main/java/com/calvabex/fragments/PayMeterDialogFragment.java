/*
 * Counts one free view when the dialog is first created, then inflates paymeter_overlay and fills
 * up to five message views from the matching threshold entry of the paymeter config, falling back
 * to a built-in count sentence. The cancel and login buttons both close the dialog; loginClicked
 * decides whether onDismiss reports a plain dismissal to the listener.
 */
package com.calvabex.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;
import com.calvabex.model.PaymeterModel;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The paymeter dialog of the newer screens: tells how many free items of the month are read, with
 * the messages of the config's paymeter_config_android entry of the threshold this view reaches, and offers a
 * login. Showing it while free items remain counts one free view.
 */
public class PayMeterDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "PayMeterDialogFragment";

    public interface OnPaymeterDialogEventListener {
        void onLoginButtonClicked();
        void onPaymeterDismissed();
    }

    private OnPaymeterDialogEventListener eventListener;
    /**
     * Set in onClick before dismiss(), so onDismiss can tell a login close from any other close.
     */
    private boolean loginClicked;

    public PayMeterDialogFragment setEventListener(OnPaymeterDialogEventListener listener) {
        eventListener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // savedInstanceState is null only on first creation, so a recreated dialog, such as after
        // rotation, does not count the view twice.
        if (savedInstanceState == null && PaymeterModel.getInstance().canUseFreeContent()) {
            PaymeterModel.getInstance().incrementFreeContentUsedCount();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.paymeter_overlay, container, false);
        rootView.findViewById(R.id.cancel).setOnClickListener(this);
        rootView.findViewById(R.id.login).setOnClickListener(this);
        int used = UserPrefs.getFreeStoryViewedCount();
        int[] ids = {R.id.message, R.id.message1, R.id.message2, R.id.message3, R.id.message4};
        boolean shown = false;
        try {
            JSONArray entries = new JSONObject(AppConfig.getPaymeterConfig()).getJSONArray("paymeter_config");
            // The last entry is the default when no threshold reaches the used count. Example:
            // counts 3, 5 and 10 with 4 used picks the 5 entry; with 12 used none matches and the
            // 10 entry stays. An empty array throws here and leaves the layout as inflated.
            JSONObject entry = entries.getJSONObject(entries.length() - 1);
            for (int i = 0; i < entries.length(); i++) {
                if (entries.getJSONObject(i).optInt("count") >= used) {
                    entry = entries.getJSONObject(i);
                    break;
                }
            }
            // The last entry's count is the month's total in the fallback sentence.
            int total = entries.getJSONObject(entries.length() - 1).optInt("count");
            for (int i = 0; i < ids.length; i++) {
                // Keys run message, message1 to message4, lined up with the five ids; an empty or
                // absent key hides its view.
                String msg = entry.optString(i == 0 ? "message" : "message" + i);
                TextView tv = rootView.findViewById(ids[i]);
                tv.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
                tv.setText(msg);
                shown |= !TextUtils.isEmpty(msg);
            }
            // When the chosen entry has no message at all, the first view gets a generated
            // sentence instead.
            if (!shown) {
                TextView tv = rootView.findViewById(R.id.message);
                tv.setVisibility(View.VISIBLE);
                tv.setText("You have read " + used + " of " + total + " free items for this month. Please login to view complete story.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Any click other than login counts as cancel.
        loginClicked = v.getId() == R.id.login;
        if (loginClicked && eventListener != null) {
            eventListener.onLoginButtonClicked();
        }
        dismiss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // A login close was already reported through onLoginButtonClicked, so only other closes,
        // including cancel and back presses, report a dismissal.
        if (!loginClicked && eventListener != null) {
            eventListener.onPaymeterDismissed();
        }
    }
}
