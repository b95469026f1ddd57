/*
 * Shows one story as a page of the story pager. A background thread builds the story's HTML and
 * media list from the activity's content list, then the UI thread fills a horizontal pager of
 * child media fragments and loads the HTML into a WebView. The fragment listens to its own media
 * pager and, with reloadMediaFragments, keeps only the selected media item of the currently shown
 * story visible while hiding the rest. Links tapped inside the page are routed to login, email,
 * subscription, in-app video or outside browsing, and scrolling toggles the activity header.
 * onActivityCreated must set the child fragment manager before the builder thread starts, because
 * the media pager's fragments are created in it.
 */
package com.calvabex.pager;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calvabex.activity.MediaViewerActivity;
import com.calvabex.activity.StoryHtmlBuilder;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.activity.YouTubePlayerActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.iap.IABConfig;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.List;

/**
 * Acts as the page-change listener only for its own media pager, registered in setupMediaPager;
 * the outer story pager is not observed here.
 */
public class StoryDetailFragment extends Fragment implements ViewPager.OnPageChangeListener
{
    /**
     * Key of the single argument, which holds the story's position in the activity's content list.
     */
    private static final String STORY_DATA_EXTRA = "resId";

    /**
     * Index into the activity's content list. It picks the content item and section, and is
     * compared with the activity's current story index to decide whether this page's media may
     * play.
     */
    private int mStoryNum;
    private SectionHandler.NewsSection mSection;
    private WebView mWebView;
    private ProgressBar mProgressBar;

    private FrameLayout rootView;
    private ScrollView scrollView;
    /**
     * Moves between the scroll content and rootView when the sticky player is shown or removed;
     * null until onCreateView.
     */
    private View featureImageLayout = null;
    private GestureDetector mGestureDetector;
    /**
     * Set only when the story has more than one media item, which is why onPageSelected checks it
     * for null.
     */
    private TextView photoCount = null;
    /**
     * Stays null when the story has no media; getCurrentMediaIndex reports that as -1.
     */
    private ViewPager mediaPager = null;
    /**
     * Written on the builder thread and again in reload. The media callbacks and the adapter read
     * mediaCount, mediaList and isSubscribed from it, so they assume it is already built.
     */
    public StoryHtmlBuilder htmlBuilder;
    /**
     * Child fragment manager holding the media fragments, assigned in onActivityCreated.
     */
    private FragmentManager fragmentManager = null;

