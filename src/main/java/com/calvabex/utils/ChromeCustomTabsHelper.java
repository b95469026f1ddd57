package com.calvabex.utils;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.calvabex.mflib_common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Prepares/creates and stores Chrome Custom Tabs for fast rendering for when
 * web links are clicked. The whole purpose is to setup some web links before they're used.
 */
public class ChromeCustomTabsHelper {

    /**
     * Binding only targets Chrome, so other browsers never connect and launchUrl returns false.
     */
    private static final String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";

    /**
     * Set to null when the service disconnects, and disconnect() then skips unbinding.
     */
    private CustomTabsServiceConnection serviceConnection = null;
    private boolean isBindingSuccesssful = false;

    // session used to prefetch future urls
    private CustomTabsSession session = null;
    // builder kept for launching urls once the service is connected
    private CustomTabsIntent.Builder builder = null;
    private List<Bundle> futureUriBundles;

    public ChromeCustomTabsHelper(Context context) {
        boolean isCustomTabsEnabled = RemoteConfig.getBoolean("UseCustomTabs");

        // With the flag off, no binding happens and every method becomes a no-op. In that case
        // launchUrl always returns false.
        if (!isCustomTabsEnabled) return; // we don't want to use Chrome Custom Tabs in this app

        serviceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                // Asks the browser process to start ahead of time. Both session and builder exist
                // only after this callback, so calls made before it do nothing.
                client.warmup(0);

                session = client.newSession(null);
                builder = new CustomTabsIntent.Builder()
                        .setStartAnimations(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                        .setExitAnimations(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                        .enableUrlBarHiding()
                        .setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.baseline_arrow_back_white_24dp))
                        .setToolbarColor(AppConfig.getAppColorScheme())
                        .setShowTitle(true);
                // add faux url
                addFutureUrl("https://www.newsapp.example");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceConnection = null;
            }
        };

        isBindingSuccesssful = CustomTabsClient.bindCustomTabsService(context, CUSTOM_TAB_PACKAGE_NAME, serviceConnection);
    }

    // the context is passed per call instead of using the one given to the constructor
    public boolean launchUrl(Context context, String url) {
        if (isBindingSuccesssful && builder != null) {
            try {
                CustomTabsIntent tabsIntent = builder.build();
                tabsIntent.launchUrl(context, Uri.parse(url));

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Passes the whole list as extra hints with no primary url, ordered from most to least likely.
     */
    public void commit() {
        if (futureUriBundles == null) return;

        if (isBindingSuccesssful && builder != null) {
            session.mayLaunchUrl(null, null, futureUriBundles);
        }
    }

    /**
     * Adds a list of web links to urls to the future urls so they will be loaded faster when clicked
     *  for the first time. This does not add duplicate urls, so you don't need to rely on the duplicate
     *  check for whether to call this. Call this to add a list of web links or call the other addFutureUrl
     *  to add single web links. commit() is called from within this method, so for single added urls
     *  you must manually call commit()
     * @param urlList List of urls you want added
     */
    public void addFutureUrls(List<String> urlList) {
        // Duplicate urls are moved to the front instead of being added again. commit() runs once
        // after the whole list.
        if (isBindingSuccesssful && builder != null) {
            for (String url : urlList) { addFutureUrl(url); }
            commit();
        }
    }

    /**
     * Adds a single web link to the list of future urls so they will be load faster when clicked
     *  for the first time. This does not add duplicate urls, so you don't need to rely on the duplicate
     *  check for whether to call this. You need to manually call commit() after adding urls via this
     *  method.
     * NOTE: you should call the method addFutureUrls to add a list of urls, so you don't have to
     *           manually call .commit()
     * @param uri web link we want added
     */
    public void addFutureUrl(String uri) {
        if (isBindingSuccesssful && builder != null) {
            boolean addUrl = true;
            // The first url only creates the list, so there is nothing to check for duplicates
            // yet.
            if (futureUriBundles == null) {
                futureUriBundles = new ArrayList<>();
            } else {
                addUrl = !isDuplicateUrl(uri);
            }

            if (addUrl) {
                Bundle futureEntry = new Bundle(1);
                futureEntry.putParcelable(CustomTabsService.KEY_URL, Uri.parse(uri));
                futureUriBundles.add(futureEntry);
            }
        }
    }

    /**
     * Matches exact strings against Uri.toString(). A hit is moved to index 0 and the loop returns
     * right away, which avoids iterating further over the changed list.
     */
    private boolean isDuplicateUrl(String uri) {
        // compares the url strings of the stored bundles

        for (Bundle futureUrl : futureUriBundles) {
            Uri existingUri = (Uri) futureUrl.getParcelable(CustomTabsService.KEY_URL);

            if (uri.equals(existingUri.toString())) {
                // url exists, move it to top of the List
                futureUriBundles.remove(futureUrl);
                futureUriBundles.add(0, futureUrl);
                return true;
            }
        }

        return false;
    }

    /**
     * Unbinds only while a connection object exists. After a service disconnect, this does
     * nothing.
     */
    public void disconnect(Context context) {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
    }
}
