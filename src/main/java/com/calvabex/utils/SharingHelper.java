/*
 * Builds a plain-text ACTION_SEND intent from fields set through chained setters and wraps it in a
 * system chooser. The chooser carries a broadcast PendingIntent aimed at the nested receiver, and
 * that PendingIntent holds copies of the fields as extras. When the user picks a target, the
 * receiver works out that app's label and logs the share through three analytics calls. Setters
 * must be called before share(), because share() reads the fields at that moment.
 */
package com.calvabex.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;

/**
 * <code>SharingHelper</code> opens a share chooser and logs the target the user picked.
 */
public class SharingHelper {

    private Context mContext;
    /**
     * Each of these is null until its setter is called, and share() then passes that null on into
     * the text and extras.
     */
    private String mTitle, mContentType, mSubject, mUrl, mImageUrl, mSectionName,
            mSearchTerm;

    public SharingHelper(Context context) {
        mContext = context;
    }

    public SharingHelper setTitle(String title) {
        mTitle = title;
        return this;
    }

    public SharingHelper setContentType(String contentType) {
        mContentType = contentType;
        return this;
    }

    public SharingHelper setSubject(String subject) {
        mSubject = subject;
        return this;
    }

    public SharingHelper setContentUrl(String url) {
        mUrl = url;
        return this;
    }

    public SharingHelper setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
        return this;
    }

    public SharingHelper setSectionName(String sectionName) {
        mSectionName = sectionName;
        return this;
    }

    public SharingHelper setSearchTerm(String searchTerm) {
        mSearchTerm = searchTerm;
        return this;
    }

    public void share() {
        Intent intent = new Intent();
        intent.setType("text/plain");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setAction(Intent.ACTION_SEND);

        String appName = Utils.getAppName(mContext);
        // Any value given to setSubject is replaced here, so the subject sent and logged always
        // reads "Article from " plus the app name.
        mSubject = "Article from " + appName;
        intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);

        String emailExtra = "\n******\n\nDownload " + appName + " app now.\nPlay Store Link: http://play.google.com/store/apps/details?id=" + mContext.getPackageName();

        // The title and URL are concatenated directly, so an unset title shows up in the shared
        // text as "null".
        intent.putExtra(Intent.EXTRA_TEXT, "Title:\n" + mTitle + "\n\nLink:\n" + mUrl + "\n\n(Sent from " + appName + ")\n" + emailExtra);

        // The receiver is notified with the chosen target so the share can be logged
        Intent receiverIntent = new Intent(mContext, SharingBroadcastReceiver.class);
        receiverIntent.putExtra("title", mTitle);
        receiverIntent.putExtra("contentType", mContentType);
        receiverIntent.putExtra("subject", mSubject);
        receiverIntent.putExtra("contentUrl", mUrl);
        receiverIntent.putExtra("imageUrl", mImageUrl);
        receiverIntent.putExtra("sectionName", mSectionName);
        receiverIntent.putExtra("searchTerm", mSearchTerm);
        // Request code 999 is fixed and FLAG_UPDATE_CURRENT is used, so each call to share()
        // replaces the extras held by any earlier pending broadcast with the latest values.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 999, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Passing an IntentSender makes the system send that broadcast with EXTRA_CHOSEN_COMPONENT
        // once a target is chosen; a null chooser title leaves the default title in place.
        Intent shareIntent = Intent.createChooser(intent, null, pendingIntent.getIntentSender());

        mContext.startActivity(shareIntent);
    }

    public static class SharingBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
            // Without a chosen component nothing is logged at all.
            if (chosen != null) {
                String appLabel = "";

                try {
                    PackageManager pm = context.getApplicationContext().getPackageManager();
                    // If the package cannot be looked up, the exception is caught and appLabel
                    // stays empty.
                    ApplicationInfo ai = pm.getApplicationInfo(chosen.getPackageName(), 0);
                    if (ai != null) {
                        // The label, not the package name, is what gets logged as the share method.
                        appLabel = String.valueOf(pm.getApplicationLabel(ai));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // An empty or missing label is logged as "Unknown" rather than as an empty string.
                String method = TextUtils.isEmpty(appLabel) ? "Unknown" : appLabel;
                String title = intent.getStringExtra("title");
                String contentType = intent.getStringExtra("contentType");
                // The subject and image URL are read but their values are discarded.
                intent.getStringExtra("subject");
                String contentUrl = intent.getStringExtra("contentUrl");
                intent.getStringExtra("imageUrl");
                String sectionName = intent.getStringExtra("sectionName");
                String searchTerm = intent.getStringExtra("searchTerm");

                FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder("ContentShared")
                        .add(FBAnalytics.Param.CONTENT_URL, contentUrl)
                        .add("content_type", contentType);
                // Title and section name are added only when present, while the content URL and
                // content type are always added, even when null.
                if (title != null)
                    builder.add(FBAnalytics.Param.ARTICLE_TITLE, title);
                if (sectionName != null)
                    builder.add(FBAnalytics.Param.SECTION_NAME, sectionName);
                builder.add("method", method);
                FBAnalytics.logEvent(builder.build());

                // The same method label and URL also go to the two other loggers; the Google
                // logger additionally gets the section name and search term.
                Analytics.logSocialEvent(method, contentUrl);

                WhizGoogleAnalytics.logSocialEvent(method, contentUrl, sectionName, searchTerm);
            }
        }
    }
}
