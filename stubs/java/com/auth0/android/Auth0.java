// Stand-in for the Auth0 Android client (com.auth0.android:auth0 2.x; not served here). Auth0 sign-in is a service
// that is not rebuilt: as the client does on a device without a browser, WebAuthProvider refuses every sign-in
// (AuthenticationException a0.browser_not_available), and the CredentialsManager finds no stored credentials. Logout
// succeeds: there is no sign-in session to end.
package com.auth0.android;

import android.content.Context;

/** An Auth0 application: its client id and domain (from the string resources com_auth0_client_id and com_auth0_domain). */
public class Auth0 {
    private final String clientId;
    private final String domain;

    public Auth0(String clientId, String domain) {
        this.clientId = clientId;
        this.domain = domain;
    }

    public Auth0(Context context) {
        this(string(context, "com_auth0_client_id"), string(context, "com_auth0_domain"));
    }

    private static String string(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("The 'R.string." + name + "' value it's not defined in your project's resources file.");
        }
        return context.getString(id);
    }

    public String getClientId() {
        return clientId;
    }

    public String getDomain() {
        return domain;
    }
}
