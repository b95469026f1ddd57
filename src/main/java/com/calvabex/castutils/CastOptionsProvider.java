/*
 * Builds the Cast framework configuration through the OptionsProvider hook. The receiver
 * application id comes from a string resource, and both the media notification and the expanded
 * controller open ExpandedControlsActivity.
 */
package com.calvabex.castutils;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.calvabex.activity.ExpandedControlsActivity;
import com.calvabex.mflib_common.R;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        // Tapping the media notification opens the same activity that the expanded controller
        // uses, so both entry points lead to one screen.
        NotificationOptions notificationOptions =
                new NotificationOptions.Builder().setTargetActivityClassName(ExpandedControlsActivity.class.getName()).build();

        CastMediaOptions mediaOptions = new CastMediaOptions.Builder().setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(
                        ExpandedControlsActivity.class.getName()).build();
        // The receiver id is read from resources on each call, so it can vary by resource
        // configuration without code changes.
        return new CastOptions.Builder().setReceiverApplicationId(context.getString(R.string.chrome_app_id))
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returns null, so no session providers are added beyond the Cast one.
        return null;
    }
}
