// Stand-in for the Auth0 Android client (com.auth0.android:auth0 2.x; not served here). Auth0 sign-in is a service
// that is not rebuilt: as the client does on a device without a browser, WebAuthProvider refuses every sign-in
// (AuthenticationException a0.browser_not_available), and the CredentialsManager finds no stored credentials. Logout
// succeeds: there is no sign-in session to end.
package com.auth0.android.authentication.storage;

import android.content.Context;

/** Where the client would keep credentials: the app's "com.auth0.authentication.storage" preferences. */
public class SharedPreferencesStorage implements Storage {
    public SharedPreferencesStorage(Context context) {
    }
}
