/*
 * Meters free story views per calendar month and shows a full-screen dialog once the stored view
 * count reaches a configured threshold. The static showOverlayIfRequired reads the JSON config
 * from AppConfig and resets the counter in UserPrefs when the month changes. It then picks the
 * matching config entry, builds a five-slot message list, shows the dialog under TAG and
 * increments the stored count. The dialog reads its totals and messages from its argument bundle
 * and fills up to five message views. It reports login taps and the final free view to the host
 * activity, which must implement OnPaymeterDialogClosedListener. isPayMeterEnabled runs the same
 * month reset and limit check without showing anything.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayMeterFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Used as the fragment tag, so showOverlayIfRequired can find a dialog that is already
     * showing.
     */
    public static final String TAG = PayMeterFragment.class.getName();
    /**
     * The count of the last config entry, used as the monthly limit; onDestroy compares it with
     * the stored view count.
     */
    private int mTotalFreeCount;
    /**
     * Five slots in the order of the config keys message and message1 to message4, with an empty
     * string for each missing key.
     */
    private ArrayList<String> messageList;
    /**
     * The stored count at the moment the dialog was requested, before showOverlayIfRequired adds
     * this view.
     */
    private int mFreeUsedCount;
    private View rootView;
    private OnPaymeterDialogClosedListener dialogClosedListener;

    /**
     * Values go into the argument bundle so they survive the fragment being recreated; onCreate
     * reads them back under the same keys.
     */
    public static PayMeterFragment newInstance(int totalFreeCount, int freeCountUsed, ArrayList<String> messageList) {
        Bundle args = new Bundle();
        args.putInt("TOTAL_FREE", totalFreeCount);
        args.putInt("FREE_USED", freeCountUsed);
        args.putStringArrayList("MESSAGE", messageList);
        PayMeterFragment fragment = new PayMeterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public PayMeterFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys here must match the ones written in newInstance.
        if (getArguments() != null) {
            mTotalFreeCount = getArguments().getInt("TOTAL_FREE");
            mFreeUsedCount = getArguments().getInt("FREE_USED");
            messageList = getArguments().getStringArrayList("MESSAGE");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title feature has to be requested on the window before content is set, so it is done
        // here rather than in onCreateView.
        Dialog d = super.onCreateDialog(savedInstanceState);
        Window window = d.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawableResource(R.drawable.bg_white_rounded_corners_with_inset);
        return d;
    }

    @Override
    public void onResume() {
        // Applied on every resume, once the dialog window exists, so the dialog fills the screen.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Background and size are applied again after a rotation or other configuration change, so
        // the window keeps its rounded background and full size.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(R.drawable.bg_white_rounded_corners_with_inset);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity is the listener; attaching to any other context throws, so the dialog
        // can only be shown from an activity that implements the interface.
        if (context instanceof OnPaymeterDialogClosedListener) {
            dialogClosedListener = (OnPaymeterDialogClosedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnPaymeterDialogClosedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to an activity it has left.
        dialogClosedListener = null;
    }

    /**
     * Checks only slots 1 onward; slot 0 alone does not count. Example: ["Hi","","More","",""]
     * gives true, while ["Hi","","","",""] gives false and the default path shows "Hi".
     */
    private boolean shallUseCustomPaymeter() {
        for (int i = 1; i < messageList.size(); i++) {
            String msg = messageList.get(i);
            if (msg != null && msg.length() > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In custom mode each of the five views gets its own slot and empty slots are hidden;
        // otherwise only one text is shown, either slot 0 or the generated sentence.
        boolean useCustoMessage = shallUseCustomPaymeter();
        rootView = inflater.inflate(R.layout.paymeter_overlay, container, false);
        View view = rootView.findViewById(R.id.cancel);
        view.setOnClickListener(this);
        // The click listener is set in every case, but the app color is applied only when the
        // cancel view is a Button.
        if (view instanceof Button) {
            UIUtils.setAppColor(view);
        }
        Button loginButton = (Button) rootView.findViewById(R.id.login);
        loginButton.setOnClickListener(this);
        UIUtils.setAppColor(loginButton);


        if (useCustoMessage == true) {
            setMessageTextView(R.id.message, 0);
            setMessageTextView(R.id.message1, 1);
            setMessageTextView(R.id.message2, 2);
            setMessageTextView(R.id.message3, 3);
            setMessageTextView(R.id.message4, 4);
        } else {
            final String paymeterMsg = messageList.get(0);
            String msg;
            if (TextUtils.isEmpty(paymeterMsg) == false) {
                msg = paymeterMsg;
            } else {
                // Example: a stored count of 7 and a limit of 15 give "You have read 7 of 15 free
                // items for this month...".
                msg = "You have read " + mFreeUsedCount + " of " + mTotalFreeCount + " free items for this month. Please login to view complete story.";
            }
            setMessageTextView(R.id.message, 0);
            TextView tv = rootView.findViewById(R.id.message);
            // Falls back to message1 when the layout has no message view.
            if (tv == null) {
                tv = rootView.findViewById(R.id.message1);
            }
            tv.setText(msg);
        }
        return rootView;
    }

    /**
     * Returns true only when the view exists and its slot is non-empty. An index past the end of
     * the list counts as empty, and an empty slot sets the view to GONE.
     */
    private boolean setMessageTextView(int id, int idxInMessageList) {
        TextView tv = rootView.findViewById(id);
        if (tv == null) {
            return false;
        }
        String msg = null;
        if (messageList.size() > idxInMessageList) {
            msg = messageList.get(idxInMessageList);
        }
        if (TextUtils.isEmpty(msg)) {
            tv.setVisibility(View.GONE);
            return false;
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(msg);
            return true;
        }
    }

    /**
     * Returns true when the monthly limit is reached or when no config is set. It returns false
     * while free views remain or when the JSON cannot be read. Example: if the last entry's count
     * is 15, a stored 14 gives false and 15 gives true. It can also write the month reset to
     * UserPrefs.
     */
    public static boolean isPayMeterEnabled(Context context) {
        try {
            // grab the config argument
            String paymeterConfig = AppConfig.getPaymeterConfig();
            if ((paymeterConfig == null) || (paymeterConfig.length() == 0)) {
                // defaulting to allow the stories to load rather than
                // blocking it
                return true;
            }

            UserPrefs prefs = new UserPrefs(context);
            int freeStoryViewCount = prefs.getFreeStoryViewedCount();
            // Only the month number is compared, from 0 to 11.
            int curMonth = Calendar.getInstance().get(Calendar.MONTH);
            int lastMonth = prefs.getLastFreeStoryViewedInMonth();

            // reset the status in new Month
            if (lastMonth != curMonth) {
                freeStoryViewCount = 0;
                prefs.setFreeStoryViewedCount(0);
                prefs.setLastFreeStoryViewedInMonth(curMonth);
            }

            // json has it this format
            // {"paymeter_config":[
            //   {"count":8, "message":""},
            //   {"count":12, "message1":"Something Here", "message2":"More Text"},
            //   {"count":15, "message1":"This is Last Message"}
            //]}
            JSONObject payMeterJson = new JSONObject(paymeterConfig);
            // A missing key or an empty array makes a JSON call throw JSONException, and the catch
            // below turns that into false.
            JSONArray payMeterArray = payMeterJson.getJSONArray("paymeter_config");

            final int size = payMeterArray.length();
            // the last item holds the total free count
            final int lastIndex = size - 1;
            int totalFreeCount = payMeterArray.getJSONObject(lastIndex).getInt("count");

            if (freeStoryViewCount < totalFreeCount) {
                return false;
            }

            return true;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns whether the dialog is shown or already showing. Each call that gets past the early
     * returns counts one view, so call it exactly once per story view.
     */
    public static boolean showOverlayIfRequired(MFFragmentActivity activity, ContentTable.ContentItem item) {
        try {
            // get the subscription status
            int status = Subscription.getStatus(activity, item);

            // no overlay for this status
            if (status == 2) {
                return false;
            }

            // grab the config argument
            String paymeterConfig = AppConfig.getPaymeterConfig();
            if (paymeterConfig == null || paymeterConfig.length() == 0) {
                return false;
            }

            FragmentManager fm = activity.getSupportFragmentManager();

            // Returns true without counting the view, so repeated calls cannot stack dialogs.
            if (fm.findFragmentByTag(PayMeterFragment.TAG) != null) {
                // do nothing as fragment is already active
                Utils.log("showOverlayIfRequired() already showing");
                return true;
            }

            UserPrefs prefs = new UserPrefs(activity);
            int freeStoryViewCount = prefs.getFreeStoryViewedCount();
            int curMonth = Calendar.getInstance().get(Calendar.MONTH);
            int lastMonth = prefs.getLastFreeStoryViewedInMonth();

            // reset the status in new Month
            if (lastMonth != curMonth) {
                freeStoryViewCount = 0;
                prefs.setFreeStoryViewedCount(0);
                prefs.setLastFreeStoryViewedInMonth(curMonth);
            }

            // json has it this format
            // {"paymeter_config":[
            //   {"count":8, "message":""},
            //   {"count":12, "message1":"Something Here", "message2":"More Text"},
            //   {"count":15, "message1":"This is Last Message"}
            //]}
            JSONObject payMeterJson = new JSONObject(paymeterConfig);
            JSONArray payMeterArray = payMeterJson.getJSONArray("paymeter_config");

            final int size = payMeterArray.length();
            // the last item holds the total free count
            final int lastIndex = size - 1;
            int totalFreeCount = payMeterArray.getJSONObject(lastIndex).getInt("count");
            boolean shown = false;

            ArrayList<String> messageList = new ArrayList<>();
            // Entries are checked in order, and the first match shows the dialog and ends the
            // loop. An entry matches when the stored count is one less than its count; the last
            // entry also matches at or past its count. Example with counts 8, 12 and 15: a stored
            // 7 picks entry 0, 11 picks entry 1, 14 or 20 picks entry 2, and 9 shows nothing.
            for (int i = 0; i < size; i++) {
                if (payMeterArray.isNull(i) == true) {
                    continue;
                }
                JSONObject payMeterConfig = payMeterArray.getJSONObject(i);
                int configCount = payMeterConfig.getInt("count");

                boolean handleThis = false;

                if (freeStoryViewCount == (configCount - 1)) {
                    handleThis = true;
                } else if (i == (size - 1)) {
                    if (freeStoryViewCount >= configCount) {
                        handleThis = true;
                    }
                }

                // this is not for us
                if (handleThis == false) {
                    continue;
                }


                // show that dialog
                Resources resources = activity.getResources();
                // When this resource flag is false, no dialog is shown, but the view is still
                // counted below.
                boolean isEnabled = resources.getBoolean(R.bool.showPaymeterPopup);
                if (isEnabled == false) {
                    break;
                }
                String overlayUrl = payMeterConfig.optString("overlay_url");

                Intent intent = new Intent(activity, PayMeterFragment.class);
                intent.putExtra("FreeViewedCount", configCount);
                intent.putExtra("TotalFreeCount", totalFreeCount);
                intent.putExtra("OverlayUrl", overlayUrl);
                // optString returns "" for a missing key. So the list gets exactly five slots,
                // from the one matching entry only.
                String msg = payMeterConfig.optString("message");
                if (TextUtils.isEmpty(msg) == false) {
                    messageList.add(msg);
                } else {
                    messageList.add("");
                }
                msg = payMeterConfig.optString("message1");
                if (TextUtils.isEmpty(msg) == false) {
                    messageList.add(msg);
                } else {
                    messageList.add("");
                }
                msg = payMeterConfig.optString("message2");
                if (TextUtils.isEmpty(msg) == false) {
                    messageList.add(msg);
                } else {
                    messageList.add("");
                }
                msg = payMeterConfig.optString("message3");
                if (TextUtils.isEmpty(msg) == false) {
                    messageList.add(msg);
                } else {
                    messageList.add("");
                }
                msg = payMeterConfig.optString("message4");
                if (TextUtils.isEmpty(msg) == false) {
                    messageList.add(msg);
                } else {
                    messageList.add("");
                }


                // Example: with counts 8, 12 and 15 and a stored count of 7, the dialog gets 15 as
                // the total and 7 as the used count.
                PayMeterFragment fragment = PayMeterFragment.newInstance(totalFreeCount, freeStoryViewCount, messageList);
                fragment.show(fm, PayMeterFragment.TAG);
                shown = true;
                break;
            }

            // This runs whether or not a dialog was shown. A JSONException thrown earlier leaves
            // the count unchanged.
            prefs.setFreeStoryViewedCount(freeStoryViewCount + 1);
            prefs.setLastFreeStoryViewedInMonth(curMonth);
            return shown;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // Cancel only dismisses. Login first tells the listener with true; an exception from the
        // listener, including a null one, is printed so the dialog still closes.
        final int id = view.getId();
        if (id == R.id.cancel) {
            dismiss();
            return;
        }
        if (id == R.id.login) {
            try {
                dialogClosedListener.OnPaymeterDialogClosed(true);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Example: with a limit of 15 and the dialog shown at a stored 14, showOverlayIfRequired
        // has raised the count to 15, so OnAllFreeUsed fires. A dialog shown at 20 leaves 21, and
        // it does not fire.
        UserPrefs prefs = new UserPrefs(getContext());
        int freeStoryViewCount = prefs.getFreeStoryViewedCount();
        if (mTotalFreeCount == freeStoryViewCount) {
            // notify the listener that all free items are used
            try {
                dialogClosedListener.OnAllFreeUsed();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Implemented by the host activity, which onAttach enforces.
     */
    public interface OnPaymeterDialogClosedListener {
        void OnPaymeterDialogClosed(boolean isDialogDismissed);
        void OnAllFreeUsed();
    }
}
