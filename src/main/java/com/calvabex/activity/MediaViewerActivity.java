/*
 * Shows a story's media items in a swipeable pager, or hands a single video or audio item straight
 * to the player. Callers store the media list in a static field through setMediaList before
 * launch. onCreate reads the story URL, title, section and start index from the intent. If the
 * item at that index is video or audio, it opens the player and finishes without building any UI.
 * Otherwise it builds a pager whose page count comes from the photo worker's adapter, and
 * updatePhotoText refreshes the caption, counters, icons and analytics on each page change. A
 * static gesture detector sends single taps to toggleFullScreen.
 */
package com.calvabex.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.imagepager.MediaPhotos;
import com.calvabex.imagepager.PhotoDetailFragment;
import com.calvabex.imagepager.PhotosWorker;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.ViewPagerForImageZoom;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;

public class MediaViewerActivity extends MFFragmentActivity implements GestureDetector.OnGestureListener,
        View.OnClickListener, ViewPager.OnPageChangeListener {

    private ImagePagerAdapter mAdapter;
    private ViewPagerForImageZoom mPager;
    private PhotosWorker mImageWorker;
    private ImageView mPlayButton = null;
    private ImageView mHasMorePhotos = null;
    private ImageView mHasVideo = null;
    private TextView mImageDesc = null;
    private TextView mImageIndex = null;
    private View footerLayout = null;
    private View mHeader = null;
    /**
     * Static, so it outlives any one activity; pager positions are used directly as indexes into
     * this list by updatePhotoText, playVideo and the player launch check.
     */
    private static ArrayList<Media> mediaList = null;
    private String storyTitle;
    /**
     * Public and static so it can be reached from outside this activity; mOwnGestureScanner
     * remembers which detector this instance created, so onDestroy clears the static only when it
     * still holds that one and a newer viewer's detector is left alone.
     */
    public static GestureDetector mGestureScanner;
    private GestureDetector mOwnGestureScanner;
    private String storyUrl;
    private SectionHandler.NewsSection mSection;

    public static void setMediaList(ArrayList<Media> mList) {
        mediaList = mList;
    }

    public static ArrayList<Media> getMediaList() {
        return mediaList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storyUrl = getIntent().getStringExtra("storyUrl");
        storyTitle = getIntent().getStringExtra("storyTitle");
        storyTitle = Utils.stripHTMLTags(storyTitle);
        mSection = (SectionHandler.NewsSection) getIntent().getSerializableExtra("section");
        int mediaIndex = getIntent().getIntExtra("mediaIndex", 0);
        // A video or audio item at the start index skips the viewer entirely; returning before
        // setContentView means no layout, pager or detector is ever created for this instance.
        if (launchPlayerIfSingleMedia(mediaIndex)) {
            finish();
            return;
        }

        setPortraitOnlyOnPhone();
        setContentView(R.layout.media_viewer);
        setupUI();
        setupPhotoViewer(mediaIndex);
    }

    /**
     * Launches the player if the media at the given index is a video or audio item.
     *
     * @return true if the player was launched, otherwise false
     */
    private boolean launchPlayerIfSingleMedia(int mediaIndex) {
        // A null or empty list never launches the player and falls through to the photo pager.
        if (mediaList != null && mediaList.size() > 0) {
            Media media = mediaList.get(mediaIndex);
            if (media.type.equalsIgnoreCase("video") || media.type.equalsIgnoreCase("audio")) {
                // The story title replaces an empty caption by writing into the shared Media
                // object, so later reads of this item from the static list see the title too.
                if (TextUtils.isEmpty(media.caption)) {
                    media.caption = storyTitle;
                }
                FBAnalytics.EventBuilder eventBuilder = new FBAnalytics.EventBuilder();
                // The event name follows the type: "video" in any letter case gives VideoPlayed,
                // and the only other type that reaches here, audio, gives AudioPlayed.
                eventBuilder.setEventName(media.type.equalsIgnoreCase("video") ? "VideoPlayed" : "AudioPlayed");
                eventBuilder.add(FBAnalytics.Param.CONTENT_URL, media.url)
                        .add(FBAnalytics.Param.SECTION_NAME, mSection.mLabel)
                        .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, storyUrl)
                        .add(FBAnalytics.Param.VIDEO_TITLE, media.caption)
                        .add("method", "Article");
                FBAnalytics.logEvent(eventBuilder.build());
                VideoPlayerActivity.startActivity(this, storyUrl, media, mSection);
                return true;
            }
        }
        return false;
    }

    private void setupUI() {
        mHeader = findViewById(R.id.header);
        mImageDesc = (TextView) findViewById(R.id.imageDesc);
        mImageIndex = (TextView) findViewById(R.id.imageIndex);
        mPlayButton = (ImageView) findViewById(R.id.play);
        mHasMorePhotos = (ImageView) findViewById(R.id.photos);
        mHasVideo = (ImageView) findViewById(R.id.video);
        footerLayout = findViewById(R.id.footer);
        mPlayButton.setOnClickListener(this);
    }

    private void setupPhotoViewer(int index) {
        // The detector reports to this activity's gesture callbacks; keeping a second reference
        // lets onDestroy tell whether the static still belongs to this instance.
        mGestureScanner = new GestureDetector(getApplicationContext(), this);
        mOwnGestureScanner = mGestureScanner;
        mImageDesc.setMovementMethod(ScrollingMovementMethod.getInstance());
        setPhotoPager(index);
    }

    private void setPhotoPager(int index) {
        try {
            mImageWorker = new PhotosWorker(this);
            mImageWorker.setAdapter(MediaPhotos.imageWorkerUrlsAdapter);
            // The page count comes from the worker's adapter, set from MediaPhotos, not from
            // mediaList, so the two sources are read independently.
            final int size = mImageWorker.getAdapter().getSize();
            mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), size);

            mPager = (ViewPagerForImageZoom) findViewById(R.id.imagepager);
            // Raw touches on the pager are fed to the shared detector, which is how a single tap
            // on a photo reaches onSingleTapUp.
            mPager.setOnTouchListener((view, motionEvent) -> mGestureScanner.onTouchEvent(motionEvent));

            mPager.setAdapter(mAdapter);
            mPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
            mPager.addOnPageChangeListener(this);
            // If the selected page is not 0, the page change callback refreshes the text; page 0
            // fires no callback, so it is refreshed here.
            mPager.setCurrentItem(index);
            if (mPager.getCurrentItem() == 0) updatePhotoText();
        } catch (final Exception e) {
            // A failure anywhere in pager setup is printed and swallowed, so the activity stays
            // open.
            e.printStackTrace();
        }
    }

    public PhotosWorker getImageWorker() {
        return mImageWorker;
    }

    /**
     * Refreshes everything that depends on the current page. It is called once from setPhotoPager
     * when the pager starts at page 0, and from onPageSelected after every other page change.
     */
    public void updatePhotoText() {
        try {
            // The full-page ad check runs on every page refresh, before any view is updated.
            AdUtils.showFullPageAdIfRequired(this, mSection);

            final Media media = mediaList.get(mPager.getCurrentItem());
            // The play button appears only for video or audio pages; photo pages log a
            // PhotoMediaViewed event instead.
            if (media.type.equalsIgnoreCase("video") || media.type.equalsIgnoreCase("audio")) {
                mPlayButton.setVisibility(View.VISIBLE);
            } else {
                mPlayButton.setVisibility(View.INVISIBLE);
                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("PhotoMediaViewed")
                        .add(FBAnalytics.Param.CONTENT_URL, media.url)
                        .add(FBAnalytics.Param.SECTION_NAME, mSection.mLabel)
                        .add("method", "Article")
                        .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, storyUrl)
                        .build());
            }

            // With a single item, the counter and the more-photos icon are removed, and the
            // caption is pinned to the bottom of its parent to take the counter's place. Otherwise
            // the counter is one-based, so page index 2 of five items reads "3 of 5".
            if (mediaList.size() == 1) {
                mImageIndex.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) mImageDesc.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                mHasMorePhotos.setVisibility(View.GONE);
            } else {
                mHasMorePhotos.setVisibility(View.VISIBLE);
                mImageIndex.setText((mPager.getCurrentItem() + 1) + " of " + mediaList.size());
            }

            // The whole list is scanned, not just the current item: the video icon shows if any
            // item is video or audio, and i reaches the list size only when none matched.
            int i = 0;
            for (; i < mediaList.size(); i++) {
                Media m = mediaList.get(i);
                if (m.type.equalsIgnoreCase("video") || m.type.equalsIgnoreCase("audio")) {
                    mHasVideo.setVisibility(View.VISIBLE);
                    break;
                }
            }

            if (i == mediaList.size()) {
                mHasVideo.setVisibility(View.INVISIBLE);
            }

            String caption = mediaList.get(mPager.getCurrentItem()).caption;
            if (caption != null)
                caption = caption.trim();
            mImageDesc.setMovementMethod(ScrollingMovementMethod.getInstance());
            // A caption that is null, empty or only whitespace hides the description; the divider
            // then copies the counter's visibility, so with one item both are gone.
            if (TextUtils.isEmpty(caption)) {
                mImageDesc.setVisibility(View.GONE);
                findViewById(R.id.line1).setVisibility(mImageIndex.getVisibility());
            } else {
                mImageDesc.setText(Utils.stripHTMLTags(caption));
                mImageDesc.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(storyTitle)) {
                ((TextView) findViewById(android.R.id.title)).setText(storyTitle);
            }
            String contentName = mediaList.get(mPager.getCurrentItem()).url;
            // The caption is logged untrimmed as the content id, and the URL as the content name.
            String contentId = mediaList.get(mPager.getCurrentItem()).caption;
            Analytics.logMediaEvent("Multimedia_Photo", mSection.mLabel, contentName, contentId,
                    "Photo", "View");
            Utils.log("Multimedia_Photo: " + contentName);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the current page's item, with the same empty-caption substitution as the launch check
     * but without its analytics event.
     */
    private void playVideo() {
        try {
            Media media = mediaList.get(mPager.getCurrentItem());
            if (TextUtils.isEmpty(media.caption)) {
                media.caption = storyTitle;
            }
            VideoPlayerActivity.startActivity(this, storyUrl, media, mSection);

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the static detector only if it is still the one this instance created.
        if (mGestureScanner == mOwnGestureScanner) mGestureScanner = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same slide transition as the back button in onClick.
        overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
    }

    public void toggleFullScreen() {
        // Header visibility is the only state used; the footer is always set to match it. A
        // visible header means the chrome is hidden with slide-up and slide-down animations, and a
        // hidden one means it is shown again.
        final boolean isFullScreen = mHeader.getVisibility() == View.VISIBLE;
        int v = isFullScreen ? View.GONE : View.VISIBLE;

        Animation animationHeader;
        Animation animationFooter;

        if (v == View.VISIBLE) {
            animationHeader = AnimationUtils.loadAnimation(this, R.anim.slide_down_show);
            animationFooter = AnimationUtils.loadAnimation(this, R.anim.slide_up_show);
        } else {
            animationHeader = AnimationUtils.loadAnimation(this, R.anim.slide_up_hide);
            animationFooter = AnimationUtils.loadAnimation(this, R.anim.slide_down_hide);
        }

        mHeader.startAnimation(animationHeader);
        mHeader.setVisibility(v);

        footerLayout.startAnimation(animationFooter);
        footerLayout.setVisibility(v);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches outside the pager go to the same shared detector.
        return mGestureScanner.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A single tap anywhere toggles the header and footer.
        toggleFullScreen();
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The back button and the title both close the viewer with the same transition as
        // onBackPressed.
        if (id == R.id.back || id == android.R.id.title) {
            finish();
            overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
        } else if (id == R.id.prev) {
            // At page 0 the previous button does nothing.
            if (mPager.getCurrentItem() > 0)
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        } else if (id == R.id.next) {
            if (mPager.getCurrentItem() < mediaList.size())
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
        } else if (id == R.id.play) {
            playVideo();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rotating to landscape hides the chrome only when it is visible, so hidden chrome stays
        // hidden.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                && mHeader.getVisibility() == View.VISIBLE) {
            toggleFullScreen();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(int i) {
        // Every page selection refreshes the caption, counters and analytics for the new page.
        updatePhotoText();
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /**
     * Page count is fixed when the adapter is built, and each position gets a new
     * PhotoDetailFragment. The resume-only-current behavior means only the visible page's fragment
     * reaches the resumed state.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;

        public ImagePagerAdapter(FragmentManager fm, int size) {
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            return PhotoDetailFragment.newInstance(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((PhotoDetailFragment) object).cancelWork();
            super.destroyItem(container, position, object);
        }
    }

    /**
     * The type is compared case-insensitively with "video" and "audio", and any other value is
     * treated as a photo.
     */
    public static class Media {
        public String caption;
        public String url;
        public String share_url;
        public String type;
        public String thumbnail;
    }
}
