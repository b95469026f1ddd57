/*
 * Drives AlarmReceiver.onReceive directly with the intents the system or a notification would
 * deliver, then checks what it left in Robolectric's shadow AlarmManager and NotificationManager.
 * UserPrefs is written first because the receiver reads the alarm's time, days, label and snooze
 * settings from it when an intent arrives. Both tests single out the alarm whose saved intent
 * carries alarmId 1001, the one a snooze schedules, because that alarm rings at now plus the
 * snooze time rather than at the stored alarm time.
 */
package com.calvabex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    /**
     * Looks up the application's AlarmManager on each call, so it sees whatever the receiver has
     * scheduled by then.
     */
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void bootReArmsEachChosenDayAtTheAlarmTime() {
        UserPrefs.setAlarmValue("2");
        UserPrefs.setAlarmTime("7:30 AM");
        // After sorting, these two days are expected back as Calendar.MONDAY and
        // Calendar.THURSDAY, which are 2 and 5.
        UserPrefs.setSelectedDays("Mon, Thur");
        UserPrefs.setAlarmLabel("");
        Context app = RuntimeEnvironment.getApplication();

        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // a snoozed ring re-arms no other day
        new AlarmReceiver().onReceive(app, new Intent("ACTION_SNOOZE"));
        // Delivers the saved intent of the snooze alarm (alarmId 1001) as if it had rung.
        // findFirst().get() throws NoSuchElementException if the snooze scheduled nothing, so the
        // test also fails in that case.
        new AlarmReceiver().onReceive(app, shadowOf(alarms().getScheduledAlarms().stream().filter(alarm ->
                shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarmId", 0) == 1001).findFirst().get().operation).getSavedIntent());

        List<Integer> days = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // The snooze alarm is skipped because it rings at now plus the snooze time, not at
            // 7:30.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarmId", 0) == 1001) {
                continue;
            }
            // Calendar.getInstance uses the default time zone, so the hour and minute are checked
            // in local time, as the alarm time was given.
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, at.get(Calendar.MINUTE));
            // Must be in the future, so a chosen day that has already passed this week has to roll
            // over to next week.
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
            days.add(at.get(Calendar.DAY_OF_WEEK));
        }
        // The scheduled order follows trigger time. On a Wednesday, for example, Thursday would
        // come before Monday, so the list is sorted into natural order before comparing.
        days.sort(null);
        // Comparing whole lists also fails if a day is missing, duplicated or extra.
        assertEquals(java.util.Arrays.asList(Calendar.MONDAY, Calendar.THURSDAY), days);
    }

    @Test
    public void snoozeOfAOneTimeAlarmRingsAgainAfterItsMinutesWithItsLabel() {
        // a one-time alarm as the alarm page saves it, with snooze on
        UserPrefs.setAlarmValue("1");
        UserPrefs.setAlarmTime("7:30 AM");
        UserPrefs.setAlarmLabel("Wake up");
        UserPrefs.setSnoozeToggle(true);
        UserPrefs.setSnoozeTime("10 mins");
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An intent with no action that targets the receiver, carrying the alarm's id, makes it
        // ring and post its notification.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("alarmId", 9));
        // The Snooze button is expected as the second action of the first posted notification.
        Notification.Action snoozeAction = shadowOf(notifications).getAllNotifications().get(0).actions[1];
        assertEquals("Snooze", snoozeAction.title.toString());
        // Captured before the snooze is pressed, so the expected trigger is roughly before +
        // 600000.
        long before = System.currentTimeMillis();

        new AlarmReceiver().onReceive(app, shadowOf(snoozeAction.actionIntent).getSavedIntent());

        ShadowAlarmManager.ScheduledAlarm snooze = alarms().getNextScheduledAlarm();
        // "10 mins" is 10 × 60 × 1000 = 600000 ms, with 5 s allowed for the time the receiver
        // takes.
        assertTrue(Math.abs(snooze.triggerAtTime - before - 600000) < 5000);
        assertEquals(1001, shadowOf(snooze.operation).getSavedIntent().getIntExtra("alarmId", 0));
        new AlarmReceiver().onReceive(app, shadowOf(snooze.operation).getSavedIntent());
        // The snoozed ring posts a notification whose text starts with the label, then a newline,
        // then the original alarm time.
        assertTrue(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString()
                .startsWith("Wake up\nYour 7:30 AM alarm"));
    }
}
