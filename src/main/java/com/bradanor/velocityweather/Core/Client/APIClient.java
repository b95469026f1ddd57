/*
 * Builds request URLs by joining a host, a method path and optional parameters, and signs them
 * once credentials are present. setKeyAndSecret stores the access key and secret. Until both are
 * set, or whenever the credential cannot produce a signature, signURL falls back to the plain
 * unsigned form. The signed form inserts the access key as a path segment and appends the fragment
 * returned by the ICredential.
 */
package com.bradanor.velocityweather.Core.Client;

import android.text.TextUtils;

import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.security.SignatureException;

public class APIClient implements IAPIClient
{
    /**
     * Supplies the signature fragment that buildSignedUrl appends, and is consulted on every
     * signing attempt.
     */
    private ICredential credential;
    private String accessKey;
    private String secretKey;

    public APIClient(ICredential credential)
    {
        this.credential = credential;
    }

    /**
     * Example: host "h/v1", key "K", method "m", no parameters and signedParam "sig=S&ts=T" give
     * "h/v1/K/m?sig=S&ts=T". A slash is added only when the host lacks a trailing one.
     */
    private String buildSignedUrl(String accessKey, String host, String method, APIParameters parameters, String signedParam)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(host);
        if (!host.endsWith(("/")))
        {
            builder.append("/");
        }
        builder.append(accessKey);
        builder.append("/");
        builder.append(method);
        builder.append("?");
        if (parameters != null)
        {
            builder.append(parameters.toString());
            builder.append("&");
        }
        builder.append(signedParam);
        return builder.toString();
    }

    public void setKeyAndSecret(String accessKey, String secretKey)
    {
        Preconditions.checkNotEmpty(accessKey, "accessKey cannot be empty");
        Preconditions.checkNotEmpty(secretKey, "secretKey cannot be empty");

        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    /**
     * Builds a signed URL
     * @param host Base URL of the host
     * @param method API method path to call, should include version and query (ie: nowcasts/40.70/-74.05)
     * @param parameters Additional parameters which compose the query
     * @return Signed URL to perform HTTP call
     */
    public String signURL(String host, String method, APIParameters parameters)
    {
        Preconditions.checkNotEmpty(host, "host cannot be empty");
        Preconditions.checkNotEmpty(method, "method cannot be empty");

        // Empty or unset credentials send the URL out unsigned instead of failing.
        if(TextUtils.isEmpty(accessKey) || TextUtils.isEmpty(secretKey))
        {
            return buildUrl(host, method, parameters);
        }

        try
        {
            String signature = credential.getSignature(accessKey, secretKey);
            return buildSignedUrl(accessKey, host, method, parameters, signature);
        }
        catch (SignatureException e)
        {
            e.printStackTrace();
        }

        // Reached only after a SignatureException, so a signing failure also yields the unsigned
        // URL.
        return buildUrl(host, method, parameters);
    }

    /**
     * Same layout as buildSignedUrl without the access-key segment. The result ends in "?" or,
     * when parameters are given, in "&".
     */
    private String buildUrl(String host, String method, APIParameters parameters)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(host);
        if (!host.endsWith(("/")))
        {
            builder.append("/");
        }
        builder.append(method);
        builder.append("?");
        if (parameters != null)
        {
            builder.append(parameters.toString());
            builder.append("&");
        }
        return builder.toString();
    }
}
