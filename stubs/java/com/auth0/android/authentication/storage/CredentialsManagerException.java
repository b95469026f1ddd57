// Stand-in for the Auth0 Android client (com.auth0.android:auth0 2.x; not served here). Auth0 sign-in is a service
// that is not rebuilt: as the client does on a device without a browser, WebAuthProvider refuses every sign-in
// (AuthenticationException a0.browser_not_available), and the CredentialsManager finds no stored credentials. Logout
// succeeds: there is no sign-in session to end.
package com.auth0.android.authentication.storage;

import com.auth0.android.Auth0Exception;

public class CredentialsManagerException extends Auth0Exception {
    public CredentialsManagerException(String message) {
        super(message);
    }
}
