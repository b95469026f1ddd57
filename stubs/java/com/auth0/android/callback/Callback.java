// Stand-in for the Auth0 Android client (com.auth0.android:auth0 2.x; not served here). Auth0 sign-in is a service
// that is not rebuilt: as the client does on a device without a browser, WebAuthProvider refuses every sign-in
// (AuthenticationException a0.browser_not_available), and the CredentialsManager finds no stored credentials. Logout
// succeeds: there is no sign-in session to end.
package com.auth0.android.callback;

import com.auth0.android.Auth0Exception;

public interface Callback<T, U extends Auth0Exception> {
    void onSuccess(T result);

    void onFailure(U error);
}
