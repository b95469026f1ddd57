/*
 * Sub-interface of APICallback that redeclares the same two methods and adds nothing.
 */
package com.bradanor.velocityweather.Core;

public interface UIThreadAPICallback<T>  extends APICallback<T>
{
    @Override
    void onResponse(T response);

    @Override
    void onError(Error error);
}
