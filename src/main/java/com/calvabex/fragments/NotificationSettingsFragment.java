/*
 * Lets the user switch push notifications on or off, set sound and vibration below Android O, and
 * choose push topics. Topics are held twice: tagLists is edited by the checkboxes in TopicAdapter,
 * and lastSavedTagLists is the baseline that isTopicSelectionChanged compares it with, so the user
 * cannot leave with unsaved topic choices. The back control saves tagLists through FCMTopicManager
 * when online and then copies it into the baseline. A ViewSwitcher shows the main settings first
 * and a second page opened from topicSettings, and onBackPressed steps between them. The host must
 * be a SectionFrontActivity, which holds this fragment as its back-press listener while attached.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettingsFragment extends Fragment implements SectionFrontActivity.OnBackPressedListener {

    public final static String TAG = "NOTIFICATION_SETTINGS_FRAGMENT";

    /**
     * Working copy the checkboxes write into; it may be null, as onCreateView checks.
     */
    private List<FCMTopicManager.Topic> tagLists = null;
    /**
     * Baseline of the last saved selection; markTopicsSaved replaces it with new copies.
     */
    private List<FCMTopicManager.Topic> lastSavedTagLists = null;
    private View rootView = null;
    private ViewSwitcher viewSwitcher = null;

    /**
     * Compares only userSelected, position by position, so both lists must hold the same topics in
     * the same order, and tagLists must not be null. Example: if topic 1 was saved as off and its
     * box is now on, the loop returns true at i = 1.
     */
    private boolean isTopicSelectionChanged() {
        for (int i = 0, len = tagLists.size(); i < len; i++) {
            if (tagLists.get(i).userSelected != lastSavedTagLists.get(i).userSelected) {
                return true;
            }
        }
        return false;
    }

    private void enablePushSettingsUI(boolean enable) {
        // Below Android O, the in-app sound, vibration and topic controls are greyed out (LTGRAY
        // labels) or re-enabled (BLACK). From O, those rows are hidden in onCreateView, so only
        // the topic section is shown or hidden, and only when topics exist.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            rootView.findViewById(R.id.chkNotificationSound).setEnabled(enable);
            rootView.findViewById(R.id.chkNotificationVibration).setEnabled(enable);

            int color = enable? Color.BLACK : Color.LTGRAY;
            TextView txtNotificationSound = rootView.findViewById(R.id.txtNotificationSound);
            TextView txtNotificationVibration = rootView.findViewById(R.id.txtNotificationVibration);
            txtNotificationSound.setTextColor(color);
            txtNotificationVibration.setTextColor(color);

            rootView.findViewById(R.id.topicSettings).setEnabled(enable);

        } else if(tagLists!=null && tagLists.size()>0){
            rootView.findViewById(R.id.topicSettingsLayout).setVisibility(enable? View.VISIBLE: View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((SectionFrontActivity) getActivity()).addOnBackPressedListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((SectionFrontActivity) getActivity()).removeOnBackPressedListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and kept in rootView, so later calls return the same view and
        // skip this setup.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.notification_settings, container, false);
            viewSwitcher = rootView.findViewById(R.id.viewSwitcher);
            final int appColor = AppConfig.getAppColorScheme();

            // From Android O the system settings screen takes over sound and vibration, so a
            // button opens it and the in-app rows are hidden.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                View v = rootView.findViewById(R.id.openSystemSettings);
                v.setVisibility(View.VISIBLE);
                UIUtils.setAppColorStateList(v);
                v.setOnClickListener(v1 -> Utils.openSystemNotificationSettings(getActivity()));
                rootView.findViewById(R.id.notificationSoundLayout).setVisibility(View.GONE);
                rootView.findViewById(R.id.notificationVibrationLayout).setVisibility(View.GONE);
            }
            else {
                viewSwitcher.findViewById(R.id.openSystemSettingsLayout).setVisibility(View.GONE);
            }

            rootView.findViewById(R.id.back).setOnClickListener(view -> {

                // Saving needs a connection: offline, the user gets a toast and stays on the page
                // with the changes unsaved. After saving, markTopicsSaved resets the baseline, so
                // on O and later the activity's onBackPressed reaches this fragment's
                // onBackPressed, which finds no unsaved change and does not block.
                if(NetworkHelper.isNetworkConnected(getActivity(), false)) {
                    FCMTopicManager.saveUserPushTopicPrefs(tagLists);
                    //Mark topics saved
                    markTopicsSaved();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        getActivity().onBackPressed();
                    } else
                        viewSwitcher.showPrevious();
                }
                else {
                    ((MFFragmentActivity)getActivity()).showToast("You seem to be offline. Please connect to internet to save your topic preferences!");
                }
            });

            boolean isPushEnabled = WhizFCMInterface.isPushEnabled(getContext());
            boolean isSoundEnabled = WhizFCMInterface.isSoundEnabled(getContext());
            boolean isVibrationEnabled = WhizFCMInterface.isVibrationEnabled(getContext());

            // Two separate calls: tagLists is the list that gets edited, and lastSavedTagLists is
            // the baseline.
            tagLists = FCMTopicManager.getPushTopicList();
            lastSavedTagLists = FCMTopicManager.getPushTopicList();

            // The topic entry is wired only when WhizFCM is in use and topics exist. Otherwise the
            // whole topic section is hidden when there is no switcher, or just its button when
            // there is one.
            if (Utils.shallUseWhizFCM(MFApp.getContext()) && tagLists != null && tagLists.size() != 0) {
                if (viewSwitcher != null && Utils.shallUseWhizFCM(getContext())) {
                    View v = rootView.findViewById(R.id.topicSettings);
                    UIUtils.setAppColorStateList(v);
                    v.setOnClickListener(view -> viewSwitcher.showNext());
                }
            } else {
                if (viewSwitcher == null) {
                    rootView.findViewById(R.id.topicSettingsLayout).setVisibility(View.GONE);
                }
                else {
                    rootView.findViewById(R.id.topicSettings).setVisibility(View.GONE);
                }
            }

            CheckBox chk = rootView.findViewById(R.id.chkReceiveNotifications);
            chk.setButtonTintList(ColorStateList.valueOf(appColor));
            // The box is set before its listener is attached, so loading the stored value neither
            // calls enablePush nor writes the preference back.
            chk.setChecked(isPushEnabled);
            enablePushSettingsUI(isPushEnabled);

            // Each toggle updates FCMTopicManager, the stored preference and the enabled state of
            // the other controls.
            chk.setOnCheckedChangeListener((compoundButton, b) -> {
               FCMTopicManager.enablePush(b);
               WhizFCMInterface.setPushEnabled(getContext(), b);
               enablePushSettingsUI(b);
            });

            // Sound and vibration boxes are used only below O; each writes its preference as soon
            // as it changes.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                chk = rootView.findViewById(R.id.chkNotificationSound);
                chk.setButtonTintList(ColorStateList.valueOf(appColor));
                chk.setChecked(isSoundEnabled);
                chk.setOnCheckedChangeListener((compoundButton, b) -> WhizFCMInterface.setSoundEnabled(getContext(), b));

                chk = rootView.findViewById(R.id.chkNotificationVibration);
                chk.setButtonTintList(ColorStateList.valueOf(appColor));
                chk.setChecked(isVibrationEnabled);
                chk.setOnCheckedChangeListener((compoundButton, b) -> WhizFCMInterface.setVibrationEnabled(getContext(), b));
            }

            ListView menuListView = rootView.findViewById(R.id.notificationMenu);
            menuListView.setAdapter(new TopicAdapter());
            // Row clicks are ignored; selections change through each row's checkbox.
            menuListView.setOnItemClickListener((adapterView, view, i, l) -> {
            });

        }

        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true when it consumed the back press. Without a switcher, unsaved topic changes
        // block leaving. On the second page it always consumes the press: it warns about unsaved
        // changes, or else returns to the first page. On the first page the activity handles back
        // as usual.
        if(viewSwitcher == null) {
            if (isTopicSelectionChanged()) {
                ((MFFragmentActivity) getActivity()).showToast("Please save your topic preferences!");
                return true;
            }
            return false;
        }
        else
        if(viewSwitcher.getDisplayedChild() == 1) {

            if (isTopicSelectionChanged()) {
                ((MFFragmentActivity) getActivity()).showToast("Please save your topic preferences!");
            }
            else
                viewSwitcher.showPrevious();

            return true;
        }
        else
            return false;
    }

    private void markTopicsSaved() {
        // Builds a new Topic from each entry, so later checkbox edits in tagLists do not reach the
        // baseline objects.
        lastSavedTagLists = new ArrayList<>();
        for(FCMTopicManager.Topic topic : tagLists) {
            lastSavedTagLists.add(new FCMTopicManager.Topic(topic));
        }

    }

    private class TopicAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

        int appColor = AppConfig.getAppColorScheme();

        @Override
        public int getCount() {
            return tagLists == null ? 0 : tagLists.size();
        }

        @Override
        public Object getItem(int i) {
            return tagLists.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Row views are recycled: the holder and checkbox listener are set up once per new
            // view, and each bind only refreshes the text, tag and checked state.
            ViewHolder holder = null;
            if (view != null) {
                holder = (ViewHolder) view.getTag();
            }

            if (view == null) {
                view = View.inflate(getActivity(), R.layout.notification_settings_tag, null);
                holder = new ViewHolder();
                view.setTag(holder);
                holder.txtTagName = view.findViewById(R.id.notificationMenuItemCheckText);
                holder.chkSelected = view.findViewById(R.id.notificationMenuItemCheck);
                holder.chkSelected.setOnCheckedChangeListener(this);
                holder.chkSelected.setButtonTintList(ColorStateList.valueOf(appColor));
            }

            FCMTopicManager.Topic tag = tagLists.get(i);
            holder.txtTagName.setText(tag.displayName);
            // The position tag must be set before setChecked. On a recycled row, setChecked can
            // fire onCheckedChanged, and with the tag already updated it writes topic i's own
            // value back to topic i rather than to the row's previous topic.
            holder.chkSelected.setTag(i);
            holder.chkSelected.setChecked(tag.userSelected);

            return view;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            int topicPosition = -1;

            // -1 means the box carries no position tag, and the change is then ignored.
            if (compoundButton != null && compoundButton.getTag() != null) {
                topicPosition = (int) compoundButton.getTag();
            }

            if (topicPosition != -1) {
                FCMTopicManager.Topic tag = tagLists.get(topicPosition);
                tag.userSelected = b;
                Utils.log(tag.displayName + ": " + b);
            }
        }

        class ViewHolder {
            TextView txtTagName;
            CheckBox chkSelected;
        }
    }
}
