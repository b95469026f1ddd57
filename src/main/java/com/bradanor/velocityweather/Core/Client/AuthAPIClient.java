/*
 * Exchanges an app key and shared secret for an access key and secret through an asynchronous JSON
 * POST. requestAuth puts the secret into a JSON body, posts it to a URL built from the key, and on
 * success reads the "key" and "secret" fields back. After the argument checks, each failure ends
 * in reportError, which hands the callback an Error with a fixed message.
 */
package com.bradanor.velocityweather.Core.Client;

import com.bradanor.velocityweather.Core.APICallback;
import com.bradanor.velocityweather.Core.Client.Operations.JSONObjectOperation;
import com.bradanor.velocityweather.Utilities.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthAPIClient
{
    public interface Callback
    {
        void onResponse(String key, String secret);
        void onError(Error error);
    }

    public void requestAuth(String key, String secret, final Callback callback)
    {
       Preconditions.checkNotNull(key, "appKey cannot be null");
       Preconditions.checkNotNull(secret, "openSharedSecret cannot be null");
       Preconditions.checkNotNull(callback, "callback cannot be null");

        // The app key becomes the path segment before "/sharedkey" on the fixed secure host.
        String url = String.format("%s%s/sharedkey", "https://secure.velocityweather.com/v1/", key);

        JSONObject body = buildAuthBody(secret);
        if(body == null)
        {
            reportError("Invalid key and secret", callback);
            return;
        }

        new JSONObjectOperation().postJsonRequestAsync(url, body, new APICallback<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {
                    // A response missing either field throws JSONException and is reported as an
                    // incorrect response instead of reaching onResponse.
                    String key = response.getString("key");
                    String secret = response.getString("secret");
                    callback.onResponse(key, secret);
                }
                catch (JSONException e)
                {
                    reportError("AuthAPI client returns an incorrect response", callback);
                }
            }

            @Override
            public void onError(Error error)
            {
                // The transport error itself is dropped, and the caller sees only the generic
                // message.
                reportError("Invalid key and secret", callback);
            }
        });
    }

    private void reportError(String error, Callback callback)
    {
        Preconditions.checkNotNull(error, "message cannot be null");
        Preconditions.checkNotNull(callback, "callback cannot be null");

        callback.onError(new Error(error));
    }

    /**
     * Returns null only if JSONObject.put rejects the value, which requestAuth reports as an
     * invalid key and secret.
     */
    private JSONObject buildAuthBody(String secret)
    {
        Preconditions.checkNotNull(secret, "openSharedSecret cannot be null");

        try
        {
            JSONObject body = new JSONObject();
            body.put("open_shared_key_secret", secret);
            return body;
        }
        catch (JSONException e)
        {
            return null;
        }
    }
}
