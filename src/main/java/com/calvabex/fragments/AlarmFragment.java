/*
 * Lets the user create, edit or delete one alarm by choosing a time, repeat days, a label and a
 * snooze option, then schedules exact AlarmManager broadcasts to AlarmReceiver. onCreateView binds
 * the views and fills them with defaults. It then restores the saved alarm from UserPrefs when the
 * stored alarm-set flag is 0. Pressing Set goes through these steps: check that notifications are
 * enabled, store the label and snooze settings, parse the displayed time back into hour and
 * minute, cancel every earlier request code, schedule one of three alarm modes, and persist the
 * days and time. The texts shown in tvAlarmTime and tvRepeatDay are what gets saved, so they act
 * as the shared state between the UI and scheduling. Delete cancels every request code, resets the
 * views and clears the stored preferences.
 */
package com.calvabex.fragments;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.adapter.CustomSpinnerAdapter;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AlarmReceiver;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Handles clicks for the time text, the Set, Delete and Cancel buttons, and the day chips. Between
 * onAttach and onDetach it is registered with the host activity as its back-press listener, so
 * Back only pops this fragment.
 */
public class AlarmFragment extends Fragment implements View.OnClickListener, SectionFrontActivity.OnBackPressedListener {

    public static final String TAG = "ALARM_SETTINGS_FRAGMENT";
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 1;

    /**
     * Fetched in onCreateView, and fetched again by each scheduling method before use.
     */
    AlarmManager alarmManager;

    private View mParentView = null;

    private AppCompatTextView tvAlarmTime;

    private AppCompatEditText edtAlarmLabel;

    private View alarmRepeatSettingsLayout;

    private SwitchCompat snoozeOnOffSwitch;

    private AppCompatButton btnSetAlarm, btnDeleteAlarm;
    private AppCompatTextView tvSetAlarmLabel,tvRepeatDay, tvActiveAlarmText;
    private AppCompatImageView ivSnoozeOptionsDropDownHandle;
    private AppCompatImageView imgExpandDaysList;
    private Spinner spSnoozeTime;

    private CustomSpinnerAdapter snoozeOptionsAdapter;
    /**
     * Day names as shown on the chips ("Sun" to "Sat"). handleCheckboxClick keeps them in week
     * order, and seven entries make the repeat label read "Everyday".
     */
    private final List<String> selectedDayString = new ArrayList<>();

    /**
     * Day numbers 1 to 7, Sunday first, parsed from the saved day string and used to pick which
     * chips to tick on restore.
     */
    private final List<Integer> selectedDayList = new ArrayList<>();

    /*Checked Text View*/
    private CheckedTextView tvSun, tvMon, tvTue, tvWed, tvThur, tvFri, tvSat;
    private int alarmHours = 0;
    private int alarmMinutes = 0;

    /**
     * Codes 1 to 7 follow Calendar.SUNDAY through Calendar.SATURDAY, 8 is the every-day alarm and
     * 9 the one-shot alarm. Each code is both the PendingIntent request code and the "alarmId"
     * extra, so deleteAndCancelAlarm's loop over 1 to 9 covers every one of them.
     */
    private final int REQUEST_CODE_REPEAT_EVERYDAY = 8,
            REQUEST_CODE_REPEAT_NONE = 9,
            REQUEST_CODE_REPEAT_SUNDAY = 1,
            REQUEST_CODE_REPEAT_MONDAY = 2,
            REQUEST_CODE_REPEAT_TUESDAY = 3,
            REQUEST_CODE_REPEAT_WEDNESDAY = 4,
            REQUEST_CODE_REPEAT_THURSDAY = 5,
            REQUEST_CODE_REPEAT_FRIDAY = 6,
            REQUEST_CODE_REPEAT_SATURDAY = 7;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        mParentView = inflater.inflate(R.layout.fragment_alarm, container, false);

        alarmManager = (AlarmManager) requireContext().getSystemService(Context.ALARM_SERVICE);

        // initView must run before the restore step: restoring needs the bound views and the
        // snooze adapter that initView creates last. Without it, snoozeOptionsAdapter would still
        // be null at getPosition.
        initView();
        retrieveAndUpdateSharedPreferences();
        printAlarmInfoDebug();

