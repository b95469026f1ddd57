package com.calvabex.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.graphics.Canvas;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.media.MediaBrowserServiceCompat;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.measurement.AppMeasurementService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.obdaro.android.mln.MLN_7aaf37e89f509a9096bb55d921846ff2.R;

import stubs.servers.AlertsApiServer;
import stubs.servers.BackgroundImages;
import stubs.servers.ContentServer;
import stubs.servers.WeatherApiServer;

/**
 * Runs the app under Robolectric as Android would: starts the replacement servers (content, weather API, alerts API;
 * the last two with the keys of the app's resources) with a Remote Config source,
 * launches an intent, lets the main looper and the app's own threads run, starts each activity the app starts in one
 * task as the intent's flags and the manifest's launch mode say (handing results back to an activity that asked for
 * one), and writes a PNG of each screen it shows (decor view drawn into a bitmap, native graphics) and the log into a
 * folder.
 */
public final class StartDriver {
    final List<Activity> shown = new ArrayList<>();
    /** The intents the app handed to other apps (mail, dialer, browser …), oldest first. */
    final List<Intent> leftToOthers = new ArrayList<>();
    private final File outDir;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Boolean> forResult = new ArrayList<>();
    private final ServiceController<? extends Service> audio;

    public StartDriver(File outDir, String remoteConfig) throws Exception {
        this.outDir = outDir;
        outDir.mkdirs();
        for (File old : outDir.listFiles()) {
            old.delete();
        }
        System.setProperty("firebase.remoteconfig.source", remoteConfig);
        // a new source is read at once (the app's statics outlive a test in Robolectric's sandbox)
        Field instance = FirebaseRemoteConfig.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // as in a new process, no section is shown yet (the section front skips a section it shows already)
        com.calvabex.model.SectionContentModel.getInstance().destroy();
        // as in a new process (named after the package), the manifest's start-up provider starts WorkManager anew
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication.setProcessName(app.getPackageName());
        app.getApplicationInfo().processName = app.getPackageName();
        // the permissions that Android grants the app at install
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        // a validated Wi-Fi network, as a device online has
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        // WorkManager, the start-up provider that starts it, and the analytics client with its measurement core (17.4.0's
        // names) start anew, as in a new process: an earlier test's core stops answering some minutes after its service goes
        for (Field old : new Field[] {WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"),
                WorkManagerImpl.class.getDeclaredField("sDefaultInstance"), AppInitializer.class.getDeclaredField("sInstance"),
                FirebaseAnalytics.class.getDeclaredField("zza"),
                Class.forName("com.google.android.gms.internal.measurement.zzz").getDeclaredField("zzb"),
                Class.forName("com.google.android.gms.measurement.internal.zzfw").getDeclaredField("zzb")}) {
            old.setAccessible(true);
            old.set(null, null);
        }
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // the device's id, the process-lifecycle provider and the push token that FCM hands the app
        DeviceHost.start(app);
        ContentServer.start();
        BackgroundImages.start();
        WeatherApiServer.start(new File("stubs/data/weather"), app.getString(R.string.baron_forecast_public_key),
                app.getString(R.string.baron_forecast_private_key));
        AlertsApiServer.start(new File("stubs/data/alerts"), app.getString(R.string.baron_app_key),
                app.getString(R.string.baron_alert_shared_secret_key));
        // no browser with a custom-tabs service is installed: binding one fails, as on such a device
        shadowOf(app).declareActionUnbindable(androidx.browser.customtabs.CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        // nor the Play Store, whose in-app review service Play Core binds
        shadowOf(app).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
        // the app's media browser service, created and handed to a screen that binds it, as Android does
        audio = Robolectric.buildService(com.calvabex.audio.AudioService.class).create();
        Intent browse = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(new ComponentName(app, audio.get().getClass()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(browse, browse.getComponent(), audio.get().onBind(browse));
        // the analytics client's measurement service (the app's own process, as without Play services)
        Intent measurement = new Intent("com.google.android.gms.measurement.START")
                .setComponent(new ComponentName(app, AppMeasurementService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(measurement, measurement.getComponent(),
                Robolectric.buildService(AppMeasurementService.class).create().get().onBind(measurement));
    }

    /** Ends the audio service as Android does when the app goes, and runs what it handed to the main thread. */
    void stopAudio() throws Exception {
        audio.destroy();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent of the manifest's launcher activity. */
    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Starts the intent's activity and runs until an activity of the class is shown and settled, or time is up. */
    public Activity run(Intent intent, Class<? extends Activity> until, long timeoutMs) throws Exception {
        start(intent, false);
        return runUntil(until, timeoutMs);
    }

    Activity runUntil(Class<? extends Activity> until, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        long settled = 0;
        while (System.currentTimeMillis() < end) {
            step();
            if (until.isInstance(current()) && ++settled >= 15) {
                break;
            } else if (!until.isInstance(current())) {
                settled = 0;
            }
        }
        snapshot(current());
        return until.isInstance(current()) ? current() : null;
    }

    /** Runs the looper and the app's threads for a moment, then follows what the app started or finished. */
    void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(100);
        Application app = RuntimeEnvironment.getApplication();
        Activity top = current();
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null && top != null) {
            next = shadowOf(top).getNextStartedActivity();
        }
        if (next != null) {
            ShadowActivity.IntentForResult forResult = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
            snapshot(top);
            start(next, forResult != null && forResult.intent.filterEquals(next));
        } else if (top != null && top.isFinishing()) {
            snapshot(top);
            stack.get(stack.size() - 1).pause().stop();
            destroy(stack.size() - 1);
            if (current() != null) {
                stack.get(stack.size() - 1).restart().resume();
            }
        }
    }

    /** Destroys the stopped, finishing activity at the index, handing its result to the one below if it asked for one. */
    private void destroy(int index) {
        ActivityController<? extends Activity> done = stack.remove(index);
        done.destroy();
        if (forResult.remove(index) && index > 0) {
            shadowOf(stack.get(index - 1).get()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(),
                    shadowOf(done.get()).getResultIntent());
        }
    }

    /** Runs the looper and the app's threads for the given number of steps. */
    void steps(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            step();
        }
    }

    /** Runs the looper and the app's threads until the condition holds, or about a hundred steps pass. */
    public void until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            step();
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, boolean wantsResult) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        if (intent.getComponent() == null && (target == null || !target.activityInfo.packageName.equals(app.getPackageName()))) {
            Log.i("StartDriver", "left to another app: " + intent);
            leftToOthers.add(intent);
            return;
        }
        if (intent.getComponent() == null) {
            intent.setClassName(app, target.activityInfo.name);
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity below = current();
        if (below != null) {
            stack.get(stack.size() - 1).pause().stop();
        }
        // the task as Android keeps it for the flags the app uses: NEW_TASK|CLEAR_TASK ends the whole task; CLEAR_TOP
        // ends what stands above an existing instance, and the instance too unless it takes the intent as single-top;
        // REORDER_TO_FRONT brings an existing one to the top; a single-top one on top takes the intent
        int flags = intent.getFlags();
        int launchMode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || launchMode != ActivityInfo.LAUNCH_MULTIPLE;
        int existing = stack.size() - 1;
        while (existing >= 0 && stack.get(existing).get().getClass() != cls) {
            existing--;
        }
        int clearTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        if ((flags & clearTask) == clearTask) {
            existing = -1;
            while (!stack.isEmpty()) {
                destroy(stack.size() - 1);
            }
        } else if (existing >= 0 && ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || launchMode == ActivityInfo.LAUNCH_SINGLE_TASK)) {
            while (stack.size() > existing + 1) {
                destroy(stack.size() - 1);
            }
            if (!singleTop) {
                destroy(existing);
                existing = -1;
            }
        } else if (existing >= 0 && (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            stack.add(stack.remove(existing));
            forResult.add(forResult.remove(existing));
        } else if (existing < stack.size() - 1 || !singleTop) {
            existing = -1;
        }
        ActivityController<? extends Activity> controller;
        if (existing >= 0) {
            controller = stack.get(stack.size() - 1);
            controller.newIntent(intent).restart().resume();
        } else {
            controller = Robolectric.buildActivity(cls, intent);
            stack.add(controller);
            forResult.add(wantsResult);
            controller.setup();
        }
        shown.add(controller.get());
        // one that finished itself while starting this one (the splash screen) goes once this one is shown
        for (int i = 0; below != null && below.isFinishing() && i < stack.size(); i++) {
            if (stack.get(i).get() == below) {
                destroy(i);
            }
        }
    }

    /** Ends every activity still shown, newest first, as the end of the app's process would. */
    public void finishAll() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            forResult.remove(forResult.size() - 1);
            done.get().finish();
            done.pause().stop().destroy();
        }
    }

    /** Writes the activity's screen as NN-Name.png and the log so far as log.txt. */
    void snapshot(Activity activity) throws IOException {
        if (activity != null && activity.getWindow() != null) {
            View decor = activity.getWindow().getDecorView();
            if (decor.getWidth() > 0 && decor.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                String name = String.format("%02d-%s.png", outDir.list((d, n) -> n.endsWith(".png")).length + 1,
                        activity.getClass().getSimpleName());
                try (FileOutputStream out = new FileOutputStream(new File(outDir, name))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            log.append("VDIWEA".charAt(item.type - 2)).append(' ').append(item.tag).append(": ").append(item.msg)
                    .append(item.throwable != null ? " " + item.throwable : "").append('\n');
        }
        try (FileOutputStream out = new FileOutputStream(new File(outDir, "log.txt"))) {
            out.write(log.toString().getBytes("UTF-8"));
        }
    }
}
