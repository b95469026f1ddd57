/*
 * Static helpers that tie an activity or context to the shared Cast context.
 * isChromeCastConfigured combines a resource flag with Play Services availability, and each
 * listener helper touches CastContext only when that check passes. Every helper catches any
 * exception and only prints its stack trace, so callers get no error signal. A listener must be
 * removed with the same instance that was added.
 */
package com.calvabex.castutils;

import android.app.Activity;
import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.PlayServices;

public class ChromeCastUtils {

    /**
     * Finds the route button in the activity's layout, tints it, then hands it to the Cast button
     * factory. If any step throws, it returns null instead, so callers must check the result.
     */
    public static MediaRouteButton setUpChromecastButton(Activity activity, boolean useContrastColor) {
        try {
            MediaRouteButton mMediaRouteButton = (MediaRouteButton) activity.findViewById(R.id.media_route_button);
            UIUtils.setAppColor(activity, mMediaRouteButton, useContrastColor);
            CastButtonFactory.setUpMediaRouteButton(activity, mMediaRouteButton);
            return mMediaRouteButton;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isChromeCastConfigured(Context context) {
        // The flag is tested first, so Play Services is not queried at all when casting is turned
        // off in resources.
        return context.getResources().getBoolean(R.bool.useChromeCast) && PlayServices.available(context);
    }

    public static void setCastStateListener(Context context, CastStateListener listener) {
        try {
            if(isChromeCastConfigured(context)) {
                // Any exception while obtaining the shared context or adding the listener is
                // printed and dropped here.
                CastContext.getSharedInstance(context).addCastStateListener(listener);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }


    public static void removeCastStateListener(Context context, CastStateListener listener) {
        try {
            if(isChromeCastConfigured(context)) {
                CastContext.getSharedInstance(context).removeCastStateListener(listener);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void setSessionManagerListener(Context context, SessionManagerListener listener) {
        try {
            if(isChromeCastConfigured(context)) {
                // Session listeners are registered on the session manager rather than on the
                // context, so removal below follows the same path.
                CastContext.getSharedInstance(context).getSessionManager().addSessionManagerListener(listener);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }


    public static void removeSessionManagerListener(Context context, SessionManagerListener listener) {
        try {
            if(isChromeCastConfigured(context)) {
                CastContext.getSharedInstance(context).getSessionManager().removeSessionManagerListener(listener);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
