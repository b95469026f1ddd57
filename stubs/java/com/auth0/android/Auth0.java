// Stand-in for the Auth0 Android client: com.auth0.android:auth0 is served, but its dependency
// androidx.core:core-ktx:1.6.0 is not, and a sign-in service gets a plain stand-in either way. As on a device without
// a browser, WebAuthProvider refuses every sign-in, and the CredentialsManager finds no stored credentials. Logout
// succeeds: there is no sign-in session to end.
package com.auth0.android;

import android.content.Context;

/** An Auth0 application, named by the string resources com_auth0_client_id and com_auth0_domain. */
public class Auth0 {
    public Auth0(Context context) {
        for (String name : new String[] {"com_auth0_client_id", "com_auth0_domain"}) {
            if (context.getResources().getIdentifier(name, "string", context.getPackageName()) == 0) {
                throw new IllegalArgumentException("The app has no string resource " + name + " to name its Auth0 application.");
            }
        }
    }
}
