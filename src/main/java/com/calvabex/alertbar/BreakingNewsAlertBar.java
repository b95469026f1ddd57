/*
 * Fetches the breaking-news section on a worker thread each timer tick and shows it in one of two
 * bar styles chosen by a boolean resource: a static bar with the first headline, or a ticker that
 * scrolls all headlines sideways. getInstance builds the single instance only when a breaking-news
 * URL is configured and wires its updater task to updateNews. A fetch with new stories replaces
 * the list and shows the bar, while an empty result reports GONE to the listener, which hides it.
 * Tapping a headline opens the story viewer with the whole list at that headline's position.
 */
package com.calvabex.alertbar;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.calvabex.activity.StoryViewActivity;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SectionType;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BreakingNewsAlertBar extends BaseAlertBar {
    /**
     * Built once with the instance; the headline click handlers pass it to the story viewer.
     */
    protected static NewsSection bnSection;
    private static BreakingNewsAlertBar newsAlertBar;
    public static NewsSection getSection() {
        return bnSection;
    }
    /**
     * The last adopted fetch result; both subclasses read it through the static instance when
     * filling the bar.
     */
    protected ArrayList<ContentItem> mContentList = null;

    private BreakingNewsAlertBar(Activity parent, int alertBarResId) {
        super(parent, alertBarResId);
    }

    /**
     * Returns the existing instance or builds one; returns null when no URL is configured or
     * construction throws, and the arguments matter only on the building call.
     */
    public static BreakingNewsAlertBar getInstance(Activity parent, int alertBarResId) {
        try {
            if (newsAlertBar == null) {
                NewsSection section = getBreakingNewsSection(parent);
                if (section != null) {
                    if (parent.getResources().getBoolean(R.bool.useScrollingTicker)) {
                        newsAlertBar = new ScrollingAlertBar(parent, alertBarResId);
                    } else {
                        newsAlertBar = new StaticAlertBar(parent, alertBarResId);
                    }
                    bnSection = section;

                    TimerTask updaterTask = new TimerTask() {
                        @Override
                        public void run() {
                            // The static field is read at run time, so a tick already under way
                            // when destroy() stops the timer does nothing.
                            if (newsAlertBar != null) {
                                newsAlertBar.updateNews();
                            }
                        }
                    };

                    newsAlertBar.setUpdaterTask(updaterTask);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newsAlertBar;
    }

    private static NewsSection getBreakingNewsSection(Context context) {
        String url = AppConfig.getBreakingNewsUrl();
        Log.d("", "Breaking News URL: " + url);
        // An empty URL yields no section, which keeps getInstance from creating a bar.
        if (!TextUtils.isEmpty(url)) {
            NewsSection bnSection = new NewsSection();
            bnSection.mSectionId = NewsSection.BREAKING_NEWS_SECTION_ID;
            bnSection.mUrl = url;
            bnSection.mProductCode = AppConfig.getBreakingNewsProductCode();

            // Without DFP ads the ad fields keep their defaults.
            if (AppConfig.useDfpAds()) {
                bnSection.mDfpBannerAd = AppConfig.getDfpBannerAd();
                bnSection.mDfpFullPageAdPortrait = AppConfig.getDfpFullPagePortraitAd();
                bnSection.mDfpFullPageAdLandscape = AppConfig.getDfpFullPageAdLandscape();
            }

            bnSection.mSectionType = SectionType.BREAKING_NEWS;
            bnSection.mLabel = "Breaking News";
            return bnSection;
        }

        return null;
    }

    private void updateNews() {
        // A tick arriving while a fetch still runs is dropped instead of starting a second worker.
        if (isUpdating) {
            return;
        }

        // A user-closed bar skips this time check.
        if (lastUpdatedTimestamp > 0 && !isClosedByUser) {
            long now = new Date().getTime();

            // Example: a fetch begun by the tick due at 1,000,000 ms stores 1,000,000, so the next
            // tick, due at or after 1,120,000, finds 1,000,000 + 120,000 > now false and fetches.
            if (lastUpdatedTimestamp  + UPDATE_INTERVAL > now) {
                return;
            }
        }

        Log.d("", "Checking breaking news...");
        // the time this tick started the fetch, kept on success, so the next tick finds it due
        final long started = tickTimestamp;
        Thread newsFeederThread = new Thread() {
            @Override
            public void run() {
                isUpdating = true;

                try {
                    final Activity parent = getParent();
                    final boolean isFirstChecking = false;
                    ArrayList<ContentItem> rawItems = NetworkHelper.getSectionContents(parent, bnSection, isFirstChecking);
                    // New stories, or a null or empty result, are adopted at once; an unchanged
                    // list is adopted only when the bar is hidden and not user-closed, otherwise
                    // the worker returns without touching the UI.
                    if (isStoryListChanged(rawItems)) {
                        mContentList = rawItems;
                    } else {
                        if( isVisible || isClosedByUser) {
                            return;
                        }

                        mContentList = rawItems;
                    }

                    parent.runOnUiThread(() -> {
                        try {
                            // Only a non-empty list shows the bar and records the fetch time; an
                            // empty one records nothing and leaves the hiding to the listener.
                            if (mContentList != null && mContentList.size() > 0) {
                                show();
                                // For the scrolling bar this also starts the scroll timer, since
                                // show has just marked it visible.
                                startAlertBar();
                                lastUpdatedTimestamp = started;
                            } else {
                                parent.findViewById(R.id.abDivider).setVisibility(View.GONE);
                                if (onVisibilityChangedListener != null) {
                                    onVisibilityChangedListener.onVisibilityChanged(newsAlertBar, View.GONE);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    isUpdating = false;
                }
            }
        };

        newsFeederThread.start();
    }

    /**
     * Reports a change when the new list is null or empty, when there is no earlier list, or when
     * any new asset id is absent from the earlier list; removals alone don't count. Example:
     * earlier [A, B, C] and new [A, B] gives false, new [A, D] gives true at D.
     */
    private boolean isStoryListChanged(ArrayList<ContentItem> list) {
        if (list == null || list.size() == 0) {
            return true;
        }

        if (mContentList == null) {
            return true;
        }

        for (int i = 0; i < list.size(); i++) {
            String assetId = list.get(i).getAssetId();
            boolean isStoryBefore = false;
            for (int j = 0; j < mContentList.size(); j++) {
                if (assetId.equals(mContentList.get(j).getAssetId())) {
                    isStoryBefore = true;
                    break;
                }
            }

            if (!isStoryBefore) {
                return true;
            }
        }

        return false;
    }

    public ArrayList<ContentItem> getNewsList() {
        return mContentList;
    }

    @Override
    public void destroy() {
        // bnSection is kept; only the static instance is cleared so getInstance can build a new
        // bar.
        stopAlertBar();
        newsAlertBar = null;
    }

    public final static class StaticAlertBar extends BreakingNewsAlertBar {
        private StaticAlertBar(Activity parent, int alertBarResId) {
            super(parent, alertBarResId);
        }

        /**
         * Shows only the first headline; its click opens the story viewer at index 0 with the full
         * list.
         */
        @Override
        public void show() {
            super.show();
            addNewsItemsToAlertBar();
        }

        private void addNewsItemsToAlertBar() {
            LinearLayout layout = parent.findViewById(R.id.newsTickerLayout);
            layout.removeAllViews();
            ArrayList<ContentItem> list = newsAlertBar.mContentList;
            if(list != null && list.size() > 0) {
                View view = View.inflate(parent, R.layout.news_ticker_item, null);
                Button newsTitle = view.findViewById(R.id.newsTitle);
                newsTitle.setText(Utils.stripHTMLTags(list.get(0).getTitle()));
                newsTitle.setOnClickListener(button -> {
                    StoryViewActivity.launchActivity(parent, bnSection, newsAlertBar.mContentList, 0);
                    parent.overridePendingTransition(R.anim.slide_right_to_middle, R.anim.fade_out);
                });
                layout.addView(view);
            }
        }
    }

    public final static class ScrollingAlertBar extends BreakingNewsAlertBar {
        private HorizontalScrollView horizontalScrollview;
        private Button clickedButton = null;

        /**
         * Scroll offset at which the ticker wraps back to the start, measured after layout.
         */
        private int scrollMax;
        private TimerTask scrollerSchedule;
        private Timer scrollTimer = null;

        private ScrollingAlertBar(Activity parent, int alertBarResId) {
            super(parent, alertBarResId);
        }

        @Override
        public void show() {
            super.show();

            horizontalScrollview = parent.findViewById(R.id.horiztonal_scrollview_id);
            horizontalScrollview.setHorizontalScrollBarEnabled(false);
            // Returning true for move events consumes them, so drags don't scroll the view by
            // hand; other events pass on.
            horizontalScrollview.setOnTouchListener((view, motionEvent) -> motionEvent.getAction() == MotionEvent.ACTION_MOVE);
            final LinearLayout horizontalOuterLayout = parent.findViewById(R.id.horiztonal_outer_layout_id);
            addNewsItemsToAlertBar(horizontalOuterLayout);
            // Widths are known only after layout, so scrollMax is computed in a one-time layout
            // listener. Example: content 1500 px wide in a 400 px view gives scrollMax 1100.
            ViewTreeObserver vto = horizontalOuterLayout.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    horizontalOuterLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int innerWidth = horizontalOuterLayout.getMeasuredWidth();
                    int scrollviewWidth = horizontalScrollview.getWidth();
                    scrollMax = innerWidth - scrollviewWidth;
                    startAlertBar();
                }
            });
        }

        @Override
        public void startAlertBar() {
            super.startAlertBar();

            // Scrolling runs only for a visible bar and with one scroll timer at a time; any
            // leftover task is cancelled before a new one is made.
            if (isVisible) {
                if (scrollTimer == null) {
                    scrollTimer = new Timer();
                    Runnable scrollTick = this::moveScrollView;
                    if (scrollerSchedule != null) {
                        scrollerSchedule.cancel();
                        scrollerSchedule = null;
                    }

                    scrollerSchedule = new TimerTask() {
                        @Override
                        public void run() {
                            parent.runOnUiThread(scrollTick);
                        }
                    };

                    // After a 1 s delay each 20 ms tick posts a 1 px step to the UI thread, about
                    // 50 px per second.
                    scrollTimer.schedule(scrollerSchedule, 1000, 20);
                }
            }
        }

        private void moveScrollView() {
            // Wraps to 0 at or past scrollMax: with scrollMax 1100, offset 1099 steps to 1100 and
            // is reset to 0. If the content fits the view, scrollMax is zero or negative and the
            // ticker stays at 0.
            int newScrollCoord = (int) (horizontalScrollview.getScrollX() + 1.0);
            if (newScrollCoord >= scrollMax)
                newScrollCoord = 0;
            horizontalScrollview.scrollTo(newScrollCoord, 0);
        }

        private void addNewsItemsToAlertBar(LinearLayout horizontalOuterLayout) {
            horizontalOuterLayout.removeAllViews();
            ArrayList<ContentItem> list = newsAlertBar.mContentList;
            // size() is called with no null check, so the list must be set before show.
            for (int i = 0; i < list.size(); i++) {
                final View view = View.inflate(parent, R.layout.news_ticker_item, null);
                final Button newsTitle = view.findViewById(R.id.newsTitle);
                // Trailing spaces separate consecutive headlines in the ticker; the tag keeps the
                // item index for the click handler.
                newsTitle.setText(Utils.stripHTMLTags(list.get(i).getTitle()) + "    ");
                newsTitle.setTag(Integer.valueOf(i));
                newsTitle.setOnClickListener(button -> {
                    clickedButton = (Button) button;
                    clickedButton.setSelected(true);
                    int selectedButtonId = (int) clickedButton.getTag();
                    StoryViewActivity.launchActivity(parent, bnSection, newsAlertBar.mContentList, selectedButtonId);
                    parent.overridePendingTransition(R.anim.slide_right_to_middle, R.anim.fade_out);
                });
                horizontalOuterLayout.addView(view);
            }
        }

        private void clearTimers(Timer timer) {
            if (timer != null) {
                timer.cancel();
            }
        }

        private void clearTimerTaks(TimerTask timerTask) {
            if (timerTask != null) {
                timerTask.cancel();
            }
        }

        @Override
        public void stopAlertBar() {
            // Both scroll fields are cancelled and nulled so a later startAlertBar builds new
            // ones.
            super.stopAlertBar();

            try {
                clearTimerTaks(scrollerSchedule);
                clearTimers(scrollTimer);
                scrollerSchedule = null;
                scrollTimer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
