/*
 * Shows a story's photo gallery by reading the story's media list from the content table into a
 * shared static list, then building a swipeable pager of photo fragments and a horizontal strip of
 * tappable thumbnails. Thumbnail taps and the prev and next buttons move the pager, and each page
 * selection runs updatePhotoText, which refreshes the caption, the share button, the highlighted
 * thumbnail and the analytics. A single tap goes through a gesture detector held in a static field
 * and slides the header and footer in or out. The media list is parsed before the pager and the
 * thumbnails are built, because both index into it.
 */
package com.calvabex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.Parsely;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.imagepager.PhotoDetailFragment;
import com.calvabex.imagepager.Photos;
import com.calvabex.imagepager.PhotosWorker;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.ui.ViewPagerForImageZoom;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SharingHelper;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoViewerActivity extends MFFragmentActivity implements View.OnClickListener,ViewPager.OnPageChangeListener, GestureDetector.OnGestureListener{

    private SectionHandler.NewsSection mSection;
    /**
     * Public and static, so every instance shares it; initActivity resets it to null and refills
     * it, and it is indexed by pager position.
     */
    public static List<ContentTable.ContentItem> mPhotoList;
    private String galleryTitle = null;

    private ImagePagerAdapter mAdapter;
    private ViewPagerForImageZoom mPager;
    private PhotosWorker mImageWorker;
    /**
     * Shared across instances; onCreate points it at this activity's own detector, and both the
     * pager's touch listener and onTouchEvent forward events to whatever detector it holds at the
     * time.
     */
    public static GestureDetector mGestureScanner;
    /**
     * Kept separately so onDestroy can tell whether the shared detector still belongs to this
     * instance.
     */
    private GestureDetector mOwnGestureScanner;
    /**
     * Index of the currently highlighted thumbnail, used to clear its highlight on the next
     * selection; it starts at 0 to match the first page.
     */
    private int mOldPhotoId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPortraitOnlyOnPhone();
        setContentView(R.layout.photo_viewer);
        adjustHeaderHeight(getResources().getConfiguration());

        mOwnGestureScanner = new GestureDetector(getApplicationContext(), this);
        mGestureScanner = mOwnGestureScanner;

        initActivity();
    }

    @Override
    public void onDestroy() {
        // Clears the shared detector only while it is still this instance's, so a newer viewer
        // whose onCreate replaced it keeps its own detector.
        if (mGestureScanner == mOwnGestureScanner)
            mGestureScanner = null;
        super.onDestroy();
    }

    private void initActivity() {
    	// A missing section id falls back to 0 before the lookup.
    	mSection = SectionHandler.getSection(getIntent().getLongExtra("SECTION-ID", 0));
    	String assetId  = getIntent().getStringExtra("ASSET-ID");

    	ContentItem storyItem = new ContentTable().getStoryContent(assetId, mSection.mSectionId);

    	try {
    		String json = storyItem.getMediaList();
    		// A null or empty media list skips the parse, so mPhotoList stays null.
    		mPhotoList = null;
    		if ((json != null) && (json.length() > 0)) {
    			JSONArray thumbs  = new JSONArray(json);
    			int numThumbs = thumbs.length();
    			if (numThumbs > 0) {
    				mPhotoList = new ArrayList<>(numThumbs);
    				for (int i = 0; i < numThumbs; i++) {
    					// Null entries are skipped, so the list can be shorter than the JSON
    					// array; for example, [a, null, b] gives two photos at positions 0 and 1.
    					if (!thumbs.isNull(i)) {
    						ContentItem item = new ContentItem();
    						JSONObject thumb = thumbs.getJSONObject(i);
    						// optString returns an empty string, not null, for a missing key.
    						item.setUrl(thumb.optString("media"));
    						item.setIconPath(thumb.optString("thumbnail"));
    						item.setDescription(thumb.optString("caption"));
							// Every photo carries the story's share URL, which updatePhotoText
							// checks to decide whether the share button shows.
							item.setShareUrl(storyItem.getShareUrl());
    						mPhotoList.add(item);
    					}
    				}
    			}
    		}

	        UIUtils.setAppColor(findViewById(R.id.share));
	        UIUtils.setAppColor(findViewById(R.id.progress));

	       	// The pager is set up before the thumbnails; setupThumbnails then rebuilds the strip
	       	// and ends by highlighting index 0.
	       	setPhotoPager();

	       	setupThumbnails();

	        galleryTitle = storyItem.getTitle();
	        ((TextView)findViewById(R.id.sectionName)).setText(Utils.stripHTMLTags(galleryTitle));

            WhizGoogleAnalytics.logScreenView(storyItem.getTitle(), storyItem.getTitle(),  null, null);
            WhizGoogleAnalytics.logEvent("Photo Interactions", "Thumbnails Viewed", storyItem.getTitle(), storyItem.getTitle(), null, null);
    	}catch(JSONException e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Passes the section and asset ids as extras, which initActivity reads back under the same
     * keys.
     */
    public static void openPhotoGallery(Context context, long sectionId, ContentItem item) {
        Intent intent = new Intent(context, PhotoViewerActivity.class);
        intent.putExtra("SECTION-ID", sectionId);
        intent.putExtra("ASSET-ID", item.getAssetId());
        context.startActivity(intent);
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		//switch to landscape will always put the fullscreen on
		if ((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) && (findViewById(R.id.header).getVisibility() == View.VISIBLE)) {
			toggleFullScreen();
		}

		adjustHeaderHeight(newConfig);

		// Rebuilding the strip resets the highlight to 0, so the current page's thumbnail is
		// selected again afterwards.
		setupThumbnails();
		if (mPager!=null)
			setSelectedThumbnail(mPager.getCurrentItem());
	}

    /**
     * Only phones change the header height: 40 scaled units in landscape and 50 otherwise.
     */
    private void adjustHeaderHeight(Configuration newConfig) {
        if (MFApp.isPhone()) {
            RelativeLayout header = (RelativeLayout)findViewById(R.id.header);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)header.getLayoutParams();
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                lp.height = Utils.scalePixels(this, 40f);
            } else {
                lp.height = Utils.scalePixels(this, 50f);
            }
            header.setLayoutParams(lp);
        }
    }

	/**
	 * Each photo adds two children: a thumbnail tagged with its Integer index, then an untagged
	 * 10-pixel spacer. For 3 photos the layout holds 6 children, tagged 0, none, 1, none, 2, none,
	 * which lets onClick tell thumbnails apart by their tag.
	 */
	private void setupThumbnails() {
		try {
			LinearLayout imagesLayout = (LinearLayout)findViewById(R.id.thumbnails);
			imagesLayout.removeAllViews();

			int size = mPhotoList.size();
			for (int i = 0; i < size; i++) {
				View thumbView = View.inflate(this, R.layout.photo_thumbnail, null);
				thumbView.setTag(i);
				thumbView.setOnClickListener(this);

				String iconPath = mPhotoList.get(i).getIconPath();

				final ImageView imgView = thumbView.findViewById(R.id.thumb);
				final View busy = thumbView.findViewById(R.id.busyIcon);
				UIUtils.setAppColor(busy);
				// The image view's tag holds its spinner, so either load callback can find the
				// spinner and hide it.
				imgView.setTag(busy);

				Glide.with(imgView).load(iconPath)
						.listener(new RequestListener<Drawable>() {
							@Override
							public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
								View busy = (View) imgView.getTag();
								if (busy != null)
									busy.setVisibility(View.GONE);
								// Returning false lets Glide go on and handle the target itself
								// after the spinner is hidden.
								return false;
							}

							@Override
							public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
								View busy = (View) imgView.getTag();
								if (busy != null)
									busy.setVisibility(View.GONE);
								return false;
							}
						})
						.into(imgView);

				imagesLayout.addView(thumbView);

				View view = new View(this);
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(10, LinearLayout.LayoutParams.MATCH_PARENT);
				view.setLayoutParams(p);
				imagesLayout.addView(view);
			}
			setSelectedThumbnail(0);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Finds thumbnails by their Integer tag; findViewWithTag compares tags with equals, so the
	 * boxed index matches the tag set in setupThumbnails.
	 */
	private void setSelectedThumbnail(int position) {
		try {
			View imagesLayout = findViewById(R.id.thumbnails);
			View prev = imagesLayout.findViewWithTag(mOldPhotoId);
			prev.setBackgroundResource(R.drawable.bg_photo_thumbnail);
			prev.setPadding(3, 3, 3, 3);
			View cur = imagesLayout.findViewWithTag(position);
			cur.setBackgroundResource(R.drawable.bg_photo_thumbnail_selected);
			cur.setPadding(3, 3, 3, 3);
			mOldPhotoId = position;
			HorizontalScrollView hsv = (HorizontalScrollView)findViewById(R.id.thumbsLayout);
			// The scroll offset is the position times one thumbnail's width, with the spacers not
			// counted; for example, position 4 with 120-pixel thumbnails scrolls to 480.
			hsv.smoothScrollTo(position*prev.getWidth(),0);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	private void setPhotoPager() {
        try {
            findViewById(R.id.back).setOnClickListener(this);
            findViewById(R.id.sectionName).setOnClickListener(this);

            mImageWorker = new PhotosWorker(this);
            // The page count comes from the shared Photos adapter, not from mPhotoList.
            mImageWorker.setAdapter(Photos.imageWorkerUrlsAdapter);

            mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mImageWorker.getAdapter().getSize());
            mPager = (ViewPagerForImageZoom) findViewById(R.id.imagepager);

            // Pager touches pass through the shared detector first, and its boolean result tells
            // the view whether the touch is consumed.
            mPager.setOnTouchListener((v, event) -> mGestureScanner.onTouchEvent(event));

            mPager.setAdapter(mAdapter);

            int pageMargin = (int) getResources().getDimension(R.dimen.image_detail_pager_margin);
            mPager.setPageMargin(pageMargin);
            mPager.addOnPageChangeListener(this);
            updatePhotoText();
            // Hides the status bar for the whole gallery.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mPager.setCurrentItem(0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PhotosWorker getImageWorker() {
        return mImageWorker;
    }

    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;

        public ImagePagerAdapter(FragmentManager fm, int size) {
            // Only the visible page's fragment is brought to the resumed state.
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

    @Override
    public void onClick(View v) {
    	Object tagObject = v.getTag();
    	// Only thumbnails carry a tag, which is the Integer photo index; all other clicked views
    	// go to the id checks below.
    	if (tagObject != null ) {
    		int tag = (Integer) tagObject;
    		mPager.setCurrentItem(tag);
    	}else {

            int id = v.getId();
    		if (id == R.id.next) {
    			if (mPager.getCurrentItem()<mPhotoList.size())
    				mPager.setCurrentItem(mPager.getCurrentItem()+1);
            }else if (id == R.id.prev) {
    			if (mPager.getCurrentItem()>0)
    				mPager.setCurrentItem(mPager.getCurrentItem()-1);
            }else if (id == R.id.share) {
                ContentItem item = mPhotoList.get(mPager.getCurrentItem());
                String title = item.getTitle();
                // A photo with no title is shared under the gallery title instead.
                if (title == null || title.length() == 0)
                	title = galleryTitle;
                new SharingHelper(this).setTitle(title).setContentUrl(item.getShareUrl()).setImageUrl(item.getUri()).setSectionName(mSection.mLabel).setContentType("Photo").share();
            } else if (id == R.id.back || id == R.id.sectionName) {
                // Both the back button and the header title close the gallery.
                finish();
            }
    	}
    }

	@Override
	public void onPageSelected(int position) {
		updatePhotoText();
	}

    /**
     * The header's current visibility picks the direction, and the footer follows it, so the two
     * always move together.
     */
    private void toggleFullScreen() {
        View header = findViewById(R.id.header);
        View footer = findViewById(R.id.footer);

        boolean visible;
        Animation headerInAnim, footerInAnim;

        if (header.getVisibility() == View.VISIBLE) {
            visible = false;
            headerInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_up_hide);
            footerInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_down_hide);
        } else {
            visible = true;
            headerInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_down_show);
            footerInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_up_show);
        }

        header.startAnimation(headerInAnim);
        // Visibility is set right after the animation starts, so the view ends in its new state
        // once the slide finishes.
        header.setVisibility(visible ? View.VISIBLE : View.GONE);

        footer.startAnimation(footerInAnim);
        footer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Forwards to the shared detector, whose single-tap callback toggles fullscreen.
		return mGestureScanner.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
        // Returns false after toggling, so the tap is not reported as consumed.
        toggleFullScreen();
		return false;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
	}

	public void updatePhotoText() {
		try {
			// Runs on every page change, so the ad check happens once per photo viewed.
			AdUtils.showFullPageAdIfRequired(this, mSection);
			// Raises the header above the pager's pages so it is drawn on top.
			findViewById(R.id.header).bringToFront();
			// INVISIBLE keeps the share button's space in the header, unlike GONE.
			if (TextUtils.isEmpty(mPhotoList.get(mPager.getCurrentItem()).getShareUrl())) {
				findViewById(R.id.share).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.share).setVisibility(View.VISIBLE);
			}
			String photoDescription = mPhotoList.get(mPager.getCurrentItem()).getDescription();

			if (photoDescription != null) {
				// Trimming makes a caption of only whitespace count as empty, which hides the
				// description view.
				photoDescription = photoDescription.trim();
			}

			TextView imageDesc = (TextView)findViewById(R.id.imageDesc);
			imageDesc.setMovementMethod(ScrollingMovementMethod.getInstance());
			if (photoDescription == null || photoDescription.length() == 0) {
				imageDesc.setVisibility(View.GONE);
			} else {
				imageDesc.setVisibility(View.VISIBLE);
				imageDesc.setText(Utils.stripHTMLTags(photoDescription));
			}

			String mediaUrl = mPhotoList.get(mPager.getCurrentItem()).getUri();
			String title = Utils.stripHTMLTags(mPhotoList.get(mPager.getCurrentItem()).getTitle());

			Analytics.logMediaEvent("Photo", mSection.mLabel, mediaUrl, title, "Photo", "View");
			Parsely.trackPageView(this, mediaUrl);
            // Uses the header's displayed text, which is the gallery title without its HTML tags.
            String sectionName = ((TextView)findViewById(R.id.sectionName)).getText().toString();
            WhizGoogleAnalytics.logScreenView(mediaUrl, sectionName,  null, null);
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("PhotoMediaViewed")
						.add(FBAnalytics.Param.CONTENT_URL, mediaUrl)
						.add(FBAnalytics.Param.SECTION_NAME, sectionName)
						.add("method", "Gallery")
						.add(FBAnalytics.Param.SOURCE_ARTICLE_URL, "DIRECT")
						.build());

			Utils.log("Photo: " + mediaUrl);
			// Moves the thumbnail highlight and the strip's scroll to match the current page.
			setSelectedThumbnail(mPager.getCurrentItem());
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
