/*
 * Shows a dialog where the user picks which list-type news sections feed the timeline. When the
 * view is created, the section tree from SectionHandler is flattened into sectionList. Sections
 * whose ids appear in TimeLineHelper's stored list are marked selected, and a second copy of that
 * starting selection is kept. Tapping a grid tile toggles its membership in userSectionList,
 * updates the count label and redraws the tiles. When the fragment is destroyed, a selection that
 * differs from the starting copy is saved to UserPrefs and the host activity is notified; the host
 * must implement OnTimelineSettingsChangedListener or attaching fails.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;
import com.calvabex.timeline.TimeLineHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SectionType;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;

public class TimelineSettingsFragment extends DialogFragment implements AdapterView.OnItemClickListener
{
    private View rootView;
    private SectionAdapter sectionAdapter;

    private List<NewsSection> sectionList;
    /**
     * The current selection, in the order sections were loaded or tapped; getView and onItemClick
     * read it, and saveSelection writes its ids in this order.
     */
    private final List<NewsSection> userSectionList = new ArrayList<>();
    /**
     * The selection as first loaded; it is not changed after loading and is only read by isChanged
     * to decide whether anything must be saved.
     */
    private final List<NewsSection> originalUserSectionList = new ArrayList<>();

    private TextView tvSelectedSectionsCount = null;

    private OnTimelineSettingsChangedListener timelineSettingsChangedListener;

    /**
     * Read from the arguments in onCreate; setupDialogWindow passes them to Window APIs, so they
     * are treated as pixels.
     */
    int height, width, dialogTopPosition;

    public TimelineSettingsFragment()
    {
    }

    /**
     * The values travel in the arguments bundle rather than through fields, so they are still
     * available when the framework recreates the fragment from its saved state.
     */
    public static TimelineSettingsFragment newInstance(int height, int width, int top)
    {
        Bundle args = new Bundle();
        args.putInt("HEIGHT", height);
        args.putInt("WIDTH", width);
        args.putInt("TOP", top);

        TimelineSettingsFragment fragment = new TimelineSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments the three fields stay zero, and setupDialogWindow then works from a
        // zero width, height and top.
        if (getArguments() != null)
        {
            height = getArguments().getInt("HEIGHT");
            width = getArguments().getInt("WIDTH");
            dialogTopPosition = getArguments().getInt("TOP");
        }
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        // The listener is taken from the host context, usually the activity, and never from a
        // parent fragment, so hosting in an activity that lacks the interface fails here at attach
        // time.
        if (context instanceof OnTimelineSettingsChangedListener)
        {
            timelineSettingsChangedListener = (OnTimelineSettingsChangedListener)context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement OnTimelineSettingsChangedListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The title feature has to be requested before the dialog's content is set, which is why
        // it happens while the dialog is being created; the transparent background removes the
        // default dialog frame so only the inflated layout's own background shows.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        //noinspection DataFlowIssue
        dialog.getWindow().requestFeature(STYLE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Override
    public void onResume()
    {
        // onResume() triggers every time the Fragment comes to the foreground

        setupDialogWindow();

        // Window sizing is reapplied on every resume and again on each configuration change, so
        // the dialog keeps its computed size and position after returning to the foreground.
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        setupDialogWindow();
        super.onConfigurationChanged(newConfig);
    }

    private void setupDialogWindow()
    {
        try
        {
            // Example: width 1000 and height 1500 with a 100 px margin give a window of 800 by
            // 1400; with TOP|END gravity, x of 10 sits 10 px in from the end edge and y is the
            // given top offset.
            int w = (int)(width * 0.8f);
            // A missing margin resource throws here, before any window change, so the catch below
            // logs it and the window keeps its previous layout.
            int h = height - getResources().getDimensionPixelOffset(R.dimen.section_filter_bottom_margin);

            Window window = getDialog().getWindow();

            window.setLayout(w, h);
            window.setGravity(Gravity.TOP | Gravity.END);

            WindowManager.LayoutParams params = window.getAttributes();
            params.x = 10;
            params.y = dialogTopPosition;

            window.setAttributes(params);

        }
        catch (Resources.NotFoundException ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.section_filter, container, false);

        // A tap on the root view pops the top entry of the parent fragment manager's back stack
        // immediately rather than calling dismiss.
        rootView.setOnClickListener(view -> {
            //close the dialog fragment
            getParentFragmentManager().popBackStackImmediate();
        });

        tvSelectedSectionsCount = rootView.findViewById(R.id.label2);
        // Order matters: createTimelineSectionList filters the sectionList built here, the
        // adapter's getCount reads sectionList, and updateSelectedCount needs the label found just
        // above.
        createSectionList();

        createTimelineSectionList();

        // The adapter is given no items of its own; its getCount and getView read sectionList and
        // userSectionList from this fragment directly.
        sectionAdapter = new SectionAdapter(getActivity());

        GridView listView = rootView.findViewById(R.id.sectionList);
        listView.setAdapter(sectionAdapter);
        listView.setOnItemClickListener(this);

        updateSelectedCount();

        return rootView;
    }

    /**
     * Flattens the section tree into a single level: a category with subsections contributes only
     * those subsections of type LIST, and a category without subsections is added only if it is
     * itself of type LIST.
     */
    private void createSectionList()
    {
        // Only the top level and one level of subsections are examined, and order is kept.
        // Example: a LIST category without subsections is added. A category with subsections
        // [LIST, other] adds only its first subsection and never itself.
        sectionList = new ArrayList<>();

        List<NewsSection> categoryList = SectionHandler.getSectionList();

        int i, sectionCount = categoryList.size();
        for (i = 0; i < sectionCount; i++)
        {
            NewsSection category = categoryList.get(i);

            if (category.mSubSectionList == null || category.mSubSectionList.size() == 0)
            {
                //Add this category only if it does not have any subsections
                if (category.mSectionType == SectionType.LIST)
                {
                    sectionList.add(category);
                }
            }
            else
            {
                //Add only the subsections of this category
                for (int j = 0; j < category.mSubSectionList.size(); j++)
                {
                    NewsSection subsection = category.mSubSectionList.get(j);
                    if (subsection.mSectionType == SectionType.LIST)
                    {
                        sectionList.add(subsection);
                    }
                }
            }
        }
    }

    private void createTimelineSectionList()
    {
        // With no stored ids, the selection starts empty. Stored ids that match no section in
        // sectionList are dropped, and the selection follows sectionList order rather than the
        // stored order.
        List<Integer> sectionIds = TimeLineHelper.getUserSectionList(getActivity());

        if (sectionIds != null)
        {
            int i, count = sectionList.size();

            for (i = 0; i < count; i++)
            {
                NewsSection section = sectionList.get(i);
                if (sectionIds.contains(section.mSectionId))
                {
                    userSectionList.add(section);
                    originalUserSectionList.add(section);
                }
            }
        }
    }

    private void updateSelectedCount()
    {
        // Example labels: 0 gives "0 sections selected", 1 gives "1 section selected", 3 gives "3
        // sections selected".
        if (userSectionList.size() == 0)
        {
            tvSelectedSectionsCount.setText("0 sections selected");
        }
        else if (userSectionList.size() == 1)
        {
            tvSelectedSectionsCount.setText(userSectionList.size() + " section selected");
        }
        else
        {
            tvSelectedSectionsCount.setText(userSectionList.size() + " sections selected");
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Saving happens however the fragment is destroyed; there is no separate confirm step. It
        // runs before onDetach clears the listener, and the callback argument here is always true.
        if (isChanged())
        {
            saveSelection();
            timelineSettingsChangedListener.onTimelineSettingsChanged(true);
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        timelineSettingsChangedListener = null;
    }

    /**
     * Order is ignored: with original [A, B] and current [B, A] the sizes match and every current
     * entry is found, so the result is false. Any exception during the comparison is treated as a
     * change.
     */
    private boolean isChanged()
    {
        try
        {
            if (userSectionList.size() != originalUserSectionList.size())
            {
                //Size has been changed, thus it must have been changed
                return true;
            }
            else
            {
                int index, count = userSectionList.size();
                for (index = 0; index < count; index++)
                {
                    NewsSection section = userSectionList.get(index);
                    // onItemClick never adds a section that is already present, so equal sizes
                    // plus every current entry being found mean the two selections hold the same
                    // sections.
                    if (!originalUserSectionList.contains(section))
                    {
                        //A new section has been added, thus the selection has changed
                        return true;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            return true;
        }

        return false;
    }

    // Save the selected News Sections as the current Preferences
    private void saveSelection()
    {
        // Create a space separated list of the section Ids
        int i, size = userSectionList.size();
        // Example: ids 3 and 7 give "3 7 " with a trailing space; an empty selection gives an
        // empty string.
        String strSectionIds = "";
        for (i = 0; i < size; i++)
        {
            strSectionIds += userSectionList.get(i).mSectionId + " ";
        }

        // Store the space separated list of section ids
        UserPrefs userPrefs = new UserPrefs(getActivity());
        userPrefs.setUserSections(strSectionIds);

        //Set the timeline to be refreshed
        userPrefs.setTimelineLastUpdated(0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Grid positions index straight into sectionList because the adapter draws sectionList in
        // the same order. A selected section is removed and any other one is appended to the end
        // of the selection.
        NewsSection section = sectionList.get(position);
        if (userSectionList.contains(section))
        {
            // Remove this from the list of selected sections
            userSectionList.remove(section);
        }
        else
        {
            // Add this to the list of selected sections
            userSectionList.add(section);
        }

        // Show the total count in the label
        updateSelectedCount();

        // Redrawing makes getView repaint every tile's fill colour from the updated selection.
        sectionAdapter.notifyDataSetChanged();
    }

    public interface OnTimelineSettingsChangedListener
    {
        void onTimelineSettingsChanged(boolean acceptChanges);
    }

    /**
     * Passing -1 as the layout resource is acceptable only because getView inflates
     * section_filter_item itself and never uses the ArrayAdapter default view.
     */
    private class SectionAdapter extends ArrayAdapter<NewsSection>
    {

        private final Context mContext;

        public SectionAdapter(Context context)
        {
            super(context, -1);
            mContext = context;
        }

        @Override
        public int getCount()
        {
            return sectionList.size();
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = null;
            try
            {
                // A recycled view without a ViewHolder tag is discarded so that a fresh item view
                // is inflated and tagged.
                ViewHolder holder = convertView != null ? (ViewHolder)convertView.getTag() : null;
                if (holder == null)
                {
                    convertView = null;
                }
                view = convertView;

                NewsSection section = sectionList.get(position);

                if (convertView == null)
                {
                    convertView = View.inflate(mContext, R.layout.section_filter_item, null);
                    view = convertView;
                    holder = new ViewHolder();

                    holder.parentName = convertView.findViewById(android.R.id.text2);
                    holder.sectionName = convertView.findViewById(android.R.id.text1);
                    // Captured right after inflation, before any setGravity call, so this is the
                    // gravity from the item layout; it is restored for tiles that show a parent
                    // label.
                    holder.defaultGravity = holder.sectionName.getGravity();

                    convertView.setTag(holder);
                }

                holder.sectionName.setText(section.mLabel);
                if (TextUtils.isEmpty(section.mParentLabel))
                {
                    holder.parentName.setVisibility(View.GONE);
                    // Section names are centred only when there is no parent label. Because views
                    // are recycled, a view reused for a section with a parent label gets its
                    // layout gravity back.
                    holder.sectionName.setGravity(Gravity.CENTER);
                }
                else
                {
                    holder.sectionName.setGravity(holder.defaultGravity);
                    holder.parentName.setVisibility(View.VISIBLE);
                    holder.parentName.setText(section.mParentLabel);
                }

                GradientDrawable drawable;
                // mutate() gives this view its own drawable state, so changing the colour does not
                // affect other tiles that share the same background. A background that is not a
                // GradientDrawable throws here, and the tile is then returned uncoloured.
                drawable = (GradientDrawable)convertView.getBackground().mutate();
                // Every tile has a 2 px border in the app colour; only selected tiles are also
                // filled with it, and the others are filled white.
                drawable.setStroke(2, AppConfig.getAppColorScheme());

                if (userSectionList.contains(section))
                {
                    drawable.setColor(AppConfig.getAppColorScheme());
                }
                else
                {
                    drawable.setColor(Color.WHITE);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return view;
        }

        private class ViewHolder
        {
            public TextView sectionName;
            public TextView parentName;
            public int position = -1;
            public int defaultGravity;
        }

    }
}
