// Stand-in for the Auth0 Android client: com.auth0.android:auth0 is served, but its dependency
// androidx.core:core-ktx:1.6.0 is not, and a sign-in service gets a plain stand-in either way. As on a device without
// a browser, WebAuthProvider refuses every sign-in, and the CredentialsManager finds no stored credentials. Logout
// succeeds: there is no sign-in session to end.
package com.auth0.android.authentication;

import com.auth0.android.Auth0Exception;

public class AuthenticationException extends Auth0Exception {
    private final String code;
    private final String description;

    public AuthenticationException(String code, String description) {
        super("Sign-in failed: " + description);
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
