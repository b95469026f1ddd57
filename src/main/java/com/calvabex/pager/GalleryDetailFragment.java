/*
 * Shows one gallery as a page: its title, a count of its media entries, and the first entry's
 * image and caption. All of this is read from the content list of the hosting StoryViewActivity,
 * at the index passed to newInstance. Tapping the image opens the full photo viewer, unless a pay
 * meter is on and the subscription check denies access; in that case a dialog offers to log in.
 * The fragment keeps only the index, so the host's list must still hold the same items when views
 * are created or clicked.
 */
package com.calvabex.pager;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.calvabex.activity.PhotoViewerActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.fragments.PayMeterFragment;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryDetailFragment extends Fragment implements View.OnClickListener{

	/**
	 * Argument key for the story index; the section id is stored under a separate literal key.
	 */
	private final static String STORY_DATA_EXTRA = "resId";
 
	private int     mStoryNum = 0;
 

	/**
	 * Factory method to generate a new instance of the fragment for the given story.
	 * 
	 * @param storyNum
	 *            Index of the story within the activity's content list.
	 * @param sectionId
	 *            Id of the section the story belongs to.
	 * @return A new instance of GalleryDetailFragment with the arguments set.
	 */

	public static GalleryDetailFragment newInstance(int storyNum, long sectionId){
		final GalleryDetailFragment galleryDetailFragment = new GalleryDetailFragment();

		// Supply resId input as an argument.
		final Bundle args = new Bundle();
		args.putInt(STORY_DATA_EXTRA, storyNum);
		args.putLong("SECTION-ID", sectionId);
		galleryDetailFragment.setArguments(args);

		return galleryDetailFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		if (args != null) {
			// Without arguments the index stays 0, which shows the first item.
			mStoryNum = args.getInt(STORY_DATA_EXTRA);
		} 
		    
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.gallery_detail_fragment, container, false);

		ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
		thumb.setOnClickListener(this);

		TextView moreMedia = (TextView) view.findViewById(R.id.moreMediaLabel);

		// The cast assumes the host is a StoryViewActivity; any other host throws here.
		List<ContentTable.ContentItem> galleryList = ((StoryViewActivity) getActivity()).getContentList();
		// Guards the index: mStoryNum 2 needs at least 3 items, otherwise the inflated layout is
		// returned unfilled.
		if (galleryList != null && galleryList.size() >= (mStoryNum + 1)) {
			ContentTable.ContentItem item = galleryList.get(mStoryNum);

			moreMedia.setText("Tap to browse the gallery (" + getPhotoCount(item) + ")");

			String mediaList = item.getMediaList();
			String url = "";
			String caption = null;
			// A null or malformed media list throws here and is logged, leaving url empty and
			// caption null for the steps below.
			try {
				JSONArray imgArray = new JSONArray(mediaList);
				if (imgArray.length() > 0 && !imgArray.isNull(0)) {
					JSONObject media = imgArray.getJSONObject(0);
					String type = media.optString("type");
					// Video and audio entries show their thumbnail; other types show the media
					// file itself.
					if (type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio")) {
						url = media.optString("thumbnail");
					} else
						url = media.optString("media");
					caption = media.optString("caption");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			Glide.with(thumb).load(url).into(thumb);

			((TextView) view.findViewById(R.id.title)).setText(item.getTitle());
			TextView tvCaption = (TextView) view.findViewById(R.id.photoCaption);
			caption = Utils.stripHTMLTags(caption);
			// Hides the caption view when nothing remains after stripping tags, instead of showing
			// an empty line.
			if(TextUtils.isEmpty(caption))
				tvCaption.setVisibility(View.GONE);
			else
				tvCaption.setText(caption);			
		}
		
		return view;
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.thumb) {
			try{
				List<ContentTable.ContentItem> galleryList = ((StoryViewActivity) getActivity()).getContentList();
				if (galleryList != null && galleryList.size() >= (mStoryNum + 1)) {
					ContentTable.ContentItem item = galleryList.get(mStoryNum);
					// Status 2 grants access; without a pay meter access is always granted
					int paymeterStatus = PayMeterFragment.isPayMeterEnabled(getActivity()) ? Subscription.getStatus(getActivity(), item) : 2;
					if (paymeterStatus != 2) {
						// The login page opens only if the user confirms the dialog; cancel has no
						// handler.
						Runnable onOkHandler = () -> ((StoryViewActivity) getActivity()).showLoginPage(false);
						Utils.showDialog(getActivity(), R.string.locked_content, R.string.locked_content_msg, R.string.login, android.R.string.cancel, onOkHandler, null);
					}else{
						PhotoViewerActivity.openPhotoGallery(getContext(), item.getSectionID(), item);
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}			
		}
	}

	/**
	 * Counts every entry in the media list, including null ones, and returns 0 when the list is
	 * missing, empty or not valid JSON.
	 */
	private int getPhotoCount(ContentTable.ContentItem gallery) {
		int count = 0;
		try {
			String mediaList = gallery.getMediaList();
			if (mediaList != null && mediaList.length() > 0) {
				JSONArray imgArray = new JSONArray(mediaList);
				count = imgArray.length();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return count;
	}
}
