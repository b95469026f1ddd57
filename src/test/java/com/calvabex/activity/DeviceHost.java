package com.calvabex.activity;

import android.app.Application;
import android.provider.Settings;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;

/**
 * The host part of the program's start: what the device and its services do for the app's process, which
 * Robolectric leaves out. The device has an id (ANDROID_ID); Android creates the process-lifecycle provider that
 * lifecycle-process declares (the app's foreground/background events); FCM answers the app's instance-id requests with
 * the device's push token ({@link InstanceIds}, registered in src/test/resources/robolectric.properties; Play services,
 * which would answer them, are missing here). Used by {@link StartDriver} and by the weather SDK's tests.
 */
public final class DeviceHost {
    public static final String DEVICE_ID = "5e1f0c3a9b7d2468";
    public static final String PUSH_TOKEN = "fcm-token-5e1f0c3a9b7d2468";
    /** The application that the process-lifecycle provider was created for (a new one in each test). */
    private static Application lifecycleApp;

    private DeviceHost() {
    }

    /** Does for the application's process what the device does. */
    public static void start(Application app) throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        if (lifecycleApp != app) {
            // as in a new process: no activity of the app started or resumed yet
            Object owner = ProcessLifecycleOwner.get();
            for (String[] field : new String[][] {{"mStartedCounter", "0"}, {"mResumedCounter", "0"}, {"mPauseSent", "true"},
                    {"mStopSent", "true"}}) {
                Field counter = ProcessLifecycleOwner.class.getDeclaredField(field[0]);
                counter.setAccessible(true);
                counter.set(owner, field[1].equals("0") ? 0 : true);
            }
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, app.getPackageName() + ".lifecycle-process");
            lifecycleApp = app;
        }
    }

    /** FCM's instance id on this device: its push token. */
    @Implements(FirebaseInstanceId.class)
    public static class InstanceIds {
        @Implementation
        protected Task<InstanceIdResult> getInstanceId() {
            return Tasks.forResult(new InstanceIdResult() {
                public String getId() {
                    return DEVICE_ID;
                }

                public String getToken() {
                    return PUSH_TOKEN;
                }
            });
        }
    }
}
