/*
 * Contract for an Auth0 login connector: log in, log out and validate credentials for an activity,
 * reporting results to an Auth0LoginListener, plus backend authorization from issued tokens;
 * rotation flags mark calls repeated after a configuration change.
 */
package com.calvabex.presenter;

import android.app.Activity;

public interface Auth0LibraryConnector {

    public void doAuth0Login(Activity activity, Auth0LoginListener loginListener, boolean isRotationEvent);
    public void doAuth0Logout(Activity activity, Auth0LoginListener loginListener);
    public void validateAuth0Credentials(Activity activity, Auth0LoginListener loginListener, boolean isRotationEvent);
    public void doWhizBackendAuthorization(String accessToken, String idToken, boolean isNsistEnabled, String planName, String tokenType);
}
