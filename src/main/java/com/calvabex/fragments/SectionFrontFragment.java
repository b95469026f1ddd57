/*
 * Shows a news section as a list inside a pull-to-refresh layout, picking a timeline,
 * section-front or audio adapter from the section type and the content items' types. setData
 * stores the section and its items and calls updateSection(boolean). That method shows an empty
 * view, a "no timeline sections" view or a filled list, and then notifies an
 * OnContentDisplayedListener host. For lists made only of audio items, a child AudioPlayerFragment
 * is placed in a container after a short delay, and the audio adapter is built around that player.
 * The host activity is cast to the scroll and refresh listener types in onCreateView, so it must
 * implement both.
 */
package com.calvabex.fragments;

import com.calvabex.presenter.OnContentDisplayedListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvabex.model.SectionContentModel;
import com.calvabex.adapter.AudioSectionAdapter;
import com.calvabex.adapter.SectionFrontAdapter;
import com.calvabex.adapter.TimelineAdapter;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.timeline.TimeLineHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionType;
import com.calvabex.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SectionFrontFragment extends Fragment {
    private View rootView;

    /**
     * Stays null until setData runs; its mSectionId is compared on the next call to tell whether
     * the section changed.
     */
    private SectionHandler.NewsSection mSection = null;
    /**
     * The items shown now. The delayed audio task checks this reference by identity, and
     * setNoTimelineSectionsView sets it to null.
     */
    private ArrayList<ContentTable.ContentItem> mContentList = null;

    private ListView mListView;

    private SwipeRefreshLayout swipeRefreshLayout;
    private View refreshButton;
    private ImageView btnSelectTimelineSections;
    private TextView tvEmptyMsg;

    /**
     * Only the latest adapter of each kind is kept; refreshAdapters notifies the field that
     * matches the list's current adapter.
     */
    private TimelineAdapter timelineAdapter = null;
    private SectionFrontAdapter sectionFrontAdapter = null;
    private AudioSectionAdapter audioSectionAdapter = null;

    /**
     * Kept across calls; createPlayer updates an existing instance instead of building a new one.
     */
    private AudioPlayerFragment audioPlayerFragment;

    /**
     * Spacer of headerHeight created in onCreateView; enableListDivider adds or removes it from
     * the list.
     */
    private Space listHeader;

    /**
     * When called off the main thread, it reposts itself to the refresh layout's queue and
     * returns, so views change only on the main thread. Before onCreateView it does nothing.
     * Turning loading on hides the empty message and both buttons; turning it off leaves them as
     * updateSection set them.
     */
    public void setLoading(boolean loading) {
        if (swipeRefreshLayout != null) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                swipeRefreshLayout.post(() -> {
                    setLoading(loading);
                });
                return;
            }
            swipeRefreshLayout.setRefreshing(loading);
            if (loading) {
                tvEmptyMsg.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                btnSelectTimelineSections.setVisibility(View.GONE);
            }
        }
    }

    public boolean isLoading() {
        return swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing();
    }

    public void setData(SectionHandler.NewsSection section, ArrayList<ContentTable.ContentItem> contentList) {
        // True if either the old or the new section is null or their ids differ. For example, old
        // id 5 and new id 5 give false, so an existing audio player is kept.
        boolean sectionChanged = mSection == null || section == null || mSection.mSectionId != section.mSectionId;
        this.mSection = section;
        this.mContentList = contentList;
        updateSection(sectionChanged);
        if (getActivity() instanceof OnContentDisplayedListener) {
            ((OnContentDisplayedListener) getActivity()).onSectionContentDisplayed(false);
        }
    }

    /** Shows the current section and stories of SectionContentModel. */
    public void updateSection() {
        setData(SectionContentModel.getInstance().getSection(), SectionContentModel.getInstance().getContentList());
    }

    public void scrollToTop() {
        // Position 0 includes the header spacer when it is present, so this scrolls to the very
        // top of the list.
        if (mContentList != null && mContentList.size() > 0 && mListView != null) {
            mListView.smoothScrollToPositionFromTop(0, 0);

        }
    }

    /**
     * Only a visible player is removed. commitNow runs the removal at once, before the container
     * is hidden. Any exception is printed and swallowed.
     */
    private void removeAudioPlayerFragment() {
        if (audioPlayerFragment != null && audioPlayerFragment.isVisible()) {
            try {
                getChildFragmentManager().beginTransaction().remove(audioPlayerFragment).commitNow();
                rootView.findViewById(R.id.audioPlayerFragmentContainer).setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empty or null content shows one of the two empty views, removes the player and stops the
     * spinner. Non-empty content strips HTML from each item in place before an adapter is chosen.
     */
    private void updateSection(boolean sectionChanged) {
        Log.d("MF", "SectionFrontFragment.updateSection()");
        if (mContentList == null || mContentList.size() == 0) {

            // Section type TIMELINE is loaded through TimelineAdapter. When it is empty and
            // TimeLineHelper says the timeline cannot be loaded, the user is offered the section
            // selection button instead of the generic empty message and refresh button.
            if (mSection.mSectionType == SectionType.TIMELINE && !TimeLineHelper.canLoadTimeline(getActivity())) {
                setNoTimelineSectionsView();
            } else {
                setEmptyListView(true);
            }
            removeAudioPlayerFragment();
            setLoading(false);
        } else {
            setEmptyListView(false);
            boolean isAudio = true;
            for (ContentTable.ContentItem item : mContentList) {
                // isAudio ends true only if every item's type equals "audio", ignoring case. For
                // example, the types audio, Audio, video give false.
                if (!item.getType().equalsIgnoreCase("audio")) {
                    isAudio = false;
                }

                // fix for title and description containing tags ...
                item.setTitle(Utils.stripHTMLTags(item.getTitle()));
                item.setDescription(Utils.stripHTMLTags(item.getDescription()));
            }

            // Non-audio lists get the transparent divider gap and the header spacer; audio lists
            // get neither.
            enableListDivider(isAudio == false);
            if (isAudio != true) {
                removeAudioPlayerFragment();
            }
            try {
                if (!isAudio) {
                    if (mSection.mSectionType == SectionType.TIMELINE) {
                        loadTimelineContent();
                    } else {
                        // Non-timeline sections choose an adapter from the first item's type
                        // alone. This comparison is case-sensitive, unlike the audio check.
                        String type = mContentList.get(0).getType();
                        if (type.equals("gallery") || type.equals("video")) {
                            loadGalleryContent(type.equals("video"));
                        } else {
                            loadSectionFrontContent(isAudio);
                        }
                    }
                } else {
                    // The lambda needs effectively final locals. audioList keeps the list
                    // reference so the task can tell whether newer data arrived during the delay.
                    boolean finalIsAudio = isAudio;
                    ArrayList<ContentTable.ContentItem> audioList = mContentList;
                    // load section front content as audio
                    rootView.findViewById(R.id.audioPlayerFragmentContainer).setVisibility(View.VISIBLE);
                    // The player is installed and the audio adapter built 200 ms later; the
                    // container is made visible right away.
                    rootView.postDelayed(() -> {
                        // Nothing is installed once the screen is gone or shows other content.
                        if (!isAdded() || mContentList != audioList) return;
                        // The player is replaced in the container only on a section change or the
                        // first time. Otherwise the existing player is kept and only the adapter
                        // is rebuilt.
                        if (sectionChanged || audioPlayerFragment == null) {
                            audioPlayerFragment = createPlayer();
                            getChildFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.audioPlayerFragmentContainer, audioPlayerFragment)
                                    .commit();
                        }
                        loadSectionFrontContent(finalIsAudio);
                    }, 200);
                }

            } catch (Exception e) {
                // Any failure while choosing or building an adapter still stops the spinner, so it
                // does not keep spinning.
                e.printStackTrace();
                setLoading(false);
            }
        }
    }

    /**
     * Builds player input from the first item. If the useSegmentsUIForPodCasts resource is true,
     * the URL, caption and duration come from the first entry of the item's media JSON array.
     * Otherwise the item's URI and title are used, with null description and duration. An empty
     * array, a null first entry or a JSON error leaves the fields null. The returned instance is
     * always stored in audioPlayerFragment.
     */
    private AudioPlayerFragment createPlayer() {

        ContentTable.ContentItem item = mContentList.get(0);
        String audioUrl = null;
        String title = null;
        String description = null;
        String duration = null;
        try {
            if (MFApp.getContext().getResources().getBoolean(R.bool.useSegmentsUIForPodCasts)) {
                JSONArray jsonMediaArr = new JSONArray(item.getMediaList());
                if (jsonMediaArr.length() > 0 && !jsonMediaArr.isNull(0)) {
                    JSONObject firstMediaObj = jsonMediaArr.getJSONObject(0);
                    if (firstMediaObj != null) {
                        audioUrl = firstMediaObj.optString("media");
                        title = item.getTitle();
                        description = firstMediaObj.optString("caption");
                        duration = firstMediaObj.optString("duration");
                    } else {
                        audioUrl = null;
                        title = null;
                    }
                }
            } else {
                audioUrl = item.getUri();
                title = item.getTitle();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An existing fragment gets the new values through setData, so the same instance keeps its
        // place in the container.
        if (audioPlayerFragment == null) {
            audioPlayerFragment = AudioPlayerFragment.newInstance(audioUrl, title, description, duration);

        } else {
            audioPlayerFragment.setData(audioUrl, title, description, duration);
        }
        return audioPlayerFragment;
    }

    public boolean isAudioPlayerVisisble() {
        return audioPlayerFragment != null && audioPlayerFragment.isVisible();
    }

    /**
     * Clearing mContentList makes scrollToTop do nothing and makes a pending audio task skip its
     * work, because its identity check fails.
     */
    private void setNoTimelineSectionsView() {
        Log.d("MF", "SectionFrontFragment.setNoTimelineSectionsView()");
        mContentList = null;
        mListView.setVisibility(View.GONE);
        tvEmptyMsg.setText(R.string.noTimelineSections);
        tvEmptyMsg.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.GONE);
        btnSelectTimelineSections.setVisibility(View.VISIBLE);
    }

    /**
     * Both branches hide the timeline section button; only setNoTimelineSectionsView shows it.
     */
    private void setEmptyListView(boolean empty) {
        Log.d("MF", "SectionFrontFragment.setEmptyListView(" + empty + ")");
        if (empty){
            mListView.setVisibility(View.GONE);
            tvEmptyMsg.setVisibility(View.VISIBLE);
            tvEmptyMsg.setText(R.string.noContent);
            refreshButton.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);
            tvEmptyMsg.setVisibility(View.GONE);
        }
        btnSelectTimelineSections.setVisibility(View.GONE);
    }

    /**
     * Sets the spinner off right after the adapter is attached.
     */
    private void loadTimelineContent() {
        timelineAdapter = new TimelineAdapter(getActivity(), mSection, mContentList, mListView);
        mListView.setAdapter(timelineAdapter);
        setLoading(false);
    }

    /**
     * Logs a screen view under the section label with HTML stripped; photo events are logged only
     * for galleries, not videos. Both kinds use the same TimelineAdapter as timeline sections.
     */
    private void loadGalleryContent(boolean isVideo) {
        String sectionTitle = Utils.stripHTMLTags(mSection.mLabel);
        WhizGoogleAnalytics.logScreenView(sectionTitle, sectionTitle, null, null);
        if (!isVideo) {
            Analytics.logEvent("Photo Interactions", "Selection", sectionTitle);
            WhizGoogleAnalytics.logEvent("Photo Interactions", "Gallery Opened", sectionTitle, sectionTitle, null, null);
        }
        timelineAdapter = new TimelineAdapter(getActivity(), mSection, mContentList, mListView);
        mListView.setAdapter(timelineAdapter);
        setLoading(false);
    }

    /**
     * The audio adapter receives the current audioPlayerFragment, so in the audio path this must
     * run after createPlayer, as the delayed task does.
     */
    private void loadSectionFrontContent(boolean isAudio) {
        if (isAudio) {
            audioSectionAdapter = new AudioSectionAdapter(getActivity(), mSection, mContentList, mListView, audioPlayerFragment);
            mListView.setAdapter(audioSectionAdapter);
        } else {
            sectionFrontAdapter = new SectionFrontAdapter(getActivity(), mSection, mContentList, mListView);
            mListView.setAdapter(sectionFrontAdapter);
        }
        setLoading(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.section_front_fragment, container, false);
        mListView = (ListView) rootView.findViewById(R.id.sfListView);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        refreshButton = rootView.findViewById(R.id.refresh);
        btnSelectTimelineSections = (ImageView) rootView.findViewById(R.id.selectTimelineSections);
        tvEmptyMsg = (TextView) rootView.findViewById(R.id.emptyMsg);

        // The casts below throw if the activity does not implement the scroll or refresh listener
        // types.
        mListView.setOnItemClickListener(null);
        mListView.setOnScrollListener((AbsListView.OnScrollListener)getActivity());
        swipeRefreshLayout.setOnRefreshListener((SwipeRefreshLayout.OnRefreshListener)getActivity());
        refreshButton.setOnClickListener((View view) -> {
            // The button calls the same onRefresh as the pull gesture, unless a refresh is already
            // running.
            if (!swipeRefreshLayout.isRefreshing()) {
                ((SwipeRefreshLayout.OnRefreshListener)getActivity()).onRefresh();
            }
        });

        boolean useBackgroundImage = getResources().getBoolean(R.bool.use_section_front_background_image);
        if (!useBackgroundImage) {
            mListView.setBackgroundColor(Color.WHITE);
        }

        // The spacer is added before any adapter is set, so the list wraps later adapters in a
        // HeaderViewListAdapter.
        if (mListView.getHeaderViewsCount() == 0) {
            listHeader = new Space(getContext());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    (int) getResources().getDimension(R.dimen.headerHeight));
            listHeader.setLayoutParams(params);
            mListView.addHeaderView(listHeader);
        }

        UIUtils.setAppColor(refreshButton);
        UIUtils.setAppColor(btnSelectTimelineSections);

        // SwipeRefreshLayout setup
        int swipeOffset = getResources().getDimensionPixelOffset(R.dimen.headerHeight);
        // Makes the spinner appear between one and two header heights from the top, below the
        // header area.
        swipeRefreshLayout.setProgressViewOffset(true, swipeOffset, swipeOffset*2);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.white,
                android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(AppConfig.getAppColorScheme());
        if (useBackgroundImage) {
            swipeRefreshLayout.setBackgroundResource(R.drawable.section_front_background);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Clears view and section references; later calls that use mListView or mSection need
        // onCreateView and setData again.
        mListView = null;
        mSection = null;
        super.onDestroy();
    }

    /**
     * When enabled, it sets a transparent divider with the timelineListDividerGap height and shows
     * the spacer, re-adding it if it was removed before. When disabled, it removes the divider and
     * takes the spacer out of the list.
     */
    private void enableListDivider(boolean enabled) {
        if (enabled) {
            mListView.setDivider(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            mListView.setDividerHeight((int) getResources().getDimension(R.dimen.timelineListDividerGap));
            listHeader.setVisibility(View.VISIBLE);
            if (mListView.getHeaderViewsCount() == 0) {
                mListView.addHeaderView(listHeader);
            }
        } else {
            mListView.setDivider(null);
            mListView.setDividerHeight(0);
            listHeader.setVisibility(View.GONE);
            mListView.removeHeaderView(listHeader);
        }
    }

    public void refreshAdapters(){
        // Does nothing unless the fragment is visible. It unwraps the header wrapper so the
        // instanceof checks see the real adapter.
        if (isVisible()) {
            // With the header spacer, the list holds the adapter wrapped in a HeaderViewListAdapter.
            ListAdapter adapter = mListView.getAdapter() instanceof HeaderViewListAdapter
                    ? ((HeaderViewListAdapter) mListView.getAdapter()).getWrappedAdapter() : mListView.getAdapter();
            if (adapter instanceof TimelineAdapter) {
                timelineAdapter.notifyDataSetChanged();
            } else if (adapter instanceof SectionFrontAdapter) {
                sectionFrontAdapter.notifyDataSetChanged();
            } else if (adapter instanceof AudioSectionAdapter) {
                audioSectionAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Null until audio content has been shown at least once.
     */
    public AudioPlayerFragment getAudioPlayerFragment() {
        return audioPlayerFragment;
    }
}
