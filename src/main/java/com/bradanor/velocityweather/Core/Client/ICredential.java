/*
 * Produces a signature string for an access key and secret pair.
 */
package com.bradanor.velocityweather.Core.Client;

import java.security.SignatureException;

public interface ICredential
{
    String getSignature(String accessKey, String secretKey) throws SignatureException;
}
