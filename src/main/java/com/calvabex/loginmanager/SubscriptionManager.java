package com.calvabex.loginmanager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.calvabex.database.ContentTable;
import com.calvabex.utils.SectionHandler;

import java.util.Observable;

/**
 * Checks, before audio plays, that the reader may use a section or item (Subscription.getStatus).
 * The answer, a Boolean, reaches the observers added to the returned Observable on the main thread.
 */
public class SubscriptionManager {
	private static SubscriptionManager sInstance;

	public static synchronized SubscriptionManager getInstance() {
		if (sInstance == null) {
			sInstance = new SubscriptionManager();
		}
		return sInstance;
	}

	/** A section is open when the reader has its product (or it has none); a null section has none. */
	public Observable validateSubscription(Activity activity, SectionHandler.NewsSection section) {
		return answer(Subscription.getStatus(activity, section == null ? null : section.mProductCode)
				== Subscription.Status.SL_SUBSCRIBED);
	}

	public Observable validateSubscription(Activity activity, ContentTable.ContentItem contentItem) {
		return answer(Subscription.getStatus(activity, contentItem) == Subscription.Status.SL_SUBSCRIBED);
	}

	private static Observable answer(final boolean allowed) {
		final Answer answer = new Answer();
		// posted, so that the caller's addObserver comes first
		new Handler(Looper.getMainLooper()).post(() -> answer.deliver(allowed));
		return answer;
	}

	private static class Answer extends Observable {
		void deliver(boolean allowed) {
			setChanged();
			notifyObservers(allowed);
		}
	}
}
