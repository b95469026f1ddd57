/*
 * A cancellable request yielding T, either to a callback or as a synchronous return value.
 */
package com.bradanor.velocityweather.Core.Client.Operations;

import com.bradanor.velocityweather.Core.APICallback;

public interface Operation<T>
{
    void cancel();

    void executeAsync(String url, APICallback<T> callback);

    T executeSync(String url);

}
