// Stand-in for the Auth0 Android client (com.auth0.android:auth0 2.x; not served here). Auth0 sign-in is a service
// that is not rebuilt: as the client does on a device without a browser, WebAuthProvider refuses every sign-in
// (AuthenticationException a0.browser_not_available), and the CredentialsManager finds no stored credentials. Logout
// succeeds: there is no sign-in session to end.
package com.auth0.android.result;

import java.util.Date;

/** The tokens of a sign-in. */
public class Credentials {
    private final String idToken;
    private final String accessToken;
    private final String type;
    private final String refreshToken;
    private final Date expiresAt;
    private final String scope;

    public Credentials(String idToken, String accessToken, String type, String refreshToken, Date expiresAt, String scope) {
        this.idToken = idToken;
        this.accessToken = accessToken;
        this.type = type;
        this.refreshToken = refreshToken;
        this.expiresAt = expiresAt;
        this.scope = scope;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getType() {
        return type;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Date getExpiresAt() {
        return expiresAt;
    }

    public String getScope() {
        return scope;
    }
}