    /**
     * The int is stored under STORY_DATA_EXTRA and read back in onCreate as mStoryNum.
     */
    public static StoryDetailFragment newInstance(int imageResId) {
        final StoryDetailFragment fragment = new StoryDetailFragment();
        final Bundle args = new Bundle();
        args.putInt(STORY_DATA_EXTRA, imageResId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Unlike the first load, rebuilds the HTML on the calling thread, reloads the WebView and then
     * marks media index 0 as the visible item.
     */
    public void reload() {
        List<ContentItem> contentItems = ((StoryViewActivity) getActivity()).getContentList();
        if (contentItems != null) {
            // The index must exist: mStoryNum 2 needs at least 3 items. A shorter or null list
            // leaves the page unchanged.
            if (contentItems.size() >= mStoryNum + 1) {
                ContentItem contentItem = contentItems.get(mStoryNum);
                htmlBuilder = new StoryHtmlBuilder(getActivity(), mSection, contentItem.getAssetId());
                loadWebView(mWebView, htmlBuilder.storyHtml);
                reloadMediaFragments(mStoryNum, 0);
            }
        }
    }

    /**
     * Every media fragment is hidden except the one whose index matches mediaIndex, and that one
     * is shown only if storyNum is this page's story. Any other storyNum hides them all.
     */
    public void reloadMediaFragments(int storyNum, int mediaIndex) {
        List<Fragment> fragmentsList = fragmentManager.getFragments();
        for (Fragment fragment : fragmentsList) {
            if (fragment instanceof StoryMediaFragment) {
                if (storyNum == mStoryNum && ((StoryMediaFragment)fragment).getMediaIndex() == mediaIndex)
                    ((StoryMediaFragment) fragment).onFragmentVisible(htmlBuilder.isSubscribed);
                else
                    ((StoryMediaFragment) fragment).onFragmentHidden(htmlBuilder.isSubscribed);
            }
        }
    }

    /**
     * Loads the built HTML as page data, not from the network.
     */
    private void loadWebView(WebView webView, String htmlText) {
        try {
            String url = AppConfig.getPublisherWebsite();
            // An empty publisher site falls back to a fixed base URL, so the page always has an
            // origin.
            if (TextUtils.isEmpty(url))
                url = "https://www.newsapp.example";
            // A null MIME type makes WebView treat the data as text/html. The base URL resolves
            // the page's relative links and gives its scripts an origin.
            webView.loadDataWithBaseURL(url, htmlText, null, "UTF-8", null);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Back while the story is full screen: true when the story closed a full-screen view of its
     * own. Its page opens none (videos go full screen through their player), so back goes on.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments fall back to story 0.
        mStoryNum = (getArguments() != null ? getArguments().getInt(STORY_DATA_EXTRA) : 0);
        // Needs the fragment to be attached to a StoryViewActivity already, because of the cast.
        mSection = ((StoryViewActivity) getActivity()).getSection(mStoryNum);
        // Fed by the WebView's touch listener set in setupWebView.
        mGestureDetector = new GestureDetector(getActivity(), new GestureListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (FrameLayout) inflater.inflate(R.layout.story_detail_fragment, container, false);
        scrollView = rootView.findViewById(R.id.scrollLayout);
        scrollView.setOnScrollChangeListener((View.OnScrollChangeListener) (view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // A move of more than 10 pixels is needed: oldScrollY 100 and scrollY 85 give 15, so
            // the header shows. Moves of 10 or less change nothing.
            if (oldScrollY - scrollY > 10) {
                // Scrolling up
                ((StoryViewActivity) getActivity()).showHeader(View.VISIBLE);

            } else if (scrollY - oldScrollY > 10) {
                // Scrolling down
                ((StoryViewActivity) getActivity()).showHeader(View.GONE);
            }
            // When the pixel-tracker script URL resource is not empty, each scroll event calls
            // initPixel(refLink) in the page. That function and variable must exist in the loaded
            // HTML.
            if (!TextUtils.isEmpty(getString(R.string.pixel_tracker_cookies_js_url)))
                mWebView.loadUrl("javascript:initPixel(refLink);");
        });

        featureImageLayout = rootView.findViewById(R.id.featureImageLayout);
        mWebView = (WebView) rootView.findViewById(R.id.webView);
        // The busy icon is looked up in the activity's layout, not the fragment's, so every story
        // page shows and hides the same indicator.
        mProgressBar = (ProgressBar) getActivity().findViewById(R.id.busyIcon);


        return rootView;
    }

    /**
     * htmlBuilder and fragmentManager must already be set: the adapter takes its count and items
     * from htmlBuilder and adds its fragments to the child manager. Selecting item 0 starts the
     * counter at the first item.
     */
    private void setupMediaPager() {
        try {
            mediaPager.addOnPageChangeListener(this);
            MediaPagerAdapter mediaPagerAdapter = new MediaPagerAdapter(fragmentManager);
            mediaPager.setAdapter(mediaPagerAdapter);
            mediaPager.setCurrentItem(0);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        try {
            // A negative position falls back to the pager's current item, or to 0 when there is no
            // pager.
            if (position < 0) {
                position = (mediaPager != null ? mediaPager.getCurrentItem() : 0);
            }
            // Position is zero-based, so position 0 with four media items reads "1 of 4".
            if (photoCount != null)
                photoCount.setText((position + 1) + " of " + htmlBuilder.mediaCount);
            int currentStoryIndex = ((StoryViewActivity)getActivity()).getCurrentStoryIndex();
            List<Fragment> fragmentsList = fragmentManager.getFragments();
            for (Fragment fragment : fragmentsList) {
                if (fragment instanceof StoryMediaFragment) {
                    // A fragment is hidden if this page is not the activity's current story or if
                    // its index is not the selected one.
                    if (currentStoryIndex != mStoryNum || ((StoryMediaFragment)fragment).getMediaIndex() != position) {
                        Log.w("AutoPlay","StoryDetailFragment.onPageSelected STOP ("+position+")");
                        ((StoryMediaFragment) fragment).onFragmentHidden(htmlBuilder.isSubscribed);
                    }
                }
            }

            // Runs after every hide, so the chosen item is started last. The break stops at the
            // first match, so at most one fragment is made visible.
            for (Fragment fragment : fragmentsList) {
                if (fragment instanceof StoryMediaFragment) {
                    if (currentStoryIndex == mStoryNum && ((StoryMediaFragment)fragment).getMediaIndex() == position) {
                        ((StoryMediaFragment) fragment).onFragmentVisible(htmlBuilder.isSubscribed);
                        Log.w("AutoPlay","StoryDetailFragment.onPageSelected PLAY ("+position+")");
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPause() {
        // Media in the page is paused before the fragment itself pauses.
        Utils.pauseWebviewMediaPlayback(mWebView);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback resumes only after the fragment has resumed.
        Utils.resumeWebviewMediaPlayback(mWebView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Replaces the story page with an empty one when the fragment is destroyed.
        mWebView.loadUrl("about:blank");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager calls this as the page is swiped away or back, so page media pauses or resumes
        // with visibility.
        if (!isVisibleToUser) {
            Utils.pauseWebviewMediaPlayback(mWebView);
        }
        else {
            Utils.resumeWebviewMediaPlayback(mWebView);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must come before the thread starts, because the posted UI work creates the media pager
        // with this manager.
        fragmentManager = getChildFragmentManager();
        Thread thread = new Thread(storyBuilderRunnable);
        thread.start();
    }

    /**
     * The builder runs off the UI thread, and the results are posted back to rootView so that all
     * view changes happen on the UI thread.
     */
    private Runnable storyBuilderRunnable = new Runnable() {
        @Override
        public void run() {
            List<ContentItem> contentItems = ((StoryViewActivity) getActivity()).getContentList();
            if (contentItems != null) {
                // Same bounds check as reload; with a short or null list nothing is built and the
                // page stays empty.
                if (contentItems.size() >= mStoryNum + 1) {
                    ContentItem contentItem = contentItems.get(mStoryNum);
                    htmlBuilder = new StoryHtmlBuilder(getActivity(), mSection, contentItem.getAssetId());
                    rootView.post(() -> {

                        // No media leaves the pager unset. One item shows the pager without a
                        // counter, and two or more also show the "1 of N" counter and the photos
                        // marker.
                        if (htmlBuilder.mediaCount > 0) {
                            if (htmlBuilder.mediaCount > 1) {
                                photoCount = rootView.findViewById(R.id.photoCount);
                                photoCount.setVisibility(View.VISIBLE);
                                photoCount.setText("1 of " + htmlBuilder.mediaCount);
                                rootView.findViewById(R.id.photos).setVisibility(View.VISIBLE);
                            }
                            if (htmlBuilder.hasVideo) {
                                rootView.findViewById(R.id.video).setVisibility(View.VISIBLE);
                            }
                            mediaPager = rootView.findViewById(R.id.mediaPager);
                            setupMediaPager();
                        }

                        try {
                            setupWebView();
                            // The feature area is hidden only when there is no video and the image
                            // URL is empty.
                            if (!htmlBuilder.hasVideo && TextUtils.isEmpty(htmlBuilder.imgUrl))
                                featureImageLayout.setVisibility(View.GONE);
                            else
                                featureImageLayout.setVisibility(View.VISIBLE);
                            // Loaded after setupWebView, so the settings and clients apply to this
                            // page.
                            loadWebView(mWebView, htmlBuilder.storyHtml);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                }
            }
        }
    };

    /**
     * Pins the feature image over the scroll content: it is taken out of the scroll layout and
     * added to rootView with the same height, just below the header.
     */
    public void showStickyVideoPlayer() {
        // Already pinned, so a second call does nothing.
        if (featureImageLayout.getParent() == rootView)
            return;

        int imgHeight = getResources().getDimensionPixelSize(R.dimen.featureImgHeight);
        int headerHeight = getResources().getDimensionPixelSize(R.dimen.headerHeight);
        int footerHeight = getResources().getDimensionPixelSize(R.dimen.footerHeight);

        LinearLayout scrollViewLayout = (LinearLayout) featureImageLayout.getParent();
        scrollViewLayout.removeView(featureImageLayout);
        // Top padding equal to the image height keeps the story text from starting under the
        // pinned image.
        scrollViewLayout.setPadding(0, imgHeight, 0, footerHeight);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, imgHeight);
        // The top margin of headerHeight places the image below the activity header.
        params.setMargins(0, headerHeight, 0, 0);
        featureImageLayout.setLayoutParams(params);
        rootView.addView(featureImageLayout);
    }

    /**
     * Undoes showStickyVideoPlayer: puts the image back at the top of the scroll content, clears
     * the top padding and scrolls to the top.
     */
    public void removeStickyVideoPlayer() {
        if (featureImageLayout.getParent() != rootView)
            return;
        rootView.removeView(featureImageLayout);
        int footerHeight = getResources().getDimensionPixelSize(R.dimen.footerHeight);
        // Assumes the scroll view's first child is the LinearLayout the image was taken from.
        LinearLayout scrollViewLayout = (LinearLayout) scrollView.getChildAt(0);
        scrollViewLayout.setPadding(0, 0, 0, footerHeight);
        int height = getResources().getDimensionPixelSize(R.dimen.featureImgHeight);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.setMargins(0, 0, 0, 0);
        featureImageLayout.setLayoutParams(params);
        // Index 0 puts the image back above the story text.
        scrollViewLayout.addView(featureImageLayout, 0);
        scrollView.scrollTo(0 , 0);
    }

    /**
     * Has no effect before onCreateView has set the WebView.
     */
    public void UpdateFontSize(int fontSize) {
        if (mWebView != null)
            UIUtils.setWebViewTextSize(mWebView.getSettings(), fontSize);
    }

    public void setupWebView() {
        try {
            // Stays visible until the chrome client below reports progress 100.
            mProgressBar.setVisibility(View.VISIBLE);

            WebSettings webSettings = mWebView.getSettings();
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setUserAgentString(webSettings.getUserAgentString() + " Whiz");
            webSettings.setAppCacheEnabled(false);
            webSettings.setDatabaseEnabled(false);
            webSettings.setDomStorageEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

            int fontSize = new UserPrefs(getActivity()).getFontSize();
            // Zero or a negative stored size means no size has been chosen, so the default from
            // resources is used.
            if (fontSize <= 0)
                fontSize = getActivity().getResources().getInteger(R.integer.defaultFont);
            UIUtils.setWebViewTextSize(webSettings, fontSize);

            // Hide the busy indicator once the page has finished loading
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    if (progress == 100) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            });

            // The detector consumes double taps, so the WebView does not zoom. For other gestures
            // it returns false, and the WebView still scrolls and handles taps.
            mWebView.setOnTouchListener((view, motionEvent) -> {
                return mGestureDetector.onTouchEvent(motionEvent);
            });

            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    // A URL containing the login marker opens the activity's login page rather
                    // than loading in the WebView.
                    if (url.contains("_login_activity_")) {
                        ((StoryViewActivity) getActivity()).getStory();

                        FBAnalytics.logEvent("ArticleLoginButtonClicked");
                        WhizGoogleAnalytics.logEvent("Article Interaction", "Login Button", ((StoryViewActivity) getActivity()).getStoryUrl());

                        ((StoryViewActivity) getActivity()).showLoginPage(true);
                        return true;
                    }
                    else if (url.startsWith("mailto:"))
                    {
                        // If the email intent cannot be built or started, control falls through to
                        // the default handling at the end.
                        try {
                            Intent emailIntent = Utils.createEmailIntent(url);
                            startActivity(emailIntent);
                            return true;
                        }
                        catch(Exception ex) {
                        }
                    }

                    else if (url.startsWith("whiz:restore")) {
                        // The restore URL is handled only when in-app purchases are in use.
                        // Otherwise it falls through to the default handling.
                        if (IABConfig.useIAP(getActivity())) {
                            try {
                                restoreSubscription(view);
                                return true;
                            }
                            catch (Exception ex) {
                            }
                        }
                    }

                    else if (url.startsWith("whiz:subscribe")) {
                        if (IABConfig.useIAP(getActivity())) {
                            FBAnalytics.logEvent("IAP_Subscribe");
                            Analytics.logEvent("Subscription Interaction", "Subscribe", "");

                            WhizGoogleAnalytics.logEvent("Subscription Interaction", "Subscribe", "");

                            try {
                                // The result of showLoginPage decides whether the WebView itself
                                // still loads the URL.
                                return ((StoryViewActivity) getActivity()).showLoginPage(false);
                            }
                            catch (Exception ex) {
                            }
                        }
                    }

                    else if (url.startsWith("whiz://iframe-")) {
                        try {
                            Intent viewIntent = new Intent(getActivity(), YouTubePlayerActivity.class);
                            // Drops the 14-character prefix checked above and passes the rest to
                            // the player activity as the video URL.
                            viewIntent.putExtra("youTubeUrl", url.substring(14));
                            startActivity(viewIntent);
                         } catch (Exception ex) {
                            ex.printStackTrace();
                         }
                        // Returns true even when starting the player fails, so the WebView never
                        // loads these URLs itself.
                        return true;
                    }
                    else {

                        // Any other URL is logged with the story, section and tapped link, then
                        // opened outside this page.
                        try {
                            ContentItem contentItem = ((StoryViewActivity) getActivity()).getStory();
                            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("ArticleLinkTapped")
                            .add(FBAnalytics.Param.CONTENT_URL, contentItem.getUri())
                            .add(FBAnalytics.Param.ARTICLE_TITLE, contentItem.getTitle())
                            .add(FBAnalytics.Param.SECTION_NAME, mSection.mLabel)
                            .add(FBAnalytics.Param.ARTICLE_NAV_URL, url)
                            .add("search_term", mSection.mSearchTerm)
                            .build());
                            Analytics.logEvent("Article Link Tapped", "Selection", url);

                            String articleUrl = ((StoryViewActivity) getActivity()).getStoryUrl();
                            WhizGoogleAnalytics.logEvent("Article Interaction", "Article Link Tapped", url, mSection.mLabel, articleUrl, mSection.mSearchTerm);

                            // YouTube deep links go to whatever app handles the view intent. After
                            // 5 seconds a toast tells the user how to get back to this app.
                            if (url.startsWith("vnd.youtube:")) {
                                Intent deepLinkIntent = new Intent();
                                deepLinkIntent.setAction(Intent.ACTION_VIEW);
                                deepLinkIntent.setData(Uri.parse(url));
                                startActivity(deepLinkIntent);
                                view.postDelayed(() -> {
                                    Toast.makeText(view.getContext(), "Press back button to go back to "+getString(R.string.appName), Toast.LENGTH_LONG).show();
                        }, 5000);
                            } else {
                                // Other links open through Utils.launchUrl, not in this WebView.
                                Utils.launchUrl(getActivity(), url, "");
                            }
                            return true;
                        }
                        catch (Exception ex) {
                        }
                    }
                    // Reached when a branch above fails or is not handled, for example IAP being
                    // off. The default result lets the WebView load the URL.
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a progress dialog. After 2 seconds it shows a result dialog and hands it a runnable
     * that saves the restored state and reloads the stories.
     */
    private void restoreSubscription(View view) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity(),
                android.R.style.Theme_Material_Light_Dialog_Alert);
        progressDialog.setMessage("Restoring your subscriptions on this device...");
        progressDialog.setTitle("Restore");
        progressDialog.show();
        view.postDelayed(() -> {
            Runnable runnable = () -> {
                UserPrefs prefs = new UserPrefs(getActivity());
                // Marks the user as subscribed and clears the pending-restore flag.
                prefs.setSubscribedToFreeContent(true);
                prefs.setRestoreSubscription(false);
                FBAnalytics.logEvent("IAP_Restore");
                Analytics.logEvent("Subscription Interaction", "Restore", "");
                WhizGoogleAnalytics.logEvent("Subscription Interaction", "Restore", "");
                // The progress dialog is dismissed and the stories are reloaded on the UI thread,
                // since the dialog runs this runnable.
                getActivity().runOnUiThread(() -> {

                    progressDialog.dismiss();
                    ((StoryViewActivity) getActivity()).reloadStories();

                });
            };
            Utils.showDialog(getActivity(), Utils.getAppName(getActivity()), "Subscription Restored Successfully", null, "Ok", null, runnable);
        }, 2000);
    }

    /**
     * -1 means the story has no media pager, either because it has no media or because it is not
     * built yet.
     */
    public int getCurrentMediaIndex() {
        return (mediaPager == null ? -1 : mediaPager.getCurrentItem());
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // A double tap anywhere on the story closes the whole activity.
            getActivity().finish();
            return true;
        }
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // avoid zoom on doubletap
            return true;
        }
    }

    /**
     * One page per media item, each a StoryMediaFragment built from htmlBuilder.mediaList.
     */
    private class MediaPagerAdapter extends FragmentStatePagerAdapter {

        public MediaPagerAdapter(FragmentManager fm) {
            // Only the current media page reaches the resumed state; the pages beside it stay
            // started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            // Reads htmlBuilder, so the adapter may only be created after the builder has
            // finished.
            return htmlBuilder.mediaCount;
        }

        @Override
        public Fragment getItem(int pos) {
            MediaViewerActivity.Media media = htmlBuilder.mediaList.get(pos);
            // A photo uses its own URL as the image shown. Every other type uses its thumbnail.
            String thumbnail = (!media.type.equalsIgnoreCase("photo") ? htmlBuilder.mediaList.get(pos).thumbnail : htmlBuilder.mediaList.get(pos).url);
            // Audio is treated like video, so both get a playable URL, and everything else gets
            // null.
            boolean isVideo = media.type.equalsIgnoreCase("video") || media.type.equalsIgnoreCase("audio");
            String videoUrl = (isVideo ? media.url : null);
            return StoryMediaFragment.newInstance(
                    mStoryNum,
                    htmlBuilder.storyTitle,
                    media.caption,
                    pos,
                    thumbnail,
                    isVideo,
                    videoUrl,
                    mSection.mLabel,
                    ((StoryViewActivity) getActivity()).getStoryUrl(),
                    htmlBuilder.isSubscribed);
        }

        @Override
        public int getItemPosition(Object object){
            // POSITION_NONE makes the pager rebuild every media page whenever the adapter reports
            // a data change.
            return POSITION_NONE;
        }
    }
}
