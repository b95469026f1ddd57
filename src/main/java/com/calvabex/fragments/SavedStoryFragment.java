/*
 * Shows the user's saved stories as a list, read from ContentTable when the fragment's view is
 * first built. The fragment keeps that list in contentList, and the inner adapter reads it
 * directly rather than holding its own copy. Tapping a row opens StoryViewActivity with the whole
 * list and the tapped position. If that activity returns RESULT_SAVED_CHANGED, the list is read
 * again and a new adapter is installed. Each row shows a title, which can carry a paid-content
 * icon, a preview image loaded through Glide, and a coloured timestamp.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.calvabex.activity.RequestCode;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.DrawableUtils;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionType;
import com.calvabex.utils.Utils;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SavedStoryFragment extends Fragment implements AdapterView.OnItemClickListener {

	public static final String TAG = "SAVED_SECTION_FRAGMENT";
	private ListView mListView = null;
	private TextView mTextView = null;
	/**
	 * Kept across onCreateView calls, so the layout is inflated and initialiseUI runs only once
	 * per fragment instance.
	 */
	private View root_view = null;
	private SectionHandler.NewsSection mSection = null;
	/**
	 * Shared with ListArrayAdapter: getItem and isEnabled index it at call time, while its size is
	 * captured when an adapter is constructed.
	 */
	private ArrayList<ContentTable.ContentItem> contentList = null;
	private ListArrayAdapter mListAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Later calls return the cached view as it is, without querying the database again.
		if (root_view == null) {
			root_view = inflater.inflate(R.layout.fragment_saved_story, container, false);
			initialiseUI(root_view);
		}
		
		return root_view;
	}

	private void initialiseUI(View layout) {
		mListView = (ListView) layout.findViewById(R.id.listView);
		DrawableUtils.DrawableStateList list = new DrawableUtils.DrawableStateList();
		list.addState(
				android.R.attr.state_pressed, 
				-1, 
				true);
		// Replaces the list's default selector with the pressed-state list built just above.
		mListView.setSelector(list);
		mListView.setOnItemClickListener(this);
		mTextView = (TextView) layout.findViewById(R.id.textView);
		ArrayList<ContentTable.ContentItem> contentList = new ContentTable().getSavedContentList();
		this.contentList = contentList;
		// A null result and an empty list are handled alike. Only the list is hidden here, so the
		// text view stays as the layout defines it.
		if (contentList != null && contentList.size() > 0) {
			// Built only when there are rows to show. getView and onItemClick both read mSection.
			mSection = getSavedSection();
			mTextView.setVisibility(View.GONE);

			mListAdapter = new ListArrayAdapter(getActivity());
			// The adapter captures contentList's size in its constructor, so it must be created
			// after the field is assigned above.
			mListView.setAdapter(new ListArrayAdapter(getActivity()));
			mListAdapter.notifyDataSetChanged();
		} else {
			mListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a synthetic section for the saved list. Section type SAVED is checked in getView to
	 * resolve the paid icon per story from its own section; its own product code is empty.
	 */
	public SectionHandler.NewsSection getSavedSection() {
		SectionHandler.NewsSection section = new SectionHandler.NewsSection();
		// The string resource id is reused as the section id.
		section.mSectionId = R.string.saved_stories;
		section.mLabel = getActivity().getString(R.string.saved_stories);
		section.mParentLabel = null;
		section.mAType = "";
		// An empty, non-null URL makes the mUrl == null test in getView fail, so dates in this
		// section are not converted to the configured time zone.
		section.mUrl = "";
		// With an empty product code, the adapter constructor gets false from
		// canUsePaidContentIcon(mSection). The paid icon then depends only on the per-story lookup
		// in getView.
		section.mProductCode = "";
		section.mUseFeatureStory = false;
		section.mInlineAdFrequency = 0;
		section.mSectionType = SectionType.SAVED;
		return section;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// SAVED_STORIES_SECTION_SHOW_ARTICLE is matched in onActivityResult to reload the list.
		StoryViewActivity.launchActivityForResult(this, mSection, contentList, position, RequestCode.SAVED_STORIES_SECTION_SHOW_ARTICLE);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("", "SavedStoryFragment::onActivityResult()");
        // Only RESULT_SAVED_CHANGED with SAVED_STORIES_SECTION_SHOW_ARTICLE causes a reload; any
        // other result leaves the current list and adapter in place.
        if ((requestCode == RequestCode.SAVED_STORIES_SECTION_SHOW_ARTICLE) && ( resultCode == StoryViewActivity.RESULT_SAVED_CHANGED )) {
        	ArrayList<ContentTable.ContentItem> contentList = new ContentTable().getSavedContentList();
    		this.contentList = contentList;
    		// Uses the same null-or-empty test as initialiseUI, but this path sets the text view's
    		// visibility explicitly in both branches.
    		if (contentList != null && contentList.size() > 0) {
        		mTextView.setVisibility(View.GONE);

    			mListAdapter = new ListArrayAdapter(getActivity());
    			mListView.setAdapter(new ListArrayAdapter(getActivity()));
    			mListAdapter.notifyDataSetChanged();
    		}
    		else {
    			mListView.setVisibility(View.GONE);
    			mTextView.setVisibility(View.VISIBLE);
    		}
        }

        // Runs for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
	}

	private class ListArrayAdapter extends ArrayAdapter<ContentTable.ContentItem> {

		private final Context mContext;
		private boolean canUsePaidContentIcon;
		private String timeZone;
		private final int count;

		public ListArrayAdapter(Context theContext) {
			// The -1 resource is never inflated, because getView is overridden. The base class's
			// own item list stays empty, and rows come from contentList through the overrides
			// below.
			super(theContext, -1);
			this.mContext = theContext;
			canUsePaidContentIcon = canUsePaidContentIcon(mSection);
			timeZone = AppConfig.getTimeZone();
			// Fixed at construction, so a changed list is reflected only by creating a new
			// adapter, as onActivityResult does.
			count = contentList != null ? contentList.size() : 0;
		}

		/**
		 * Tests, in order: a missing product code gives false; the forcePaidContentIcon flag gives
		 * true; otherwise a usable login URL is required. For example, with an empty login URL,
		 * login type "Auth0" and a non-empty authorization URL, the result is true.
		 */
		private boolean canUsePaidContentIcon(SectionHandler.NewsSection mSection2) {
			if (mSection2 == null || mSection2.mProductCode == null
	            || mSection2.mProductCode.length() <= 0
	            || mSection2.mProductCode.equalsIgnoreCase("null")) {
				return false;
			}
			
			if (getResources().getBoolean(R.bool.forcePaidContentIcon)) {
				return true;
			}
			
			String loginUrl = AppConfig.getLoginUrl();
			if (TextUtils.isEmpty(loginUrl) && 
					!TextUtils.isEmpty(AppConfig.getLoginType()) && 
					AppConfig.getLoginType().equalsIgnoreCase ("piano") )
			loginUrl = AppConfig.getAuthenticationUrl();
			else if (TextUtils.isEmpty(loginUrl) && 
					!TextUtils.isEmpty(AppConfig.getLoginType()) && 
					AppConfig.getLoginType().equalsIgnoreCase ("auth0") )
			{
				 loginUrl = AppConfig.getAuthorizationUrl();
			}
			
	        // The literal string "null" counts as absent here, as it does for the product code.
	        return ((!(loginUrl == null || loginUrl.length() <= 0 || loginUrl.equalsIgnoreCase("null"))));
		}
		
		@Override
		public int getCount() {
			return count;
		}

		@Override
		public ContentTable.ContentItem getItem(int position) {
			return contentList.get(position);
		}

		@Override
		public boolean isEnabled(int position) {
			// Null entries cannot be clicked; getView would fail on them and fall into its catch.
			if (contentList.get(position) == null) {
				return false;
			}
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View rowView = null;

			try {

				final ContentTable.ContentItem section = getItem(position);

				// Without an icon, fall back to the image of the first media item.
				String imageUrl = section.getIconPath();
				boolean isVideo = false;
				if (imageUrl == null || imageUrl.length() == 0 || imageUrl.equalsIgnoreCase("null")) {
					String mediaStr = section.getMediaList();
					if (mediaStr != null) {
						try {
							JSONArray mediaArray = new JSONArray(mediaStr);
							// isNull(0) guards against a JSON null first element, which
							// getJSONObject would reject.
							if (mediaArray.length() > 0 && !mediaArray.isNull(0)) {
								JSONObject mediaObj = mediaArray.getJSONObject(0);
								// optString returns an empty string for a missing key, which later
								// hides the preview image.
								String type = mediaObj.optString("type");
								if (type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio")) {
									imageUrl = mediaObj.optString("thumbnail");
									isVideo = true;
								} else {
									imageUrl = mediaObj.optString("media");
								}
							}
						} catch (Exception e) {
							// On a parse failure imageUrl keeps its earlier value, so the preview
							// is hidden.
							e.printStackTrace();
						}
					}
				}

				ViewHolder holder = null;
				if(convertView != null) {
					holder = (ViewHolder) convertView.getTag();
					// A recycled view without a holder is dropped and inflated again.
					if(holder == null) {
						convertView = null;
					}
				}
				if(convertView == null) {
					// Inflated with no parent; layout params are set after the try block.
					convertView = View.inflate(getActivity(), R.layout.section_front_cell_new, null);
					rowView = convertView;
					holder = new ViewHolder();
					holder.tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);
					holder.tvPubDate = (TextView)convertView.findViewById(R.id.tvPubDate);
					holder.ivPreviewImage = (ImageView)convertView.findViewById(R.id.ivPreviewImage);
					holder.ivContentType = (ImageView)convertView.findViewById(R.id.ivContentType);
					convertView.setTag(holder);
				}

				rowView = convertView;
				
				if (TextUtils.isEmpty(imageUrl) || imageUrl.equalsIgnoreCase("null")) {
					holder.ivPreviewImage.setVisibility(View.GONE);
				} else {
					holder.ivPreviewImage.setVisibility(View.VISIBLE);
					Glide.with(holder.ivPreviewImage).load(imageUrl).into(holder.ivPreviewImage);
					if (isVideo || section.getType().equals("video") || section.getType().equals("audio")) {
						holder.ivContentType.setVisibility(View.VISIBLE);
					} else {
						holder.ivContentType.setVisibility(View.GONE);
					}
				}

				if (holder.tvTitle != null && section.getTitle() != null) {
					String dispText = Utils.stripHTMLTags(section.getTitle());

					ImageSpan is = null;

					if ((canUsePaidContentIcon || mSection.mSectionType == SectionType.SAVED) && section.isPaid()) {
						// For the saved section the flag is recomputed from each story's own
						// section, for every paid row.
						if (mSection.mSectionType == SectionType.SAVED) {
							// The result overwrites the adapter field and is read on the next
							// line. For the saved section the outer test passes regardless,
							// through its SAVED clause.
							canUsePaidContentIcon = canUsePaidContentIcon(SectionHandler.getSection(section.getSectionID()));
						}
						if (canUsePaidContentIcon) {
							// Centre alignment of the span is only available from Android Q.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
								is = new ImageSpan(mContext, R.drawable.paid_content, DynamicDrawableSpan.ALIGN_CENTER);
							} else {
								is = new ImageSpan(mContext, R.drawable.paid_content);
							}
							// Two spaces are prepended, and the span at 0..1 replaces the first
							// with the icon, leaving the second as a gap before the title.
							dispText = "  " + dispText;
							SpannableString spannableString = new SpannableString(dispText);
							spannableString.setSpan(is, 0, 1, 0);
							holder.tvTitle.setText(spannableString);
						}
						else
							holder.tvTitle.setText(dispText);
					} else {
						holder.tvTitle.setText(dispText);
					}

				}
				
				// A modified publication date takes precedence over the original one.
				Timestamp date = section.getModifiedPubDate();
				if (date == null) {
					date = section.getPubDate();
				}

				if (holder.tvPubDate != null && date != null) {
					if (mSection.mUrl == null && timeZone != null && timeZone.length() > 0) {
						date = ArticleTimeStamp.convertToLocalTime(date, timeZone);
					}

			        // Color.parseColor throws on an unrecognised string; the outer catch then
			        // leaves this row's date as it was.
			        int dateColor = Color.parseColor(ArticleTimeStamp.getTimeStampColor(mContext, date));
			        String timeStamp = ArticleTimeStamp.getTimeStamp(mContext, date, false);
					timeStamp = Utils.stripHTMLTags(timeStamp);
					holder.tvPubDate.setText(timeStamp);
					holder.tvPubDate.setTextColor(dateColor);
				} else if (holder.tvPubDate != null) {
					// Clears any date left in a recycled row.
					holder.tvPubDate.setText("");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// rowView is still null here only if an exception was thrown before the view was
			// inflated or reused, for example by getItem.
			if (rowView == null) {
				Log.w("MFApp", "Something went wrong here...");
			} else {
				// Every returned row gets the same fixed height from the dimension resource.
				int height = (int) getResources().getDimension(R.dimen.sectionFrontRowHeight);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
				rowView.setLayoutParams(params);
			}
			
			if (rowView == null) {
				// A blank view is returned so the ListView never receives null.
				rowView = new View(getActivity());
			}

			return rowView;
		}

	}
	
	/**
	 * Stored on each row view with setTag, so recycled rows skip findViewById. getView checks the
	 * title and date views for null before using them.
	 */
	private class ViewHolder {
		private TextView tvTitle, tvPubDate;
		private ImageView ivPreviewImage, ivContentType;
	}
	
}