        return mParentView;
    }

    /**
     * Finds and tints the views, wires the listeners, shows the current time as the default alarm
     * time and builds the snooze spinner.
     */
    private void initView() {
        btnSetAlarm = mParentView.findViewById(R.id.btnSetAlarm);
        UIUtils.setAppColor(btnSetAlarm);

        btnDeleteAlarm = mParentView.findViewById(R.id.btnDeleteAlarm);
        UIUtils.setAppColor(btnDeleteAlarm);

        AppCompatButton tvCancel = mParentView.findViewById(R.id.tvCancel);
        tvCancel.setTextColor(AppConfig.getAppColorScheme());

        ivSnoozeOptionsDropDownHandle = mParentView.findViewById(R.id.ivSnoozeOptionsDropDownHandle);
        UIUtils.setAppColor(ivSnoozeOptionsDropDownHandle);

        tvAlarmTime = mParentView.findViewById(R.id.tvAlarmTime);
        tvSetAlarmLabel = mParentView.findViewById(R.id.tvSetAlarm);
        tvRepeatDay = mParentView.findViewById(R.id.tvRepeatDay);
        AppCompatTextView tvRepeat = mParentView.findViewById(R.id.tvRepeat);
        tvActiveAlarmText = mParentView.findViewById(R.id.tvActiveText);

        spSnoozeTime = mParentView.findViewById(R.id.spSnoozeTime);
        imgExpandDaysList = mParentView.findViewById(R.id.imgExpandDaysList);
        UIUtils.setAppColor(imgExpandDaysList);

        edtAlarmLabel = mParentView.findViewById(R.id.edtAlarmLabel);

        snoozeOnOffSwitch = mParentView.findViewById(R.id.snoozeOnOffSwitch);

        alarmRepeatSettingsLayout = mParentView.findViewById(R.id.containView);

        tvSun = mParentView.findViewById(R.id.tvSun);
        tvMon = mParentView.findViewById(R.id.tvMon);
        tvTue = mParentView.findViewById(R.id.tvTue);
        tvWed = mParentView.findViewById(R.id.tvWed);
        tvThur = mParentView.findViewById(R.id.tvThur);
        tvFri = mParentView.findViewById(R.id.tvFri);
        tvSat = mParentView.findViewById(R.id.tvSat);

        // Snooze controls are shown only when this resource flag is true. checkSnoozeOnOf(false)
        // below hides the time label, handle and spinner again, so only the switch, its label and
        // the divider stay visible until the switch is turned on.
        if (getResources().getBoolean(R.bool.alarmSnoozeVisibility)) {
            ivSnoozeOptionsDropDownHandle.setVisibility(View.VISIBLE);
            spSnoozeTime.setVisibility(View.VISIBLE);
            snoozeOnOffSwitch.setVisibility(View.VISIBLE);
            mParentView.findViewById(R.id.tvSnoozeTime).setVisibility(View.VISIBLE);
            mParentView.findViewById(R.id.divider4).setVisibility(View.VISIBLE);
            mParentView.findViewById(R.id.tvSnooze).setVisibility(View.VISIBLE);
        }

        btnSetAlarm.setOnClickListener(this);
        btnDeleteAlarm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        // The arrow, the "Repeat" label and the day summary all toggle the same day-chip panel.
        imgExpandDaysList.setOnClickListener(this::handleAlarmRepeatButtonClick);
        tvRepeat.setOnClickListener(this::handleAlarmRepeatButtonClick);
        tvRepeatDay.setOnClickListener(this::handleAlarmRepeatButtonClick);
        tvAlarmTime.setOnClickListener(this);

        tvSun.setOnClickListener(this::handleCheckboxClick);
        tvMon.setOnClickListener(this::handleCheckboxClick);
        tvTue.setOnClickListener(this::handleCheckboxClick);
        tvWed.setOnClickListener(this::handleCheckboxClick);
        tvThur.setOnClickListener(this::handleCheckboxClick);
        tvFri.setOnClickListener(this::handleCheckboxClick);
        tvSat.setOnClickListener(this::handleCheckboxClick);

        Calendar calendar = Calendar.getInstance();
        // For example, at 14:05 this shows hour 2, minute 5 and "PM".
        setAlarmTimeToTextView(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

        // The listener is attached before the restore step, so a saved "on" state passed to
        // setChecked later reveals the snooze controls.
        clickOnSnoozeToggle();
        checkSnoozeOnOf(false);

        // These exact strings are what UserPrefs.setSnoozeTime stores and what the restore step
        // looks up by value, so changing them breaks the lookup of old saved values. Delete resets
        // the spinner to "5 mins".
        String[] snoozeTimeOption = {"5 mins", "6 mins", "7 mins", "8 mins", "9 mins", "10 mins"};
        snoozeOptionsAdapter = new CustomSpinnerAdapter(getContext(), Arrays.asList(snoozeTimeOption));
        spSnoozeTime.setAdapter(snoozeOptionsAdapter);
    }

    private void clickOnSnoozeToggle() {
        snoozeOnOffSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> checkSnoozeOnOf(isChecked));
    }

    /**
     * Shows or hides the snooze time label, handle and spinner together with the switch state.
     */
    private void checkSnoozeOnOf(boolean isChecked) {
        mParentView.findViewById(R.id.tvSnoozeTime).setVisibility(isChecked ? View.VISIBLE : View.GONE);
        ivSnoozeOptionsDropDownHandle.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        spSnoozeTime.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * Flips one day chip and rebuilds the repeat label from selectedDayString. Example: tapping
     * Wed and then Mon gives [Wed, Mon], which is sorted to [Mon, Wed] and shown as "Mon, Wed". No
     * days shows "Never", and all seven show "Everyday".
     */
    private void handleCheckboxClick(View v) {
        StringBuilder selectedDays = new StringBuilder();
        CheckedTextView checkedTextView = (CheckedTextView) v;

        if (checkedTextView.isChecked()) {
            checkedTextView.setCheckMarkDrawable(null);
            checkedTextView.setChecked(false);
            // The chip's hint is its day name, and it must be one of ALL_DAYS for the sort below
            // to place it; an unknown name has index -1 and sorts first.
            selectedDayString.remove(checkedTextView.getHint().toString());
        } else {
            Drawable drawable = ContextCompat.getDrawable(v.getContext(), R.drawable.ic_check_chips);
            drawable.setColorFilter(AppConfig.getAppColorScheme(), PorterDuff.Mode.SRC_IN);
            checkedTextView.setCheckMarkDrawable(drawable);
            checkedTextView.setChecked(true);
            selectedDayString.add(checkedTextView.getHint().toString());
        }

        final String[] ALL_DAYS = new String[]{"Sun", "Mon", "Tue", "Wed", "Thur", "Fri", "Sat"};

        // Sorts by position in ALL_DAYS so the label follows week order whatever order the chips
        // were tapped in.
        selectedDayString.sort((s1, s2) -> Integer.compare(Arrays.asList(ALL_DAYS).indexOf(s1), Arrays.asList(ALL_DAYS).indexOf(s2)));

        for (String selectedDay : selectedDayString) {
            selectedDays.append(selectedDay).append(", ");
        }

        // Removes the trailing ", " left by the loop; when nothing is selected the builder is
        // empty and "Never" is used instead.
        if (selectedDays.length() > 2) {
            selectedDays.setLength(selectedDays.length() - 2);
        }

        String selectedDaysString = selectedDays.toString();
        if (selectedDaysString.isEmpty()) {
            selectedDaysString = "Never";
        }

        if (selectedDayString.size() == 7) {
            tvRepeatDay.setText("Everyday");
        } else {
            tvRepeatDay.setText(selectedDaysString);
        }
    }

    /**
     * An alarm-set flag of 0 means an alarm was saved: saveSelectedDays writes 0. In that case the
     * time, days, label and snooze state are copied back into the views, and the screen switches
     * to edit mode.
     */
    private void retrieveAndUpdateSharedPreferences() {
        int alarmSet = UserPrefs.getAlarmSet();

        if (alarmSet == 0) {
            String selectedDays = UserPrefs.getSelectedDays();
            Log.d("Devon - Selected Days", selectedDays.toString());

            // "Never" is the label for no repeat days, so it is not parsed and no chip gets
            // ticked.
            if (!selectedDays.equals("Never")) {
                getSelectedDaysAndShow(selectedDays);
            }

            boolean booleanValue = UserPrefs.getSnoozeToggle();
            String alarmTime = UserPrefs.getAlarmTime();
            String alarmLabel = UserPrefs.getAlarmLabel();
            String snoozeTime = UserPrefs.getSnoozeTime();

            // Finds the saved snooze string among the spinner options to select the matching
            // entry.
            int position = snoozeOptionsAdapter.getPosition(snoozeTime);
            spSnoozeTime.setSelection(position);

            edtAlarmLabel.setText(alarmLabel);
            tvAlarmTime.setText(alarmTime);
            // If the saved value is true, this fires the listener from clickOnSnoozeToggle, which
            // reveals the spinner.
            snoozeOnOffSwitch.setChecked(booleanValue);

            // alarmSet is 0 in this branch, and View.VISIBLE is 0, so this shows the Delete
            // button.
            btnDeleteAlarm.setVisibility(alarmSet);
            tvActiveAlarmText.setText(R.string.active_alarm);
            tvSetAlarmLabel.setText(R.string.edit_alarm);
            btnSetAlarm.setText(R.string.save_changes);
        }
    }

    /**
     * Parses a saved label such as "Mon, Wed": it splits on commas, trims each name and maps it to
     * a day number. Number minus one indexes the Sun-to-Sat chip array, so [2, 4] ticks tvMon and
     * tvWed. A saved full list from "Everyday" yields seven names and is shown as "Everyday"
     * again.
     */
    private void getSelectedDaysAndShow(String selectedDays) {
        String[] daysArray = selectedDays.split(",");
        for (String days : daysArray) {
            days=days.trim();
            selectedDayString.add(days);
            // Only non-empty names become day numbers. Unrecognised names map to -1, which gives
            // index -2, and the range check below drops it.
            if (!days.isEmpty()) {
                selectedDayList.add(getSelectedDayFromName(days));
            }
        }

       CheckedTextView[] checkedTextViews = new CheckedTextView[]{tvSun, tvMon, tvTue, tvWed, tvThur, tvFri, tvSat};

        //Reset all checked
        for (CheckedTextView checkedTextView : checkedTextViews) {
            checkedTextView.setCheckMarkDrawable(null);
            checkedTextView.setChecked(false);
        }


        for (Integer daysList : selectedDayList) {

            int index = daysList - 1;

            if (index >= 0 && index < checkedTextViews.length) {
                CheckedTextView checkedTextView = checkedTextViews[index];
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_check_chips);
                drawable.setColorFilter(AppConfig.getAppColorScheme(), PorterDuff.Mode.SRC_IN);
                checkedTextView.setCheckMarkDrawable(drawable);
                checkedTextView.setChecked(true);
            }
        }

        if (selectedDayString.isEmpty()) {
            tvRepeatDay.setText("Never");
        }

        // Seven names mean every day; otherwise the saved string is shown exactly as it was
        // stored.
        if (selectedDayString.size() == 7){
            tvRepeatDay.setText("Everyday");
        }else {
            tvRepeatDay.setText(selectedDays);
        }

    }

    /**
     * Returns the same 1-to-7 numbering as Calendar.SUNDAY to Calendar.SATURDAY and the day
     * request codes, or -1 for any other text.
     */
    private int getSelectedDayFromName(String day) {
        switch (day) {
            case "Sun":
                return 1;

            case "Mon":
                return 2;

            case "Tue":
                return 3;

            case "Wed":
                return 4;

            case "Thur":
                return 5;

            case "Fri":
                return 6;

            case "Sat":
                return 7;

            default:
                return -1;
        }
    }

    /**
     * Converts 24-hour input to 12-hour display: 0 becomes 12 AM, 12 stays 12 PM and 13 becomes 1
     * PM. The text is later parsed with "h:mm a" in Locale.US, so time_format must produce that
     * shape.
     */
    private void setAlarmTimeToTextView(int hourOfDay, int minute) {
        String amPm;
        if (hourOfDay >= 12) {
            amPm = "PM";
        } else {
            amPm = "AM";
        }

        if (hourOfDay > 12) {
            hourOfDay -= 12;
        } else if (hourOfDay == 0) {
            hourOfDay = 12;
        }

        tvAlarmTime.setText(getString(R.string.time_format, hourOfDay, minute, amPm));

    }

    /**
     * Builds the repeat label from day numbers and appends each name to selectedDayString. Every
     * id adds ", " and the last two characters are cut off, so an empty list yields "Never"; that
     * is the case delete relies on.
     */
    private void setSelectedDayToRepeatTextView(List<Integer> selectedDays) {
        StringBuilder selectedDaysTextBuilder = new StringBuilder();
        for (Integer selectedId : selectedDays) {

            Log.d("SelectedId",String.valueOf(selectedId));

            switch (selectedId) {
                case REQUEST_CODE_REPEAT_SUNDAY:
                    selectedDaysTextBuilder.append("Sun");
                    selectedDayString.add("Sun");
                    break;

                case REQUEST_CODE_REPEAT_MONDAY:
                    selectedDaysTextBuilder.append("Mon");
                    selectedDayString.add("Mon");
                    break;

                case REQUEST_CODE_REPEAT_TUESDAY:
                    selectedDaysTextBuilder.append("Tue");
                    selectedDayString.add("Tue");
                    break;

                case REQUEST_CODE_REPEAT_WEDNESDAY:
                    selectedDaysTextBuilder.append("Wed");
                    selectedDayString.add("Wed");
                    break;

                case REQUEST_CODE_REPEAT_THURSDAY:
                    selectedDaysTextBuilder.append("Thur");
                    selectedDayString.add("Thur");
                    break;

                case REQUEST_CODE_REPEAT_FRIDAY:
                    selectedDaysTextBuilder.append("Fri");
                    selectedDayString.add("Fri");
                    break;

                case REQUEST_CODE_REPEAT_SATURDAY:
                    selectedDaysTextBuilder.append("Sat");
                    selectedDayString.add("Sat");
                    break;

                default:
                    break;
            }
            selectedDaysTextBuilder.append(", ");

        }

        String selectedDaysText = selectedDaysTextBuilder.toString();
        if (!selectedDaysText.isEmpty()) {
            selectedDaysText = selectedDaysText.substring(0, selectedDaysText.length() - 2);
        } else {
            selectedDaysText = "Never";
        }
        tvRepeatDay.setText(selectedDaysText);
    }

    /**
     * Routes clicks by view id to the time picker, save, delete or cancel.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tvAlarmTime) {
            openTimePickerDialog();
        } else if (view.getId() == R.id.btnSetAlarm) {
            // If notifications are disabled, only the settings dialog is shown, and nothing is
            // stored or scheduled.
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getContext());
            boolean areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();

            // Hiding the keyboard is best effort; any failure is logged and the save continues.
            try {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mParentView.getWindowToken(), 0);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
            }

            if (!areNotificationsEnabled) {
                Log.d("Devon", "Check Notification Off");
                showNotificationPermissionDialog();
            } else {
                UserPrefs.setSnoozeToggle(snoozeOnOffSwitch.isChecked());
                UserPrefs.setAlarmLabel(edtAlarmLabel.getText().toString());
                UserPrefs.setAlarmTime(tvAlarmTime.getText().toString());
                UserPrefs.setAlarmLabelForShowOnLabel(edtAlarmLabel.getText().toString());

                String time = tvAlarmTime.getText().toString();
                String daysOfWeek = tvRepeatDay.getText().toString();


                // The "Never" label marks a one-shot alarm; here it only decides the analytics
                // alarm type.
                boolean isNonRepeating = daysOfWeek.equals("Never");

                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Alarm")
                        .add(FBAnalytics.Param.ALARM_TYPE, isNonRepeating ? "Non-Repeating" : "Repeating")
                        .build());

                // The text in tvAlarmTime must parse as "h:mm a" with English AM/PM markers. If parsing
                // fails, no alarm is scheduled, but callUIUpdate below still runs.
                try {
                    // Parse the time string into a Date object
                    SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
                    Calendar calendar = Calendar.getInstance();
                    // The parsed date is in the epoch day and only its hour and minute are read,
                    // so "2:05 PM" yields 14 and 5.
                    calendar.setTime(timeFormat.parse(time));

                    // Get the hours and minutes
                    int hours = calendar.get(Calendar.HOUR_OF_DAY);
                    int minutes = calendar.get(Calendar.MINUTE);

                    System.out.println("Devon Hours: " + hours);
                    System.out.println("Devon Minutes: " + minutes);

                    // setAlarmAll pops this fragment itself, and callUIUpdate below still runs to
                    // persist the days and time.
                    setAlarmAll(hours, minutes);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Writes the repeat days, the time and the alarm-set flag that the restore step
                // reads the next time the screen opens.
                callUIUpdate();
            }

        } else if (view.getId() == R.id.btnDeleteAlarm) {
            deleteAndUpdateDefault();
        } else if (view.getId() == R.id.tvCancel) {
            // Cancel leaves the screen without storing or scheduling anything.
            getParentFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Explains that notifications are off and offers to open the app's notification settings; both
     * buttons close the dialog.
     */
    private void showNotificationPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = getLayoutInflater().inflate(R.layout.notification_permission_dialog, null);
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();
        // A ColorDrawable with colour 0 is fully transparent, so only the inflated layout's own
        // background shows.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        TextView allowBtn = dialogView.findViewById(R.id.allowNotificationBtn);
        TextView denyBtn = dialogView.findViewById(R.id.cancelNotificationBtn);

        UIUtils.setAppColor(allowBtn);
        UIUtils.setAppColor(denyBtn);

        allowBtn.setOnClickListener(view -> {
            openNotificationSettings();
            alertDialog.dismiss();
        });

        denyBtn.setOnClickListener(view -> {
            alertDialog.dismiss();
        });

        alertDialog.show();
    }

    /**
     * Opens the system notification page for this package; any failure to start it is printed and
     * ignored.
     */
    private void openNotificationSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Cancels all scheduled alarms, resets the views to a new alarm at the current time with
     * "Never", an empty label and "5 mins", clears the stored alarm preferences, then leaves the
     * screen.
     */
    public void deleteAndUpdateDefault() {
        btnDeleteAlarm.setVisibility(View.GONE);
        tvActiveAlarmText.setText(R.string.activeText);
        tvSetAlarmLabel.setText(R.string.set_alarm);
        btnSetAlarm.setText(R.string.set_alarm);

        deleteAndCancelAlarm();

        Calendar calendar = Calendar.getInstance();
        setAlarmTimeToTextView(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

        // Clearing the list and rebuilding the label yields "Never".
        selectedDayList.clear();
        setSelectedDayToRepeatTextView(selectedDayList);

        edtAlarmLabel.setText(null);
        edtAlarmLabel.setHint(getString(R.string.label));

        int position = snoozeOptionsAdapter.getPosition("5 mins");
        spSnoozeTime.setSelection(position);

        UserPrefs.clearAlarmSharedPreferences();

        Log.d("AlarmUpdate", "Alarm Delete Successfully");

        getParentFragmentManager().popBackStackImmediate();
    }


    /**
     * Loops over request codes 1 to 9, which covers the one-shot, every-day and each single-day
     * code. A PendingIntent with the same request code and receiver matches the scheduled one even
     * without the extras, because intent matching ignores extras, so the cancel reaches it.
     */
    public void deleteAndCancelAlarm() {
        Log.d("Devon", "DeleteFor");

        for (int i = 1; i <= 9; i++) {
            Log.d("Devon", "DeleteFor : " + i);
            AlarmManager alarmManager = (AlarmManager) requireActivity().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(getContext(), AlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), i, intent, PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }

        AlarmReceiver obj = new AlarmReceiver();
        obj.deleteAlarm();
    }

    /**
     * Cancels earlier alarms, enables the AlarmReceiver component, and then picks a mode from the
     * chips. No day ticked schedules a one-shot alarm (code 9). All seven schedule the every-day
     * alarm (code 8). Any other set schedules one alarm per ticked day with the day number as
     * code, so Mon and Wed use codes 2 and 4. DONT_KILL_APP keeps the running process alive while
     * the component state changes.
     */
    private void setAlarmAll(int hours, int minutes) {
        deleteAndCancelAlarm();

        ComponentName componentName = new ComponentName(getContext(), AlarmReceiver.class);
        PackageManager packageManager = requireContext().getPackageManager();
        packageManager.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
        );

        long currentTimeMillis = System.currentTimeMillis();
        int randomNotificationIDReset = Math.abs((int) currentTimeMillis);

        // The snooze time is stored only when snooze is on; otherwise the earlier stored value
        // stays.
        if (snoozeOnOffSwitch.isChecked()) {
            UserPrefs.setSnoozeTime(spSnoozeTime.getSelectedItem().toString());
        }

        if (!tvSun.isChecked() && !tvMon.isChecked() && !tvTue.isChecked() && !tvWed.isChecked() && !tvThur.isChecked() && !tvFri.isChecked() && !tvSat.isChecked()) {
            setNormalAlarm(hours, minutes, REQUEST_CODE_REPEAT_NONE);
        } else if (tvSun.isChecked() && tvMon.isChecked() && tvTue.isChecked() && tvWed.isChecked() && tvThur.isChecked() && tvFri.isChecked() && tvSat.isChecked()) {
            setRepeatingAlarmForAllDays(hours, minutes, REQUEST_CODE_REPEAT_EVERYDAY);
        } else {
            if (tvSun.isChecked()) {
                setRepeatAlarmForAParticularDay(Calendar.SUNDAY, hours, minutes, REQUEST_CODE_REPEAT_SUNDAY);
                Log.d("DaysAlarm", "Sun");
            }
            if (tvMon.isChecked()) {
                setRepeatAlarmForAParticularDay(Calendar.MONDAY, hours, minutes, REQUEST_CODE_REPEAT_MONDAY);
                Log.d("DaysAlarm", "Mon");
            }
            if (tvTue.isChecked()) {
                setRepeatAlarmForAParticularDay(Calendar.TUESDAY, hours, minutes, REQUEST_CODE_REPEAT_TUESDAY);
                Log.d("DaysAlarm", "Tue");
            }
            if (tvWed.isChecked()) {
                setRepeatAlarmForAParticularDay(Calendar.WEDNESDAY, hours, minutes, REQUEST_CODE_REPEAT_WEDNESDAY);
                Log.d("DaysAlarm", "Wed");
            }
            if (tvThur.isChecked()) {
                setRepeatAlarmForAParticularDay(Calendar.THURSDAY, hours, minutes, REQUEST_CODE_REPEAT_THURSDAY);
                Log.d("DaysAlarm", "Thur");
            }
            if (tvFri.isChecked()) {
                setRepeatAlarmForAParticularDay(Calendar.FRIDAY, hours, minutes, REQUEST_CODE_REPEAT_FRIDAY);
                Log.d("DaysAlarm", "Fri");
            }
            if (tvSat.isChecked()) {
                setRepeatAlarmForAParticularDay(Calendar.SATURDAY, hours, minutes, REQUEST_CODE_REPEAT_SATURDAY);
                Log.d("DaysAlarm", "Sat");
            }
        }

        // The button reads "save changes" only in edit mode, so this tells an update from a first
        // set; it only affects the log message.
        if (btnSetAlarm.getText().toString().equals(getString(R.string.save_changes))) {
            Log.d("AlarmUpdate", "Alarm Update Successfully");
        } else {
            Log.d("AlarmUpdate", "Alarm Set Successfully");
        }

        // Leaves the screen once scheduling is done.
        getParentFragmentManager().popBackStackImmediate();

    }

    /**
     * Shows or hides the day-chip panel; the arrow turns to 270 degrees when open and 180 when
     * closed.
     */
    private void handleAlarmRepeatButtonClick(View view) {
        if (alarmRepeatSettingsLayout.getVisibility() == View.VISIBLE) {
            alarmRepeatSettingsLayout.setVisibility(View.GONE);
            imgExpandDaysList.setRotation(180f);
        } else {
            alarmRepeatSettingsLayout.setVisibility(View.VISIBLE);
            imgExpandDaysList.setRotation(270f);
        }
    }

    /**
     * Opens a 12-hour picker that starts at the current time and writes the picked time into
     * tvAlarmTime, which is what Set later parses.
     */
    private void openTimePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        new TimePickerDialog(getContext(), R.style.CustomTimePickerDialog, (timePicker, pickedHour, pickedMinute) -> {
            setAlarmTimeToTextView(pickedHour, pickedMinute);
            alarmHours = pickedHour;
            alarmMinutes = pickedMinute;
        }, hours, minutes, false).show();
    }

    /**
     * "Everyday" is expanded to the full day list so the restore step can tick all seven chips;
     * any other label, including "Never", is stored as shown. Writing 0 marks an alarm as saved.
     */
    private void saveSelectedDays() {
        String selectedDays = tvRepeatDay.getText().toString().equals("Everyday") ? "Sun, Mon, Tue, Wed, Thur, Fri, Sat" : tvRepeatDay.getText().toString();
        String alarmTime = tvAlarmTime.getText().toString();

        UserPrefs.setSelectedDays(selectedDays);
        UserPrefs.setAlarmTime(alarmTime);
        UserPrefs.setAlarmSet(0);
    }


    /**
     * Schedules one exact wake-up at the given time, today or tomorrow. With the time now 14:30, a
     * 14:30 alarm goes to tomorrow, 14:31 stays today and 09:00 goes to tomorrow. It stores alarm
     * value "1" and the request code.
     */
    private void setNormalAlarm(int hours, int minutes, int code) {
        Log.d("Devon", "Normal Single Alarm");

        alarmManager = (AlarmManager) requireContext().getSystemService(Context.ALARM_SERVICE);

        UserPrefs.setAlarmValue("1");

        Calendar currentCalendar = Calendar.getInstance();
        int currentHour = currentCalendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = currentCalendar.get(Calendar.MINUTE);

        Calendar alarmCalendar = Calendar.getInstance();
        alarmCalendar.set(Calendar.HOUR_OF_DAY, hours);
        alarmCalendar.set(Calendar.MINUTE, minutes);
        alarmCalendar.set(Calendar.SECOND, 0);
        alarmCalendar.set(Calendar.MILLISECOND, 0);

        // An alarm set for the current minute counts as past, so it moves a day ahead rather than
        // firing at once.
        if (hours < currentHour || (hours == currentHour && minutes <= currentMinute)) {
            alarmCalendar.add(Calendar.DATE, 1);
        }

        Intent intent = new Intent(getContext(), AlarmReceiver.class);
        intent.putExtra("alarmId", code);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), code, intent, PendingIntent.FLAG_IMMUTABLE);

        if (pendingIntent != null) {
            Log.d("Devon", "Successfully Alarm Set");
        }

        //Alarm Setup
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmCalendar.getTimeInMillis(), pendingIntent);

        // The stored id is the request code, 9 for this mode.
        UserPrefs.setAlarmID(String.valueOf(code));

        printAlarmInfoDebug();
    }


    private void callUIUpdate() {
        btnSetAlarm.setText(R.string.save_changes);
        tvActiveAlarmText.setText(R.string.active_alarm);
        tvSetAlarmLabel.setText(R.string.edit_alarm);
        btnDeleteAlarm.setVisibility(View.VISIBLE);
        saveSelectedDays();
    }


    /**
     * Cancels any PendingIntent with this code, then registers the next single firing at the given
     * time, today or tomorrow. setExactAndAllowWhileIdle fires once and does not repeat by itself.
     * It stores alarm value "7".
     */
    private void setRepeatingAlarmForAllDays(int hours, int minutes, int requestCode) {
        Log.d("Devon", "All Days Alarm");

        alarmManager = (AlarmManager) requireContext().getSystemService(Context.ALARM_SERVICE);

        UserPrefs.setAlarmValue("7");

        Intent intent = new Intent(getContext(), AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Log.d("Devon Time", hours + " : " + minutes);

        // A time already past today moves to tomorrow; for example, at 10:00 an 08:00 alarm is set
        // for tomorrow at 08:00.
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DATE, 1);
        }

        Intent alarmIntent = new Intent(getContext(), AlarmReceiver.class);
        alarmIntent.putExtra("alarmId", requestCode);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(getContext(), requestCode, alarmIntent, PendingIntent.FLAG_IMMUTABLE);

        //Alarm Setup
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmPendingIntent);
        printAlarmInfoDebug();

        UserPrefs.setAlarmID(String.valueOf(requestCode));
    }


    /**
     * Schedules the next firing on one weekday. Setting DAY_OF_WEEK moves the date within the
     * current week, and a result in the past is pushed one week later. Example: on Wednesday at
     * 10:00, Monday 08:00 becomes next Monday, while Friday 08:00 stays this Friday. The Calendar
     * day constant goes out as the "selected_day" extra. It stores alarm value "2".
     */
    private void setRepeatAlarmForAParticularDay(int dayOfWeek, int hours, int minutes, int code) {
        Log.d("Devon", "Days Alarm");

        alarmManager = (AlarmManager) requireContext().getSystemService(Context.ALARM_SERVICE);

        UserPrefs.setAlarmValue("2");

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Log.d("Devon Time", hours + " : " + minutes + " | " + dayOfWeek);

        // Only a strictly earlier time moves a week; a time equal to the current millisecond is
        // kept.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
        }

        Intent intent = new Intent(getContext(), AlarmReceiver.class);
        intent.putExtra("alarmId", code);
        intent.putExtra("selected_day", dayOfWeek);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), code, intent, PendingIntent.FLAG_IMMUTABLE);

        if (pendingIntent != null) {
            Log.d("Devon", "Successfully Alarm Set");
        }

        //Alarm Setup
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

        printAlarmInfoDebug();

        UserPrefs.setAlarmID(String.valueOf(code));
    }

    /**
     * The host must be a SectionFrontActivity, because the cast fails otherwise; registering makes
     * Back reach onBackPressed below.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((SectionFrontActivity) getActivity()).addOnBackPressedListener(this);
    }


    /**
     * Unregisters from the host so Back is no longer routed here after detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ((SectionFrontActivity) getActivity()).removeOnBackPressedListener();
    }

    /**
     * Pops this fragment and returns true, which marks Back as handled.
     */
    @Override
    public boolean onBackPressed() {
        getParentFragmentManager().popBackStackImmediate();
        return true;
    }

    private void printAlarmInfoDebug() {
    }


}
