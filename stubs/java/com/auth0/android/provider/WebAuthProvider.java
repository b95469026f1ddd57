// Stand-in for the Auth0 Android client (com.auth0.android:auth0 2.x; not served here). Auth0 sign-in is a service
// that is not rebuilt: as the client does on a device without a browser, WebAuthProvider refuses every sign-in
// (AuthenticationException a0.browser_not_available), and the CredentialsManager finds no stored credentials. Logout
// succeeds: there is no sign-in session to end.
package com.auth0.android.provider;

import android.content.Context;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.callback.Callback;
import com.auth0.android.result.Credentials;

/** The browser sign-in (universal login) of an Auth0 application, and its logout. */
public final class WebAuthProvider {
    private WebAuthProvider() {
    }

    public static Builder login(Auth0 account) {
        return new Builder();
    }

    public static LogoutBuilder logout(Auth0 account) {
        return new LogoutBuilder();
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder withScheme(String scheme) {
            return this;
        }

        public Builder withScope(String scope) {
            return this;
        }

        public Builder withAudience(String audience) {
            return this;
        }

        /** Refused: no sign-in service (browser) is available. */
        public void start(Context context, Callback<Credentials, AuthenticationException> callback) {
            callback.onFailure(new AuthenticationException("a0.browser_not_available",
                    "No compatible Browser application is installed."));
        }
    }

    public static final class LogoutBuilder {
        private LogoutBuilder() {
        }

        public LogoutBuilder withScheme(String scheme) {
            return this;
        }

        /** Succeeds: there is no sign-in session to end. */
        public void start(Context context, Callback<Void, AuthenticationException> callback) {
            callback.onSuccess(null);
        }
    }
}
