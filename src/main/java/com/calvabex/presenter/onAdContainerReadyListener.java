/*
 * Callback that hands over an ad container view once it is ready.
 */
package com.calvabex.presenter;

import android.view.View;

public interface onAdContainerReadyListener {
    void onAdContainerReady(View adContainer);
}
