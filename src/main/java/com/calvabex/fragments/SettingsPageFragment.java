/*
 * Builds a menu panel with four tab buttons (sections, saved stories, search and settings), each
 * of which replaces the fragment in R.id.fragment_container with a slide animation. It also has
 * back, offline, empty-area and paper-name controls. Each tab switch recolors every button, sets
 * the title text, removes the child settings fragments and commits the new fragment. The host
 * activity must implement OnSettingsMenuClosedListener, which is notified when this fragment
 * detaches. The paper-name row is shown and clickable only when the remote config GroupId is
 * positive.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.PaperSelectorActivity;
import com.calvabex.activity.RequestCode;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.RemoteConfig;

public class SettingsPageFragment extends Fragment implements View.OnClickListener {
    public static final String ID = "SETTINGS_PAGE_FRAGMENT";

    private View mViewParent = null;
    private OnSettingsMenuClosedListener settingsMenuClosedListener;
    private ImageButton btnSections;
    private ImageButton btnSaved;
    private ImageButton btnSearch;
    private ImageButton btnSettings;
    private TextView selectedOption;

    public interface OnSettingsMenuClosedListener {
        public void onSettingsMenuClosed();
    }

    /**
     * Run before every tab replacement, so fragments with these three tags are removed from the
     * given manager first.
     */
    public static void removeChildFragments(FragmentManager fm) {
        MFFragmentActivity.removeFragment(fm, "NOTIFICATION_SETTINGS_FRAGMENT");
        MFFragmentActivity.removeFragment(fm, "PRIVACY_SETTINGS_FRAGMENT");
        MFFragmentActivity.removeFragment(fm, "ABOUT_PAGE_FRAGMENT");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewParent = inflater.inflate(R.layout.settings_page_fragment, container, false);
        mViewParent.bringToFront();
        Bundle args = getArguments();
        // The arguments bundle must be set, or this call throws; a missing key reads as false.
        boolean openSettings = args.getBoolean("openSettings");

        initFragment(openSettings);

        return mViewParent;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails at attach time, so a host without the callback is caught before onDetach needs it.
        if (!(context instanceof OnSettingsMenuClosedListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnSettingsMenuClosedListener");
        }

        settingsMenuClosedListener = (OnSettingsMenuClosedListener)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Notifies the host before the reference is cleared.
        settingsMenuClosedListener.onSettingsMenuClosed();
        settingsMenuClosedListener = null;
    }

    protected void initFragment(boolean openSettings)
    {
        // On phones the empty area is hidden, although it still gets a click listener below.
        if (MFApp.isPhone()) {
            mViewParent.findViewById(android.R.id.empty).setVisibility(View.GONE);
        }

        btnSections = (ImageButton) mViewParent.findViewById(R.id.menu);
        // Only ever made visible here; otherwise the button keeps the visibility set in the
        // layout.
        if (AppConfig.isOfflineModeEnabled()) {
            btnSections.setVisibility(View.VISIBLE);
        }
        UIUtils.setStroke(btnSections);
        btnSections.setOnClickListener(this);

        btnSaved = (ImageButton)mViewParent.findViewById(R.id.saved);
        btnSaved.setOnClickListener(this);
        UIUtils.setAppColor(btnSaved);
        UIUtils.setStroke(btnSaved);

        btnSearch = (ImageButton)mViewParent.findViewById(R.id.search);

        // Search is shown and gets a listener only when a search URL is set, but
        // updateSelectedButton still recolors it on every tab switch.
        String baseURL = AppConfig.getSearchUrl();
        if (!TextUtils.isEmpty(baseURL)) {
            btnSearch.setVisibility(View.VISIBLE);
            btnSearch.setOnClickListener(this);
            UIUtils.setAppColor(btnSearch);
            UIUtils.setStroke(btnSearch);
        }

        btnSettings = (ImageButton)mViewParent.findViewById(R.id.setting);
        btnSettings.setOnClickListener(this);

        UIUtils.setAppColor(btnSettings);
        UIUtils.setStroke(btnSettings);

        selectedOption = (TextView)mViewParent.findViewById(R.id.fragmentTitle);

        ImageView back = (ImageView)mViewParent.findViewById(R.id.back);
        back.setOnClickListener(this);
        UIUtils.setAppColor(back);

        ImageButton qswitch = (ImageButton)mViewParent.findViewById(R.id.offline);
        qswitch.setOnClickListener(this);
        UIUtils.setAppColor(qswitch);

        View emptyView = mViewParent.findViewById(android.R.id.empty);
        emptyView.setOnClickListener(this);

        // The sections tab is selected by default, which commits a SectionSelectorFragment unless
        // that button is already selected.
        setSelectedButton(R.id.menu);

        // Opening settings right after means a second replace follows the sections one in the same
        // setup.
        if (openSettings) {
            showPaperName(false);
            openSettingsFragment();
        }

        // The paper-name views are colored, filled and given listeners only when GroupId is
        // positive, matching the check in showPaperName.
        long groupID = RemoteConfig.getLong("GroupId");
        if (groupID > 0) {
            TextView tvPaperName = (TextView)mViewParent.findViewById(R.id.tvPaperName);
            UIUtils.setAppColor(tvPaperName);
            TextView tvChangePaper = (TextView)mViewParent.findViewById(R.id.tvChangePaper);
            UIUtils.setAppColor(tvChangePaper);
            tvPaperName.setText(AppConfig.getPaperName());
            tvPaperName.setOnClickListener(this);
            mViewParent.findViewById(R.id.tvChangePaper).setOnClickListener(this);
        }
    }

    /**
     * Has no isSelected guard, unlike the tab branches in setSelectedButton, so it always commits
     * a fresh SettingsFragment.
     */
    private void openSettingsFragment() {

        updateSelectedButton(btnSections, false);
        updateSelectedButton(btnSaved, false);
        updateSelectedButton(btnSearch, false);
        updateSelectedButton(btnSettings, true);

        removeChildFragments(getActivity().getSupportFragmentManager());
        SettingsFragment settingsFragment = new SettingsFragment();
        getActivity().getSupportFragmentManager().
                beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).
                replace(R.id.fragment_container, settingsFragment, "SETTINGS_FRAGMENT").
                commit();


    }

    /**
     * When selected, the background must be a StateListDrawable whose current drawable is a
     * GradientDrawable, or the casts throw. The selected button gets an app-colored fill, a white
     * icon and its content description as the title. Unselected buttons get an app-colored icon
     * instead.
     */
    private void updateSelectedButton(ImageButton btn, boolean select) {
        btn.setSelected(select);
        if (select) {
            StateListDrawable sld = (StateListDrawable)btn.getBackground();
            GradientDrawable gd = (GradientDrawable)sld.getCurrent();
            gd.setColor(AppConfig.getAppColorScheme());
            btn.setColorFilter(Color.WHITE);
            selectedOption.setText(btn.getContentDescription());
        } else {
            btn.setColorFilter(AppConfig.getAppColorScheme());
        }

        // The title is hidden while search is selected; it comes back on any other tab because
        // search is always updated with false.
        if (btn.getId() == btnSearch.getId()) {
            selectedOption.setVisibility(select ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A nonzero id saves the current title in the tag and shows that string resource, and 0
     * restores the saved title and clears the tag. Calls must be paired: 0 without an earlier
     * override sets the text from a null tag. Two nonzero calls in a row leave the first override
     * as the saved text.
     */
    public void updateSelectedButton(int resourceId) {
        if (resourceId == 0) {
            String cd = (String)selectedOption.getTag();
            selectedOption.setText(cd);
            selectedOption.setTag(null);
        }
        else {
            String text = selectedOption.getText().toString();
            selectedOption.setTag(text);
            selectedOption.setText(resourceId);
        }
    }

    /**
     * Each branch acts only if that button is not already selected, so tapping the current tab
     * does nothing.
     */
    private void setSelectedButton(int id)
    {
        if (id == btnSections.getId() && !btnSections.isSelected()) {
            updateSelectedButton(btnSections, true);
            updateSelectedButton(btnSaved, false);
            updateSelectedButton(btnSearch, false);
            updateSelectedButton(btnSettings, false);
            showPaperName(true);
            removeChildFragments(getActivity().getSupportFragmentManager());
            SectionSelectorFragment sectionFragment = new SectionSelectorFragment();
            getActivity().getSupportFragmentManager().
                    beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).
                    replace(R.id.fragment_container, sectionFragment, SectionSelectorFragment.TAG).
                    commit();


        } else if (id == btnSaved.getId() && !btnSaved.isSelected()) {
            updateSelectedButton(btnSections, false);
            updateSelectedButton(btnSaved, true);
            updateSelectedButton(btnSearch, false);
            updateSelectedButton(btnSettings, false);
            showPaperName(false);

            removeChildFragments(getActivity().getSupportFragmentManager());
            SavedStoryFragment savedSectionFragment = new SavedStoryFragment();
            getActivity().getSupportFragmentManager().
                    beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).
                    replace(R.id.fragment_container, savedSectionFragment, "SAVED_SECTION_FRAGMENT").
                    commit();


        } else if (id == btnSearch.getId() && !btnSearch.isSelected()) {
            showPaperName(false);
            updateSelectedButton(btnSections, false);
            updateSelectedButton(btnSaved, false);
            updateSelectedButton(btnSearch, true);
            updateSelectedButton(btnSettings, false);
            removeChildFragments(getActivity().getSupportFragmentManager());
            SearchFragment searchFragment = new SearchFragment();
            getActivity().getSupportFragmentManager().
                beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).
                replace(R.id.fragment_container, searchFragment, "SEARCH_FRAGMENT").
                commit();

        } else if (id == btnSettings.getId() && !btnSettings.isSelected()) {
            showPaperName(false);
            openSettingsFragment();
        }
    }

    /**
     * A GroupId of zero or less forces the row hidden, whatever the caller asked for.
     */
    private void showPaperName(boolean show) {
        long groupID = RemoteConfig.getLong("GroupId");
        if (groupID <= 0) {
            show = false;
        }
        mViewParent.findViewById(R.id.paperNameLayout).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {

        // The four tab buttons are matched by view id and sent to setSelectedButton.
        if (v.getId() == btnSections.getId() || v.getId() == btnSaved.getId() ||
                v.getId() == btnSearch.getId() || v.getId() == btnSettings.getId()) {
            setSelectedButton(v.getId());
        } else if (v.getId() == R.id.offline) {
            // Offline button clicks are ignored here
        } else if (v.getId() == R.id.tvPaperName || v.getId() == R.id.tvChangePaper) {
            // The paper selector opens only when a network connection is reported; otherwise the
            // click does nothing here.
            if (NetworkHelper.isNetworkConnected(getActivity(), true)) {
                Intent paperSelectorIntent = new Intent(getActivity(), PaperSelectorActivity.class);
                // SHOW_PAPER_SELECTOR identifies the paper selector result in the activity's
                // onActivityResult.
                getActivity().startActivityForResult(paperSelectorIntent, RequestCode.SHOW_PAPER_SELECTOR);
            }
        } else {
            // Every other click, such as the back icon or the empty area, hides the soft keyboard
            // before going back.
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            getActivity().onBackPressed();
        }
    }
}
