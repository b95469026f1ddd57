/*
 * Reads and writes the user's push, sound and vibration switches in UserPrefs. Each setter stores
 * the pushEnabled or pushDisabled integer resource, and each getter reports enabled whenever the
 * stored value is anything other than -1; PushMessageHandler consults the sound and vibration
 * checks when building a notification.
 */
package com.calvabex.pushnotification;

import android.content.Context;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

public class WhizFCMInterface
{
    public static boolean isPushEnabled(Context context)
    {
        Utils.logPush("WhizFCMInterface.isPushEnabled()");
        // Any stored value except -1 counts as enabled, so the result depends on those resource
        // values and on what UserPrefs returns when nothing has been stored yet.
        return new UserPrefs(context).getWhizPushEnabled() != -1;
    }

    public static void setPushEnabled(Context context, boolean enablePush)
    {
        Utils.logPush("WhizFCMInterface.setPushEnabled() " + enablePush);
        UserPrefs prefs = new UserPrefs(context);
        // The stored value is the resource integer rather than a boolean, which is also what
        // PushMessageHandler.isPushEnabled compares against.
        int enable = context.getResources().getInteger(enablePush ? R.integer.pushEnabled : R.integer.pushDisabled);
        prefs.setWhizPushEnabled(enable);
    }

    public static boolean isSoundEnabled(Context context)
    {
        Utils.logPush("WhizFCMInterface.isSoundEnabled()");
        return new UserPrefs(context).getWhizPushSoundEnabled() != -1;
    }

    public static void setSoundEnabled(Context context, boolean enableSound)
    {
        Utils.logPush("WhizFCMInterface.setSoundEnabled() " + enableSound);
        UserPrefs prefs = new UserPrefs(context);
        // Sound uses the same pair of integer resources as the push switch.
        int enable = context.getResources().getInteger(enableSound ? R.integer.pushEnabled : R.integer.pushDisabled);
        prefs.setWhizPushSoundEnabled(enable);
    }

    public static boolean isVibrationEnabled(Context context)
    {
        Utils.logPush("WhizFCMInterface.isVibrationEnabled()");
        return new UserPrefs(context).getWhizPushVibrationEnabled() != -1;
    }

    public static void setVibrationEnabled(Context context, boolean enableVibration)
    {
        Utils.logPush("WhizFCMInterface.setVibrationEnabled()" + enableVibration);
        UserPrefs prefs = new UserPrefs(context);
        // Vibration likewise stores pushEnabled or pushDisabled, read back by isVibrationEnabled.
        int enable = context.getResources().getInteger(enableVibration ? R.integer.pushEnabled : R.integer.pushDisabled);
        prefs.setWhizPushVibrationEnabled(enable);
    }
}
