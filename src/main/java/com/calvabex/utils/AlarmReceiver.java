/*
 * Rings a user-set alarm and keeps it scheduled through the platform AlarmManager, reading the
 * schedule from UserPrefs. A scheduled broadcast carrying "alarmId" reaches onReceive, which
 * either tells a showing SectionFrontActivity to open its own sheet or posts a high-priority
 * notification with Stop and, if enabled, Snooze buttons, and then re-arms according to the stored
 * mode. Those buttons send broadcasts back to this receiver by action, and a boot broadcast clears
 * every calendar request code before the schedule is rebuilt. The three schedulers share one
 * pattern: parse the stored "h:mm a" time, build a calendar for the next occurrence, and set an
 * exact wake-up alarm.
 */
package com.calvabex.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.fragments.AlarmBottomDialog;
import com.calvabex.mflib_common.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Shared by the channel created in createNotificationChannel and the builder in
     * showNotification. On Android O and later, the channel's sound, lights and importance apply
     * only to notifications posted with this same ID.
     */
    private static final String CHANNEL_ID = "background_music_channel";
    /**
     * One fixed ID means each new alarm notification replaces the previous one, and stopPlayback
     * cancels it by this same ID.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * alarmLabel and alarmTime are filled during a broadcast just before showNotification reads
     * them into the notification text.
     */
    public String alarmLabel;
    String alarmTime;

    /**
     * prvToggleStatus mirrors the stored snooze toggle and decides whether the Snooze action is
     * added. snoozeTime holds the snooze interval in minutes.
     */
    boolean prvToggleStatus;
    long snoozeTime;

    /**
     * Written from the "selected_day" extra of each weekday ring. Because it is static, it keeps
     * the last value across receiver instances within the process.
     */
    public static int selectedDay;

    /**
     * Handles three kinds of broadcast in turn: a scheduled ring (any intent with "alarmId"), the
     * Stop and Snooze actions from the notification, and boot completion. The button intents carry
     * no extras, so they skip the ring block and only reach the action checks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Log.d("Devon Receiver: ", "1");
            // Every scheduled ring and every snooze sets "alarmId", so its presence marks a ring
            // rather than a button press.
            if (intent.getExtras().get("alarmId") != null) {
                Log.d("Devon Receiver: ", "2");
                boolean isSelectedDayTrue =true;

                // Calendar days run from Sunday = 1 to Saturday = 7. A Monday ring (2) received on
                // Wednesday (4) compares 2 < 4 and shows nothing, while the same ring received on
                // Monday shows normally. Intents without "selected_day" always show.
                if (intent.getExtras().get("selected_day") != null) {
                    Log.d("Devon Receiver: ", "3");
                    selectedDay=intent.getExtras().getInt("selected_day");
                    int startDayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                    if (intent.getExtras().getInt("selected_day") < startDayOfWeek) {
                        Log.d("Devon Receiver: ", "4");
                        isSelectedDayTrue = false;
                    }
                }

                if (isSelectedDayTrue) {
                    // With the section front in front, the app shows its own bottom sheet through a
                    // broadcast instead of a notification. Any other screen gets the notification.
                    if (MFApp.getInstance().getCurrentForegroundActivity(true) instanceof SectionFrontActivity) {
                        Intent broadIntent = new Intent("show_bottom_sheet");
                        MFApp.getContext().sendBroadcast(broadIntent);
                    } else {

                        // The snooze toggle and alarm time are read fresh from UserPrefs on each
                        // ring, so a change to either is picked up by the next ring without
                        // re-scheduling.
                        prvToggleStatus = UserPrefs.getSnoozeToggle();
                        alarmTime = UserPrefs.getAlarmTime();

                        createNotificationChannel(context);
                        showNotification(context, prvToggleStatus);
                    }
                }

                // The mode stored in UserPrefs decides the follow-up after an alarm fires. "1" is
                // a one-shot, so it ends. "2" re-arms the same weekday next week, for a ring that
                // carries its day (a snoozed ring carries none). "7" re-arms the next daily
                // occurrence.
                String alarmValue = UserPrefs.getAlarmValue();

                // A null mode means no alarm is stored, so nothing is re-armed. Any value other
                // than "1", "2" and "7" is also left alone.
                if (alarmValue != null) {
                    if (alarmValue.equals("1")) {
                        // the alarm is done, but its label, time and snooze serve its sheet and snooze
                        UserPrefs.setAlarmValue(null);
                        UserPrefs.setAlarmSet(-1);
                    } else if (alarmValue.equals("2") && intent.hasExtra("selected_day")) {
                        setNextAlarmParticularDay(context, intent.getExtras().getInt("selected_day"));
                    } else if (alarmValue.equals("7")) {
                        // Within the ring minute, the hour and minute equal the current ones, so
                        // setNextAlarmWeek picks tomorrow. A snooze firing in mode "7" also lands
                        // here and sets request code 8 to the same next occurrence, replacing the
                        // earlier alarm for that PendingIntent.
                        setNextAlarmWeek(context);
                    }
                }

            }
        }

        // Stop and Snooze come from the notification's action buttons, and both end by cancelling
        // the notification.
        if (intent.getAction() != null) {
            if (intent.getAction().equals("ACTION_STOP")) {
                stopPlayback(context);
            } else if (intent.getAction().equals("ACTION_SNOOZE")) {
                snoozePlayback(context);
            }
        }

        // Alarms set through AlarmManager do not survive a reboot, so the schedule is rebuilt here
        // from UserPrefs. Clearing codes 1 to 9 first keeps an old weekday or daily alarm from
        // staying beside the new ones.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            deleteAlarm();
            Log.d("Devon - Alarm Receiver", "Receive Call After Reboot - 1");

            String alarmValue = UserPrefs.getAlarmValue();

            if (alarmValue != null) {
                if (alarmValue.equals("1")) {
                    setAlarmForOnce(context);
                } else if (alarmValue.equals("2")) {

                    String selectedDays = UserPrefs.getSelectedDays();

                    // The stored days are a comma-separated list of short names such as "Mon,
                    // Wed". Each entry is trimmed, blank entries are skipped, and each day gets
                    // its own alarm under its own request code.
                    String[] dayNames = selectedDays.split(",");

                    for (String day : dayNames) {
                        String trimmedDay = day.trim();
                        if (!trimmedDay.isEmpty()) {
                            int startDayOfWeek = getSelectedDayFromName(trimmedDay);
                            Log.d("Devon by name Selected Day", String.valueOf(getSelectedDayFromName(trimmedDay)));

                            setNextAlarmParticularDay(context, startDayOfWeek);
                        }
                    }

                } else if (alarmValue.equals("7")) {
                    setNextAlarmWeek(context);
                }
            }else {
                Log.d("Devon - Alarm Receiver", "Alarm was not set");
            }


        }

    }

    /**
     * Maps a short day name to its Calendar constant. Matching is exact and case-sensitive, so
     * "Thur" gives Calendar.THURSDAY (5) while "Thu" or "mon" gives -1.
     */
    private int getSelectedDayFromName(String dayName) {
        switch (dayName) {
            case "Sun":
                return Calendar.SUNDAY;
            case "Mon":
                return Calendar.MONDAY;
            case "Tue":
                return Calendar.TUESDAY;
            case "Wed":
                return Calendar.WEDNESDAY;
            case "Thur":
                return Calendar.THURSDAY;
            case "Fri":
                return Calendar.FRIDAY;
            case "Sat":
                return Calendar.SATURDAY;
            default:
                return -1;
        }
    }

    /**
     * Arms the one-shot alarm under request code 9 for the stored time today, or tomorrow if that
     * time has passed. If the stored time does not parse, the exception is only printed and no
     * alarm is set.
     */
    private void setAlarmForOnce(Context context) {

        Log.d("Devon Receiver", "  Set New Alarm for one time");

        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            String alarmValue = UserPrefs.getAlarmValue();
            String alarmTime = UserPrefs.getAlarmTime();

            // The stored time is parsed with English AM/PM markers. For example, "7:30 PM" gives hour
            // 19 and minute 30. Only the hour and minute are used.
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
            Calendar alarmCalendar = Calendar.getInstance();
            // Only the hour and minute of the parsed value are used. Its date part is dropped, and
            // today's date comes from a fresh calendar below.
            alarmCalendar.setTime(sdf.parse(alarmTime));

            int alarmHour = alarmCalendar.get(Calendar.HOUR_OF_DAY);
            int alarmMinute = alarmCalendar.get(Calendar.MINUTE);
            Log.d("Devon Receiver: ", alarmHour + " : " + alarmMinute);
            System.out.println(alarmCalendar.getTime().toString());
            Intent myIntent = new Intent(context, AlarmReceiver.class);
            myIntent.putExtra("alarmId", 9);
            // Request code 9 with an intent to this class is what deleteAlarm later matches.
            // PendingIntent matching ignores extras, so the "alarmId" extra does not block that
            // cancel.
            PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, 9, myIntent, PendingIntent.FLAG_IMMUTABLE);


            Calendar startTime = Calendar.getInstance();
            int startHour = startTime.get(Calendar.HOUR_OF_DAY);
            int startMinute = startTime.get(Calendar.MINUTE);

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, alarmHour);
            calendar.set(Calendar.MINUTE, alarmMinute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // Check if alarm time is in the past, if so, set for next day
            if (alarmHour < startHour || (alarmHour == startHour && alarmMinute <= startMinute)) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }


            // The alarm is exact and allowed while idle, so it rings on time even when the device
            // is in Doze.
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(),
                    mAlarmSender
            );

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    /**
     * Arms the daily alarm under request code 8 at the next occurrence of the stored time. The
     * steps match setAlarmForOnce, and only the request code and "alarmId" differ.
     */
    private void setNextAlarmWeek(Context context) {

        Log.d("Devon Receiver", "  Set New Alarm for all day");

        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            String alarmValue = UserPrefs.getAlarmValue();
            String alarmTime = UserPrefs.getAlarmTime();

            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
            Calendar alarmCalendar = Calendar.getInstance();
            alarmCalendar.setTime(sdf.parse(alarmTime));

            int alarmHour = alarmCalendar.get(Calendar.HOUR_OF_DAY);
            int alarmMinute = alarmCalendar.get(Calendar.MINUTE);
            Log.d("Devon Receiver: ", alarmHour + " : " + alarmMinute);
            System.out.println(alarmCalendar.getTime().toString());
            Intent myIntent = new Intent(context, AlarmReceiver.class);
            myIntent.putExtra("alarmId", 8);
            PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, 8, myIntent, PendingIntent.FLAG_IMMUTABLE);


            Calendar startTime = Calendar.getInstance();
            int startHour = startTime.get(Calendar.HOUR_OF_DAY);
            int startMinute = startTime.get(Calendar.MINUTE);

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, alarmHour);
            calendar.set(Calendar.MINUTE, alarmMinute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // Check if alarm time is in the past, if so, set for next day
            if (alarmHour < startHour || (alarmHour == startHour && alarmMinute <= startMinute)) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }


            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(),
                    mAlarmSender
            );

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Arms a weekly alarm for one weekday (Calendar.SUNDAY = 1 to SATURDAY = 7) at the stored
     * time. The weekday itself is the request code, so each selected day holds its own alarm. The
     * method is static, so callers need only a context.
     */
    public static void setNextAlarmParticularDay(Context context, int selectedDay) {

        Log.d("Devon", "  Set New Alarm for particular day : " + selectedDay);

        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            String alarmValue = UserPrefs.getAlarmValue();
            String alarmTime = UserPrefs.getAlarmTime();

            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
            Calendar alarmCalendar = Calendar.getInstance();
            alarmCalendar.setTime(sdf.parse(alarmTime));

            int alarmHour = alarmCalendar.get(Calendar.HOUR_OF_DAY);
            int alarmMinute = alarmCalendar.get(Calendar.MINUTE);
            Log.d("Devon Receiver: ", alarmHour + " : " + alarmMinute + " : " + selectedDay);
            System.out.println(alarmCalendar.getTime().toString());
            Intent myIntent = new Intent(context, AlarmReceiver.class);
            myIntent.putExtra("alarmId", selectedDay);
            // Only weekly mode carries "selected_day" in the ring, and onReceive needs it for its
            // day check and to re-arm the next week.
            if(alarmValue.equals("2"))
                myIntent.putExtra("selected_day",selectedDay);
            PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, selectedDay, myIntent, PendingIntent.FLAG_IMMUTABLE);

            Calendar calendar = Calendar.getInstance();
            // Setting DAY_OF_WEEK moves the date within the current week, which can land before
            // today. On a Thursday with selectedDay 3 (Tuesday), the calendar points to this
            // week's Tuesday, which is past, so a week is added below.
            calendar.set(Calendar.DAY_OF_WEEK, selectedDay);
            calendar.set(Calendar.HOUR_OF_DAY, alarmHour);
            calendar.set(Calendar.MINUTE, alarmMinute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // Check if the calendar time is in the past, if so set for next week
            if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                Log.d("Devon", "Add week");
                calendar.add(Calendar.WEEK_OF_YEAR, 1);
            }

            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(),
                    mAlarmSender
            );

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    /**
     * Calendar alarms are cancelled by rebuilding their PendingIntents: the same request code and
     * an intent to this class match the scheduled ones, because extras are not compared. Both the
     * AlarmManager entry and the PendingIntent itself are cancelled.
     */
    public void deleteAlarm() {
        Log.d("Devon", "DeleteFor Alarm Receiver");
        // request codes 1-7 are weekdays, 8 is every day, 9 is once
        for (int alarmId = 1; alarmId <= 9; alarmId++) {

            Log.d("Devon", "DeleteFor : " + alarmId);

            AlarmManager alarmManager = (AlarmManager) MFApp.getContext().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(MFApp.getContext(), AlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    MFApp.getContext(),
                    alarmId,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE
            );

            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }

    }

    /**
     * Schedules one extra ring after the stored snooze interval, then removes the current
     * notification. The interval string is reduced to its digits, e.g. "10 min" becomes 10, which
     * is 600000 ms. A string with no digits makes Long.parseLong throw NumberFormatException.
     */
    private void snoozePlayback(Context context) {
        prvToggleStatus = UserPrefs.getSnoozeToggle();
        String snoozeTimeTmp = UserPrefs.getSnoozeTime();
        String timeDigits = snoozeTimeTmp.replaceAll("[^0-9]", "");
        snoozeTime = Long.parseLong(timeDigits);

        // A request code taken from the current time gives each snooze its own PendingIntent, so a
        // second snooze does not replace the first.
        int uniqueRequestCode = getUniqueRequestCode();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long snoozeIntervalMillis = snoozeTime * 60 * 1000;
        Intent snoozeIntent = new Intent(context, AlarmReceiver.class);
        // The snooze ring carries "alarmId", so onReceive rings again. It carries no
        // "selected_day", so weekly mode does not re-arm from it.
        snoozeIntent.putExtra("alarmId", 1001);
        PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(
                context,
                uniqueRequestCode,
                snoozeIntent,
                PendingIntent.FLAG_IMMUTABLE);

        // The snooze is exact and allowed while idle, so it rings after the chosen interval.
        alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + snoozeIntervalMillis,
                snoozePendingIntent);

        stopPlayback(context);
    }

    /**
     * Removes the alarm notification by its fixed ID and leaves every scheduled alarm untouched.
     */
    public void stopPlayback(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Tapping the notification opens SectionFrontActivity with "RadioAlarm" set to true. If an
     * instance is already in the task, CLEAR_TOP clears the activities above it. Request code 1
     * with FLAG_UPDATE_CURRENT keeps one shared PendingIntent whose extras are refreshed on each
     * call.
     */
    private PendingIntent createContentIntent(Context context) {
        // Create the intent to launch your current activity
        Intent intent = new Intent(context, SectionFrontActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        intent.putExtra("RadioAlarm",true);

        // Create a PendingIntent for the content intent
        return PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Wakes the screen, then posts the alarm notification and vibrates once. The passed flag, not
     * the field, decides the Snooze button, which lets startTimer post a copy without it.
     */
    private void showNotification(Context context, boolean prvToggleStatus) {

        lightsOnScreenLock(context);

        Intent activityIntent = new Intent(context, SectionFrontActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent openActivityIntent = PendingIntent.getActivity(
                context,
                0,
                activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Stop and Snooze share request code 0 but differ in action, so they stay two separate
        // PendingIntents that both route back to onReceive.
        PendingIntent stopIntent = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, AlarmReceiver.class).setAction("ACTION_STOP"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent snoozeIntent = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, AlarmReceiver.class).setAction("ACTION_SNOOZE"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        Bitmap bitmapIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon);

        alarmLabel = UserPrefs.getAlarmLabel();
        AlarmBottomDialog alarmBottomDialog = new AlarmBottomDialog();
        Log.d("AlarmLabel", alarmLabel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setLargeIcon(bitmapIcon)
                .setContentTitle("Alarm")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(false)
                .setContentIntent(createContentIntent(context))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_ALARM) // for alarm category
                .setAutoCancel(true);

        builder.addAction(0, "Stop", stopIntent);
        if (prvToggleStatus) {
            builder.addAction(0, "Snooze", snoozeIntent);
        }

        // The content text uses alarmTime as stored. A label, when set, goes on a line before it,
        // e.g. "Wake up" and then "Your 7:30 AM alarm".
        if (!alarmLabel.isEmpty()) {
            builder.setContentText(alarmLabel + "\n" + "Your " + alarmTime + " alarm");
        } else {
            builder.setContentText("Your " + alarmTime + " alarm");
        }

        // On Android O and later, the channel settings govern sound and importance. The builder
        // priority takes effect only on earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        // Configure vibration
        long[] vibratePattern = {1000, 1000, 1000};
        builder.setVibrate(vibratePattern);

        builder.setDefaults(Notification.DEFAULT_VIBRATE);
        // The light color comes from the app color scheme, with 10 ms on and 2000 ms off. Below O
        // the builder sets the lights; from O on, the channel sets them.
        builder.setLights(AppConfig.getAppColorScheme(), 10, 2000);


        Notification notification = builder.build();

        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification);

        vibrate(context);
    }

    /**
     * Turns the screen on for two seconds so the alarm shows on a locked device. The timed acquire
     * releases the lock by itself.
     */
    private void lightsOnScreenLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "YourApp:WakeLockTag");

        wakeLock.acquire(2000); // Acquire the wake lock for 2 seconds
    }

    /**
     * Gives one 1000 ms vibration at default amplitude, using VibrationEffect from Android O on
     * and the older millisecond call below it.
     */
    private static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(1000);
            }
        }
    }

    /**
     * Registers the high-importance channel, which plays the app's raw alarm_loop_mixdown sound
     * with alarm usage so that it follows the alarm volume. Calling this on every ring does no
     * harm, because re-creating an existing channel only updates its name and description.
     * Changing the sound or lights of an installed channel needs a new channel ID.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Radio Alarm";
            String description = "Channel for Radio Alarm";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);


            int color = AppConfig.getAppColorScheme();
            channel.enableLights(true);
            channel.setLightColor(color);

            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            // Set the sound for the notification channel
            Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/alarm_loop_mixdown");
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            channel.setSound(soundUri, audioAttributes);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Posts the alarm notification again after two minutes, on a java.util.Timer background
     * thread, this time without the Snooze action. Each call creates its own Timer, so two calls
     * give two later posts under the same ID, the second replacing the first.
     */
    public void startTimer(Context context) {
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                prvToggleStatus = false;
                showNotification(context, prvToggleStatus);
            }
        };
        timer.schedule(timerTask, 2 * 60 * 1000); // 2 minutes in milliseconds
    }

    /**
     * The system creates broadcast receivers through a public no-argument constructor.
     */
    public AlarmReceiver() {}

    /**
     * Keeps the low 32 bits of the current millisecond time and drops the sign, so consecutive
     * snoozes get different codes.
     */
    private int getUniqueRequestCode() {

        return Math.abs((int) System.currentTimeMillis());
    }

}
