// Stand-in for the Auth0 Android client: com.auth0.android:auth0 is served, but its dependency
// androidx.core:core-ktx:1.6.0 is not, and a sign-in service gets a plain stand-in either way. As on a device without
// a browser, WebAuthProvider refuses every sign-in, and the CredentialsManager finds no stored credentials. Logout
// succeeds: there is no sign-in session to end.
package com.auth0.android.provider;

import android.content.Context;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.callback.Callback;
import com.auth0.android.result.Credentials;

/** The browser sign-in of an Auth0 application, and its logout. */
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

        /** Refused: no sign-in service (browser) is available. */
        public void start(Context context, Callback<Credentials, AuthenticationException> callback) {
            callback.onFailure(new AuthenticationException("no_browser", "there is no browser here to show the sign-in page"));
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
