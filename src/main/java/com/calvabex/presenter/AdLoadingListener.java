/*
 * Callback that receives an ad's view and its data once ready.
 */
package com.calvabex.presenter;

import android.view.View;

import com.calvabex.ads.AdUtils;

public interface AdLoadingListener
{
    void onAdReady(View view, AdUtils.AdDataHolder ad);
}
