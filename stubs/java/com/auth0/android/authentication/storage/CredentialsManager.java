// Stand-in for the Auth0 Android client: com.auth0.android:auth0 is served, but its dependency
// androidx.core:core-ktx:1.6.0 is not, and a sign-in service gets a plain stand-in either way. As on a device without
// a browser, WebAuthProvider refuses every sign-in, and the CredentialsManager finds no stored credentials. Logout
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

    public void getCredentials(Callback<Credentials, CredentialsManagerException> callback) {
        callback.onFailure(new CredentialsManagerException("No sign-in has been kept."));
    }

    public void clearCredentials() {
    }
}
