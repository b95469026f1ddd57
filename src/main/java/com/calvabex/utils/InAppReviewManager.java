package com.calvabex.utils;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Asks Google Play for its in-app review sheet. Play decides whether it is shown (it limits how often),
 * so this may be called on every return from a story.
 */
public class InAppReviewManager {

    public static void requestReview(final Activity activity) {
        try {
            final ReviewManager manager = ReviewManagerFactory.create(activity);
            manager.requestReviewFlow().addOnCompleteListener(request -> {
                if (request.isSuccessful() && !activity.isFinishing()) {
                    ReviewInfo reviewInfo = request.getResult();
                    manager.launchReviewFlow(activity, reviewInfo);
                } else {
                    Log.d("InAppReviewManager", "in-app review not available");
                }
            });
        } catch (Exception e) {
            Log.w("InAppReviewManager", "in-app review failed: " + e);
        }
    }
}
