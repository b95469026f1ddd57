/*
 * Shows the My Home feed as a pull-to-refresh RecyclerView grid and sends taps on its items to the
 * matching screens. The MyHomeSectionModel singleton holds the content. onCreateView subscribes
 * this fragment and starts a load, and onResume and pull-to-refresh force a reload. Each
 * notification reaches update(), which records the reported timestamp and calls updateList to
 * rebuild the adapter on the main thread. The grid has 2 spans on phones and 4 or 6 on tablets,
 * and MyHomeGridSpanSizeLookup asks getItemType for each position's span. Media and audio taps
 * first pass isSubscribed, which may show the pay meter or a login prompt instead.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.PhotoViewerActivity;
import com.calvabex.activity.RequestCode;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.activity.SubscriptionActivity;
import com.calvabex.adapter.MyHomeSectionAdapter;
import com.calvabex.alerttable.AlertTable;
import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.myhome_section.MyHomeContentItemDecoration;
import com.calvabex.myhome_section.MyHomeContentItemDecorationTablet;
import com.calvabex.myhome_section.MyHomeGridSpanSizeLookup;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.Auth0LoginListener;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionType;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MyHomeFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        MyHomeSectionAdapter.OnAdapterCallbackListener, Observer, MyHomeGridSpanSizeLookup.ItemTypeListener {

    /**
     * Implemented by the host activity, which onAttach requires; the RecyclerView's scroll
     * listener in onCreateView is the only caller of both methods.
     */
    public interface OnPageScrollListener {
        void onScrollDown();
        void onScrollUp();
    }

    private SwipeRefreshLayout swipeRefreshLayout;
    private MyHomeSectionAdapter recycleViewAdapter;
    private View emptyView;
    private View rootView;
    private final int UPDATE_INTERVAL = 2 * 60 * 1000;
    private RecyclerView recyclerView = null;
    private MyHomeContentItemDecoration phoneDecor = null;
    private MyHomeContentItemDecorationTablet tabletDecor = null;
    /**
     * Timestamp from the model's last positive Long notification; it stays 0 until one arrives.
     * onResume hands it to Utils.isUpdateNeeded to decide whether to reload.
     */
    private long lastUpdated = 0;

    private OnPageScrollListener onPageScrollListener;

    public MyHomeFragment() {
        super();
    }

    @Override
    public void onAttach(Context context) {
        // The cast below is the contract with the host: a context that does not implement
        // OnPageScrollListener makes the attach fail with a RuntimeException.
        super.onAttach(context);
        if (context instanceof OnPageScrollListener) {
            onPageScrollListener = (OnPageScrollListener) context;
        } else
            throw new RuntimeException(context.toString()
                    + " must implement MyHomeFragment.OnPageScrollListener");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.myhome_fragment, container, false);

        // the layout root is the SwipeRefreshLayout itself
        swipeRefreshLayout = (SwipeRefreshLayout) rootView;
        swipeRefreshLayout.setOnRefreshListener(this);
        int headerHeight = getResources().getDimensionPixelOffset(R.dimen.headerHeight);
        // The spinner is drawn below the header: it starts at headerHeight and travels to twice
        // that, so with a 100-pixel header it moves from 100 to 200.
        swipeRefreshLayout.setProgressViewOffset(true, headerHeight, headerHeight*2);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.white, android.R.color.holo_blue_bright,
                          android.R.color.holo_orange_light, android.R.color.holo_red_light);
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(AppConfig.getAppColorScheme());
        if (getResources().getBoolean(R.bool.use_section_front_background_image)) {
            swipeRefreshLayout.setBackgroundResource(R.drawable.section_front_background);
        }
        // The spinner stays on until updateList runs after the model's first notification.
        swipeRefreshLayout.setRefreshing(true);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setBackgroundColor(Color.TRANSPARENT);

        // Only tablets pad the list itself; both item decorations also receive sideMargin.
        if (!MFApp.isPhone()) {
            int sideMargin = getResources().getDimensionPixelSize(R.dimen.sideMargin);
            recyclerView.setPadding(sideMargin, 0, sideMargin, 0);
        }

        // A change of more than 10 pixels in scroll Y either way counts as a direction change, so
        // small jitter is ignored.
        recyclerView.setOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Example: scrolling from oldScrollY 300 to scrollY 280 gives 20, above 10, so
            // onScrollDown fires; 300 to 305 gives -5 and fires neither.
            if((oldScrollY - scrollY) > 10) {
                onPageScrollListener.onScrollDown();
            }
            else
            if((oldScrollY - scrollY) < -10) {
                onPageScrollListener.onScrollUp();
            }
        });
        // Gives the list its layout manager and decoration now; the adapter is set later, from
        // updateList.
        setupRecyclerView();
        emptyView = rootView.findViewById(R.id.emptyMsg);
        emptyView.setVisibility(View.GONE);
        // Tapping the empty message opens the same edit dialog as the adapter's edit action.
        emptyView.setOnClickListener(view -> onEditHomeClicked());
        // Starts the load and subscribes this fragment; the results arrive in update().
        MyHomeSectionModel.getInstance().getContentListAsync(getContext()).addObserver(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when Utils.isUpdateNeeded judges lastUpdated stale, turning the spinner on
        // first; forceRefresh is chained before getContentListAsync, as in onRefresh.
        if(Utils.isUpdateNeeded(lastUpdated)) {
            swipeRefreshLayout.setRefreshing(true);
            MyHomeSectionModel.getInstance().forceRefresh().getContentListAsync(getContext());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // setupRecyclerView adds a decoration each time it runs, so the old one is removed first
        // or the same decoration would be applied twice after each rotation. Either field may be
        // null, and each removal has its own try so a failure on one does not skip the other.
        try {
            recyclerView.removeItemDecoration(tabletDecor);
        } catch(Exception e) {
            e.printStackTrace();
        }
        try {
            recyclerView.removeItemDecoration(phoneDecor);
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Rebuilds the grid for the new orientation, where a tablet switches between 4 and 6
        // spans, then asks the model to rebuild its list for the new configuration.
        setupRecyclerView();
        MyHomeSectionModel.getInstance().recreateContentList(getContext());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MyHomeSectionModel.getInstance().deleteObserver(this);
    }

    /**
     * How many items of this type stand side by side: the grid's columns on this device and
     * orientation divided by the span the type takes (MyHomeGridSpanSizeLookup).
     */
    public static int getColumnCount(int itemType) {
        // It reads the application context's orientation, not this fragment's, and repeats the
        // span counts of setupRecyclerView, so the two must change together. The lookup is a
        // throwaway whose listener reports itemType for every position, so asking about position 0
        // yields that type's span. Example: a landscape tablet has 6 spans; a type spanning 2
        // gives 6 / 2 = 3 columns.
        boolean isLandscape = MFApp.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int spanCount = MFApp.isPhone() ? 2 : (isLandscape ? 6 : 4);
        return spanCount / new MyHomeGridSpanSizeLookup(position -> itemType, MFApp.isPhone(), isLandscape, spanCount).getSpanSize(0);
    }

    /** My Home opens no full-screen view of its own (its videos play in VideoPlayerActivity). */
    public boolean isFullscreen() {
        return false;
    }

    public void scrollToTop() {
        if (recyclerView != null) recyclerView.smoothScrollToPosition(0);
    }

    private void setupRecyclerView() {
        Configuration config = getResources().getConfiguration();
        boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Phones always use 2 spans; tablets use 4 in portrait and 6 in landscape.
        int spanCount = 2;

        if (!MFApp.isPhone()) {
            spanCount = isLandscape ? 6 : 4;
        }

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);
        // Passing this as the ItemTypeListener makes each span depend on getItemType, which reads
        // the current adapter.
        MyHomeGridSpanSizeLookup spanSizeLookup = new MyHomeGridSpanSizeLookup(this, MFApp.isPhone(), isLandscape, spanCount);
        layoutManager.setSpanSizeLookup(spanSizeLookup);
        recyclerView.setLayoutManager(layoutManager);
        if (MFApp.isPhone()) {
            // Each decoration is built once and reused on later calls, so its divider and
            // sideMargin come from the configuration at first creation.
            if (phoneDecor == null) {
                Drawable mDivider = ResourcesCompat.getDrawable(getResources(), R.drawable.list_separator, getActivity().getTheme());
                phoneDecor = new MyHomeContentItemDecoration(recyclerView.getContext().getResources().getDimensionPixelSize(R.dimen.sideMargin), mDivider);
            }
            recyclerView.addItemDecoration(phoneDecor);
        } else {
            if (tabletDecor == null) {
                Drawable mDivider = ResourcesCompat.getDrawable(getResources(), R.drawable.list_separator, getActivity().getTheme());
                tabletDecor = new MyHomeContentItemDecorationTablet(recyclerView.getContext().getResources().getDimensionPixelSize(R.dimen.sideMargin), mDivider);
            }
            recyclerView.addItemDecoration(tabletDecor);
        }
    }

    @Override
    public void onRefresh() {
        MyHomeSectionModel.getInstance().forceRefresh().getContentListAsync(getContext());
    }

    private void updateList() {
        // update() may be called off the main thread; the call reposts itself through the
        // RecyclerView's message queue and returns, so the views below are touched only on the
        // main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            recyclerView.post(this::updateList);
            return;
        }

        // While the model is still downloading, the list is left as it is, but the spinner is
        // stopped anyway below.
        if(!MyHomeSectionModel.getInstance().isDownloading()) {
            Log.d("updateList", "updateList() called...");
            ArrayList<Object> list = MyHomeSectionModel.getInstance().getContentList();
            // A null or empty list shows the tappable empty message in place of the grid.
            if (list == null || list.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // Every update builds a new adapter rather than notifying the old one; the field
                // is kept because getItemType reads it.
                recycleViewAdapter = new MyHomeSectionAdapter(getContext(), this);
                recyclerView.setAdapter(recycleViewAdapter);
            }
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onAlertItemClicked(AlertTableItem item) {
        AlertTable.getSchemeDetails(getActivity(), item);
    }

    @Override
    public void onEditHomeClicked() {
        MyHomeEditPageFragment m = new MyHomeEditPageFragment();
        // Only the spinner is switched on here when sections changed; updateList switches it off
        // when the model next notifies.
        m.setOnSectionChangedListener(sectionChanged ->  {
            if(sectionChanged) {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        m.show(getChildFragmentManager(), MyHomeEditPageFragment.class.getName());
    }

    @Override
    public void onSectionClicked(SectionHandler.NewsSection section) {
        SectionHandler.loadSection(section, false);
    }

    @Override
    public void onStoryClicked(int sectionId, int position) {
        // The story screen's result comes back under RequestCode.SECTION_FRONT_SHOW_ARTICLE.
        SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);
        StoryViewActivity.launchActivityForResult(getActivity(), section, position, RequestCode.SECTION_FRONT_SHOW_ARTICLE);
    }

    @Override
    public void onMediaItemClicked(ContentTable.ContentItem item) {

        // A locked item stops here; isSubscribed has already shown the pay meter or the
        // locked-content dialog.
        if(!isSubscribed(item)) {
            return;
        }

        SectionHandler.NewsSection section = SectionHandler.getSection(item.getSectionID());

        // Only the types "gallery" and "video" open anything; any other type is ignored.
        switch (item.getType()) {
            case "gallery":
                PhotoViewerActivity.openPhotoGallery(getContext(), section.mSectionId, item);
            break;
            case "video":
                VideoPlayerActivity.startActivity(getActivity(), VideoPlayerActivity.VIDEO_ORIGIN_SECTION_FRONT, item, section);
            break;
        }
    }

    @Override
    public void onAudioItemClicked(ContentTable.ContentItem item) {
        // Same gate as for media items; a tap on an unlocked audio item then opens that item's
        // whole section.
        if(!isSubscribed(item)) {
            return;
        }
        final SectionHandler.NewsSection section = SectionHandler.getSection(item.getSectionID());
        SectionSelectorFragment.loadSection(section, getContext());
    }

    @Override
    public void onWeatherSectionClicked(SectionHandler.NewsSection section) {
        // BARON_WEATHER opens the radar weather view; every other type opens the standard weather
        // screen.
        if(section.mSectionType == SectionType.BARON_WEATHER) {
            Weather.openSybeMex(getContext(), section);
        }
        else
            Weather.onWeatherClicked(getContext());
    }

    @Override
    public void onOtherSectionClicked(SectionHandler.NewsSection section) {
        SectionSelectorFragment.loadSection(section, getContext());
    }

    /**
     * Returns true only when the status is 2. When the pay meter is off, the status is taken as 2
     * without asking Subscription. For a locked item it first offers the pay meter overlay, and
     * shows the locked-content dialog only if showOverlayIfRequired returns false.
     */
    private boolean isSubscribed(ContentTable.ContentItem item) {

        // status 2 means the content is unlocked
        int status = PayMeterFragment.isPayMeterEnabled(getContext())? Subscription.getStatus(getContext(), item):2;

        if (status != 2) {
            if (!PayMeterFragment.showOverlayIfRequired((MFFragmentActivity) getActivity(), item)) {
                // The login button picks one route, checked in this order: in-app purchase opens
                // SubscriptionActivity, login type piano opens the authentication URL, auth0
                // starts the Auth0 login only when online, and anything else shows
                // LoginDialogFragment. The type checks ignore case and skip an empty login type.
                Runnable onPositive = () -> {
                    if (IABConfig.useIAP(getContext())) {
                        Intent intent = new Intent(getContext(), SubscriptionActivity.class);
                        intent.putExtra("CallerActivity", StoryViewActivity.class);
                        startActivity(intent);
                    } else if (!TextUtils.isEmpty(AppConfig.getLoginType())
                            && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
                        MFFragmentActivity.leaveCalled = true;
                        Utils.openLoginPage(getContext(), AppConfig.getAuthenticationUrl(), 0);
                    } else if (!TextUtils.isEmpty(AppConfig.getLoginType())
                            && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
                        if (NetworkHelper.isNetworkConnected(getActivity(), true)) {
                            // The final argument passed below is the stored Auth0 sign-in state,
                            // and the listener's four callbacks take no action in this fragment.
                            MFFragmentActivity.leaveCalled = true;
                            ((MFApp) getActivity().getApplication()).doAuth0Login(getActivity(), new Auth0LoginListener() {
                                @Override
                                public void onLoginSuccess() {

                                }

                                @Override
                                public void onLoginFailure() {

                                }

                                @Override
                                public void onLogoutSuccess() {

                                }

                                @Override
                                public void onLogoutFailure() {

                                }
                            }, new UserPrefs(getActivity()).isAuth0LoggedIn());
                        }
                    } else {
                        LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
                        loginDialogFragment.show(getChildFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
                    }
                };
                // The cancel button has no action (null), so cancelling leaves the item closed.
                Utils.showDialog(getActivity(), R.string.locked_content, R.string.locked_content_msg, R.string.login, android.R.string.cancel, onPositive, null);
            }
        }
        return status == 2;
    }

    @Override
    public void update(Observable observable, Object o) {
        // Notifications from any other observable are ignored.
        if (observable instanceof MyHomeSectionModel) {
            Log.d(getTag(), "MyHomeSectionModel.getContentList() returned");
            // A positive Long is the new update time: it is stored and passed to the host, which
            // must be a SectionFrontActivity for this cast. Any other argument, including a Long
            // of 0 or less, still refreshes the list.
            if(o instanceof Long) {
                long lastUpdated = (long) o;
                if(lastUpdated > 0) {
                    this.lastUpdated = lastUpdated;
                    SectionFrontActivity activity = (SectionFrontActivity) getActivity();
                    if(activity != null) {
                        activity.updateSectionTimestamp(this, this.lastUpdated);
                    }
                }
            }
            updateList();
        }
    }

    @Override
    public int getItemType(int position) {
        // Positions beyond the adapter, or any position before the first adapter exists, report
        // type 0; with 5 items, position 5 gives 0.
        return recycleViewAdapter != null && recycleViewAdapter.getItemCount() > position ?
                recycleViewAdapter.getItemViewType(position)
                : 0;
    }

}
