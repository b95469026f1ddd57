/*
 * Shows a two-page section menu in a ViewSwitcher, with top-level sections on the first page and
 * the subsections of one parent on the second. On each fresh view, setCurrentSection finds
 * SectionHandler's current section and stores its parent and child positions in static indices,
 * which both adapters use to highlight the current row. Tapping a parent that has subsections
 * fills the child list, records the parent position in the parent list's tag and slides to the
 * child page. Tapping a leaf parent or any child passes the section to loadSection, which logs
 * analytics and acts on the section type. The back button slides back to the parent page.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SectionType;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;

import java.util.List;

public class SectionSelectorFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String TAG = "SECTION_SELECTOR_FRAGMENT";

	private View mViewParent = null;
    private ViewSwitcher mSectionSelector = null;

    private ListView mParentListView;
    private ListView mChildListView;

    /**
     * Read once when the fragment is constructed, and used for the pressed-row selector and for
     * the current-row highlight.
     */
    private int appColor = AppConfig.getAppColorScheme();

    /**
     * Static, so shared by every instance and kept after the fragment is gone; setCurrentSection
     * recomputes both on each fresh view creation.
     */
    private static int mParentIndex;
    private static int mChildIndex;

    protected List<NewsSection> mMainSectionList;

    public SectionSelectorFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Returns the view built on an earlier call, so the adapters and the indices are not
		// rebuilt while this instance keeps its view.
		if (null != mViewParent)
			return mViewParent;

		mViewParent = inflater.inflate(R.layout.section_selector, container, false);

		mSectionSelector = (ViewSwitcher)mViewParent.findViewById(R.id.sectionSelector);
		View backBtn = mSectionSelector.findViewById(R.id.back);

		backBtn.setOnClickListener(this);

		// Any failure during setup, such as an empty section list making get(0) throw, is printed
		// and the partly built view is still returned.
		try {
            setCurrentSection();

			mParentListView = (ListView) mViewParent.findViewById(android.R.id.list);
			mParentAdapter = new ParentSectionAdapter(getActivity());
			mParentAdapter.addAll(mMainSectionList);
			mParentListView.setAdapter(mParentAdapter);
			mParentListView.setOnItemClickListener(this);

			mChildListView   = (ListView) mViewParent.findViewById(R.id.childList);
			mChildAdapter = new ChildSectionAdapter(getActivity());
			mChildListView.setAdapter(mChildAdapter);
			mChildListView.setOnItemClickListener(this);

            // Only the pressed state has a drawable, so rows show the translucent app color (alpha
            // 100 of 255) only while touched.
            StateListDrawable bgdraw = new StateListDrawable();
            bgdraw.setAlpha(100);
            ColorDrawable colorDraw = new ColorDrawable(appColor);

            bgdraw.addState(new int[]{android.R.attr.state_pressed}, colorDraw);
            mParentListView.setSelector(bgdraw);
            mChildListView.setSelector(bgdraw);

            // Tag the parent list with index 0 when the first section has subsections
            List<NewsSection> subSectionList  = mMainSectionList.get(0).mSubSectionList;
            // Follows the same tag rule as handleParentSectionClick, so getParentIndex and
            // setupChildSectionList read a consistent value before any tap.
            if (null != subSectionList && subSectionList.size() > 0) {
                mParentListView.setTag(0);
            } else {
                mParentListView.setTag(null);
            }

		} catch (Exception ex) {
            ex.printStackTrace();
        }

        return mViewParent;
    }

	@Override
	public void onClick(View v)	{
		// The back button is the only view that registers this listener.
		if (v.getId() == R.id.back) {
			// These animations are the reverse of the ones used when sliding forward to the child
			// page.
			mSectionSelector
					.setInAnimation(getActivity(), R.anim.slide_left_middle);
			mSectionSelector
					.setOutAnimation(getActivity(), R.anim.slide_middle_to_right);
			mSectionSelector.showPrevious();
		}
	}

    /**
     * A top-level match gives child index 0. A subsection match gives its parent and child
     * positions; for example, the second subsection of the third section gives 2 and 1. If nothing
     * matches, both indices keep their previous values.
     */
    private void setCurrentSection() {
        mMainSectionList = SectionHandler.getSectionList();
        NewsSection currentSection = SectionHandler.getCurrentSection();
        for (int i = 0; i < mMainSectionList.size(); i++) {
            NewsSection parentSection = mMainSectionList.get(i);
            if (parentSection.equals(currentSection)) {
                mParentIndex = i;
                mChildIndex = 0;
                break;
            } else {
                if (null != parentSection.mSubSectionList && parentSection.mSubSectionList.size() > 0) {
                    for (int j = 0; j < parentSection.mSubSectionList.size(); j++) {
                        if (parentSection.mSubSectionList.get(j).equals(currentSection)) {
                            mParentIndex = i;
                            mChildIndex = j;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The public entry point always passes backClicked as false.
     */
    public static void loadSection(NewsSection section, Context context) {
        loadSection(section, context, false);
    }

    /**
     * Returns true only for section types loaded into the section front, and false for every other
     * type. When backClicked is true, most branches call onBackPressed before acting, but the
     * EXTERNAL and BARON_WEATHER branches do not.
     */
    private static boolean loadSection(final NewsSection section, final Context context, boolean backClicked) {
        FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder("SectionViewed")
                .add(FBAnalytics.Param.SECTION_NAME, section.mLabel)
                .add("method", "Menu");

        FBAnalytics.logEvent(builder.build());

		Log.d("", "SectionSelectorFragment::loadSection()");
        Analytics.logEvent("Section Selected", "Selection", section.mLabel);
        WhizGoogleAnalytics.logScreenView(section.mLabel, section.mLabel, null, null);
        // The context must be a SectionFrontActivity; any other context throws ClassCastException
        // here, before any branch runs.
        final SectionFrontActivity activity = (SectionFrontActivity)context;
		// Section types that are loaded into the section front
		if (section.mSectionType == SectionType.LIST ||
				section.mSectionType == SectionType.MY_HOME ||
				section.mSectionType == SectionType.VIDEO_CHAT ||
				section.mSectionType == SectionType.LIVEAUDIO ||
				section.mSectionType == SectionType.TIMELINE ) {

            if (backClicked) {
                activity.onBackPressed();
            }

            // SectionHandler.loadSection always runs on the main thread: it is called directly
            // there and posted with runOnUiThread from other threads.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                SectionHandler.loadSection(section, false);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SectionHandler.loadSection(section, false);
                    }
                });
            }

            // Runs on the calling thread right after the load is posted, so it can run before a
            // posted load has happened.
            activity.showHomePageToolTip();
            return true;

		} else if (section.mSectionType == SectionType.ISAY) {
            if (backClicked) {
                activity.onBackPressed();
            }
			ISayFragment.newInstance(section.mLabel)
			.show(activity.getSupportFragmentManager(), "ISAY_DIALOG_FRAGMENT");
		} else if (section.mSectionType == SectionType.WEBKIT) {
            if (backClicked) {
                activity.onBackPressed();
            }

			MFFragmentActivity.leaveCalled = true;
			// Falls back to Utils.launchUrl only when launchWebContent returns false; the context
			// is cast to MFFragmentActivity here.
			if( !((MFFragmentActivity)context).launchWebContent(section.mUrl))
				Utils.launchUrl(context, section.mUrl, section.mLabel);
		} else if (section.mSectionType == SectionType.EXTERNAL) {
		  MFApp.onSectionSelected(section);
		} else if (section.mSectionType == SectionType.BARON_WEATHER) {
			try {
                // On API 29+ alerts also require background location permission
                boolean approved = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q || !section.mUrl.equalsIgnoreCase("alerts") ?
                        activity.checkFineLocationPermissions(false) :
                        (activity.checkFineLocationPermissions(true) &&
                                activity.checkBGLocationPermissionsV29(true));
                // The "alerts" match ignores case, and the && short-circuits, so background
                // permission is not checked when fine location is denied. For example, on API 30
                // with the url "Alerts", both checks run.
                if (approved) {
                    Weather.openSybeMex(context, section);
                    MFFragmentActivity.leaveCalled = true;
                }
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ( section.mSectionType == SectionType.NATIVE_WEATHER) {
            if (backClicked) {
                activity.onBackPressed();
            }
		    Weather.showWeatherDetailPage(context, section.mUrl);
		}

		return false;
	}

	/**
	 * Both adapters are created in onCreateView; the parent adapter is filled once from
	 * mMainSectionList.
	 */
	private ParentSectionAdapter mParentAdapter;
	private ChildSectionAdapter mChildAdapter;

	/**
	 * Passes -1 as the layout because getView inflates its own row; convertView is ignored, so
	 * every row is inflated again.
	 */
	private class ParentSectionAdapter extends ArrayAdapter<NewsSection> {
		public ParentSectionAdapter(Context context)
		{
			super(context, -1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View item = View.inflate(getActivity(),
					R.layout.section_selector_group_item, null);
			
			try {				
				final NewsSection groupSection = getItem(position);
				
				TextView label = (TextView)item.findViewById(R.id.label);
				label.setBackgroundColor(Color.TRANSPARENT);

				label.setText(groupSection.mLabel);

				List<NewsSection> subSections = groupSection.mSubSectionList;
				if (null == subSections || subSections.size() == 0) {
					item.findViewById(R.id.hasChildren).setVisibility(View.INVISIBLE);
				} else {
					item.findViewById(R.id.hasChildren).setVisibility(View.VISIBLE);
				}

				// Only the row position is compared, so the parent of the current section is
				// highlighted whether it is itself current or one of its subsections is.
				if (position == mParentIndex) {
                    item.setBackgroundColor(appColor);

                    if (UIUtils.isColorDark(appColor)) {
                        label.setTextColor(Color.WHITE);
                    }
                }
 				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			return item;
		}
	}

	private class ChildSectionAdapter extends ArrayAdapter<NewsSection> {
		public ChildSectionAdapter(Context context)
		{
			super(context, -1);
		}

		/**
		 * Returns the parent list's tag; a null tag makes the Integer unboxing throw, and the
		 * catch falls back to mParentIndex.
		 */
		private int getParentIndex() {
		    int parentIndex = mParentIndex;
		    try {
                 parentIndex = (Integer)mParentListView.getTag();
            } catch (Exception ex) {
                // No parent tag set, fall back to mParentIndex
            }

            return parentIndex;
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = View.inflate(getActivity(),
					R.layout.section_selector_group_item, null);		
			TextView label = (TextView)item.findViewById(R.id.label);
			
			try {
				label.setBackgroundColor(Color.TRANSPARENT);
				label.setText(getItem(position).mLabel);
				item.findViewById(R.id.hasChildren).setVisibility(View.INVISIBLE);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

            // Highlights a row only when the child page shows the current section's parent. For
            // example, with indices 2 and 1, opening parent 3 highlights nothing, while opening
            // parent 2 highlights row 1.
            if (getParentIndex() == mParentIndex && position == mChildIndex) {
                item.setBackgroundColor(appColor);
                if (UIUtils.isColorDark(appColor)) {
                    label.setTextColor(Color.WHITE);
                }
            }

			return item;
		}
	}

    /**
     * The parent list's tag must already hold the opened parent's position, which
     * handleParentSectionClick sets first; the back button then shows that parent's label.
     */
    private void setupChildSectionList(final List<NewsSection> subSections) {
        try {
            int selectedSectionIndex = (Integer) mParentListView.getTag();
            Button backBtn = (Button) mSectionSelector.findViewById(R.id.back);
            backBtn.setText(mMainSectionList.get(selectedSectionIndex).mLabel);
            mChildAdapter.clear();
            mChildAdapter.addAll(subSections);
            mChildAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The position indexes mMainSectionList directly because the parent adapter was filled from
     * that same list in the same order.
     */
    private void handleParentSectionClick(int position) {
        List<NewsSection> subSections = mMainSectionList.get(position).mSubSectionList;
        if (null != subSections && subSections.size() > 0) {
            mParentListView.setTag(position);
            setupChildSectionList(subSections);
            mSectionSelector.setInAnimation(getActivity(), R.anim.slide_right_to_middle);
            mSectionSelector.setOutAnimation(getActivity(), R.anim.slide_middle_to_left);
            mSectionSelector.showNext();
        } else {
            // Clears the tag so getParentIndex falls back to mParentIndex for any later child
            // rows.
            mParentListView.setTag(null);
            NewsSection groupSection = mParentAdapter.getItem(position);
            loadSection(groupSection, getActivity(), true);
        }
    }

    private void handleChildSectionClick(int position) {
        NewsSection childSection = mChildAdapter.getItem(position);
        loadSection(childSection, getActivity(), true);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // One listener serves both lists, and the source list is chosen by identity.
        if (parent == mParentListView) {
            handleParentSectionClick(position);
        } else if (parent == mChildListView) {
            handleChildSectionClick(position);
        }
	}
}
