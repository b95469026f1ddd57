// Stand-in for the Auth0 Android client (com.auth0.android:auth0 2.x; not served here). Auth0 sign-in is a service
// that is not rebuilt: as the client does on a device without a browser, WebAuthProvider refuses every sign-in
// (AuthenticationException a0.browser_not_available), and the CredentialsManager finds no stored credentials. Logout
// succeeds: there is no sign-in session to end.
package com.auth0.android.authentication.storage;

import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.callback.Callback;
import com.auth0.android.result.Credentials;

/** Keeps the credentials of a sign-in; none can be had here, so it never has any. */
public class CredentialsManager {
    public CredentialsManager(AuthenticationAPIClient apiClient, Storage storage) {
    }

    /** Keeps nothing: no sign-in hands out credentials here. */
    public void saveCredentials(Credentials credentials) {
    }

    public boolean hasValidCredentials() {
        return false;
    }

    public void getCredentials(Callback<Credentials, CredentialsManagerException> callback) {
        callback.onFailure(new CredentialsManagerException("No Credentials were previously set."));
    }

    public void clearCredentials() {
    }
}
