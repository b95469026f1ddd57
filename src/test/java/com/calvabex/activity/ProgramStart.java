package com.calvabex.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.calvabex.alerttable.AlertTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The program's start (run by the README's start command, not by the tests): launches the manifest's launcher
 * intent, or the intent the settings give, against the replacement servers, runs the app to the section front
 * (or to the activity named by start.until) and writes a PNG of each screen and the log into start.out.
 * Settings: start.remoteConfig (Remote Config source, default stubs/data/content/remote-config.json),
 * start.action, start.extras ("key=value;key=i:5;key=b:true"), start.component (an activity class, else the
 * launcher), start.route (an in-app scheme:// route, routed by the app once the section front shows),
 * start.until, start.seconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProgramStart {

    @Test
    public void start() throws Exception {
        StartDriver driver = new StartDriver(new File(System.getProperty("start.out", "target/start")),
                System.getProperty("start.remoteConfig", "stubs/data/content/remote-config.json"));
        Intent intent = StartDriver.launcherIntent();
        String component = System.getProperty("start.component", "");
        if (!component.isEmpty()) {
            intent = new Intent().setClassName(intent.getComponent().getPackageName(), component);
        }
        if (!System.getProperty("start.action", "").isEmpty()) {
            intent.setAction(System.getProperty("start.action"));
        }
        for (String extra : System.getProperty("start.extras", "").split(";")) {
            if (extra.contains("=")) {
                String key = extra.substring(0, extra.indexOf('='));
                String value = extra.substring(extra.indexOf('=') + 1);
                if (value.startsWith("i:")) {
                    intent.putExtra(key, Integer.parseInt(value.substring(2)));
                } else if (value.startsWith("b:")) {
                    intent.putExtra(key, Boolean.parseBoolean(value.substring(2)));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        String route = System.getProperty("start.route", "");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> until = (Class<? extends Activity>) Class.forName(
                System.getProperty("start.until", SectionFrontActivity.class.getName()));
        long millis = Long.getLong("start.seconds", 60) * 1000;
        Activity reached = driver.run(intent, TextUtils.isEmpty(route) ? until : SectionFrontActivity.class, millis);
        if (!TextUtils.isEmpty(route) && reached != null) {
            AlertTable.getSchemeDetails(reached, route);
            for (int i = 0; i < 30; i++) {
                driver.step();
            }
            driver.snapshot(driver.current());
        }
        System.out.println("screens shown: " + driver.shown + "; reached " + reached);
    }
}
