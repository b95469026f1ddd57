/*
 * Computes HMAC-SHA1 signatures over "accessKey:timestamp", keyed by the secret, and caches the
 * latest one. getSignature rounds the clock to ten-minute steps, so repeated calls within one step
 * with the same key and secret reuse the cached value. It returns the signature and timestamp as
 * "sig=...&ts=..." for APIClient to append. The method is synchronized so that the three cache
 * fields are always updated together.
 */
package com.bradanor.velocityweather.Core.Client;

import android.util.Base64;

import com.bradanor.velocityweather.Utilities.Preconditions;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Credential implements ICredential
{
    private long cachedTimestamp;
    private String cachedSignature;
    /**
     * Objects.hash of the key and secret, so a change to either credential forces a new signature.
     */
    private int cachedHash;

    // Rounds the current time to the nearest 10-minute boundary, in seconds
    long currentTimestamp()
    {
        // Example: now = 1,000,250,000 ms leaves a remainder of 50,000 ms past a boundary. That is
        // below the 300,000 midpoint, so the result is 1,000,200 seconds; a remainder of 400,000
        // would round up instead.
        long now = System.currentTimeMillis();
        long rounded = now % 600000;
        if (rounded  < 300000)
        {
            return (now - rounded) / 1000;
        }
        else
        {
            return (now + (600000 - rounded)) / 1000;
        }
    }

    public synchronized String getSignature(String accessKey, String secretKey) throws SignatureException
    {
        long timestamp = currentTimestamp();
        int hash = Objects.hash(accessKey, secretKey);
        if (timestamp != cachedTimestamp || cachedSignature == null || hash != cachedHash)
        {
            cachedTimestamp = timestamp;
            cachedSignature = computeSignature(accessKey, secretKey, timestamp);
            cachedHash = hash;
        }

        return "sig=" + cachedSignature + "&ts=" + cachedTimestamp;
    }

    String computeSignature(String accessKey, String secretKey, final long timestamp) throws SignatureException
    {
        Preconditions.checkNotEmpty(accessKey, "key cannot be empty");
        Preconditions.checkNotEmpty(secretKey, "secret cannot be empty");
        try
        {
            final Charset UTF8 = Charset.forName("UTF-8");
            SecretKeySpec signingKey = new SecretKeySpec(secretKey.getBytes(UTF8), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            byte[] hmac = mac.doFinal((accessKey + ":" + timestamp).getBytes(UTF8));

            return base64UrlEncode(hmac);
        }
        catch(NoSuchAlgorithmException e) 
        {
            throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
        }
        catch(InvalidKeyException e) 
        {
            throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
        }
    }

    private String base64UrlEncode(byte[] input)
    {
        // NO_WRAP keeps the output on one line, and the replacements swap in URL-safe characters
        // while "=" padding stays.
        String base64 = Base64.encodeToString(input, Base64.NO_WRAP);
        return base64
                .replace("/", "_")
                .replace("+", "-");
    }
}
