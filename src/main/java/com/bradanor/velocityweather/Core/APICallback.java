/*
 * Receives the outcome of a request: a response value or an Error.
 */
package com.bradanor.velocityweather.Core;

public interface APICallback<T>
{
    void onResponse(T response);

    void onError(Error error);
}
