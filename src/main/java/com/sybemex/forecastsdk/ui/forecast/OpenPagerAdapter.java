/*
 * Keeps a list of pages indexed by pager position, each page pairing a fragment with the data it
 * was built for. Subclasses supply the fragment and the data for a position, a test of data
 * equality and the current position of any data. instantiateItem and destroyItem queue fragment
 * adds and removes on one shared transaction, and finishUpdate commits it, so the pager must call
 * finishUpdate after each batch. The pager is handed Page records rather than fragments, and
 * isViewFromObject matches a record to a view through its fragment's view.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager adapter of fragments, one per data item, that follows its data when items are added,
 * removed or moved: each page keeps the data it was made for, and notifyDataSetChanged puts the
 * page at the new position of that data, or drops it when the data is gone.
 */
public abstract class OpenPagerAdapter<T> extends PagerAdapter {

    private static class Page<T> {
        final Fragment fragment;
        final T data;

        Page(Fragment fragment, T data) {
            this.fragment = fragment;
            this.data = data;
        }
    }

    private final FragmentManager fragmentManager;
    /**
     * Pending transaction shared by every add and remove until finishUpdate commits it; it is null
     * when nothing is queued.
     */
    private FragmentTransaction transaction;
    private Fragment currentPrimaryItem;
    /**
     * Null slots are positions with no live page. After notifyDataSetChanged, pages whose data is
     * gone sit past getCount().
     */
    private List<Page<T>> pages = new ArrayList<>();

    public OpenPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getItem(int position);

    protected abstract T getItemData(int position);

    protected abstract boolean dataEquals(T data1, T data2);

    public abstract int getDataPosition(T data);

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        T data = getItemData(position);
        // Reuses the stored page only when the data now at this position still equals the page's
        // data; otherwise a new page overwrites the slot.
        if (position < pages.size() && pages.get(position) != null && dataEquals(pages.get(position).data, data)) {
            return pages.get(position);
        }
        Fragment fragment = getItem(position);
        Page<T> page = new Page<>(fragment, data);
        // Pads the list with nulls so that set() is in range. For example, with 2 pages and
        // position 4, three nulls are added and index 4 is then filled.
        while (pages.size() <= position) {
            pages.add(null);
        }
        pages.set(position, page);
        if (fragment != null) {
            // The menu stays hidden until setPrimaryItem makes this the shown page.
            fragment.setMenuVisibility(false);
            begin().add(container.getId(), fragment);
        }
        return page;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Page<T> page = (Page<T>) object;
        // Finds the page by identity rather than by position, because notifyDataSetChanged may
        // have moved it to another slot.
        int index = pages.indexOf(page);
        if (index >= 0) {
            pages.set(index, null);
        }
        if (page.fragment != null) {
            begin().remove(page.fragment);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Fragment fragment = ((Page<T>) object).fragment;
        // Menu visibility is swapped only when the primary page actually changes.
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem.setMenuVisibility(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
            }
            currentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        if (transaction != null) {
            // Commits at once, even after state is saved, so the fragments' views exist when the
            // pager next matches them.
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        Fragment fragment = ((Page<T>) object).fragment;
        return fragment != null && fragment.getView() == view;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int getItemPosition(@NonNull Object object) {
        int position = getDataPosition(((Page<T>) object).data);
        // When the data is no longer found, this returns POSITION_NONE, which tells the pager to
        // destroy that page.
        return position >= 0 ? position : POSITION_NONE;
    }

    /** Moves each page to the position of its data before the pager asks for positions. */
    @Override
    public void notifyDataSetChanged() {
        List<Page<T>> moved = new ArrayList<>();
        // Starts a new list sized to the current item count, with every slot empty.
        for (int i = 0; i < getCount(); i++) {
            moved.add(null);
        }
        for (Page<T> page : pages) {
            // Example: if pages hold A, B and C and the data now reads C, A, then C goes to slot 0
            // and A to slot 1, while B, at position -1, is skipped here.
            int position = page == null ? -1 : getDataPosition(page.data);
            if (position >= 0 && position < moved.size()) {
                moved.set(position, page);
            }
        }
        // Pages left without a slot are appended past the count, so destroyItem can still find
        // them and remove their fragments.
        for (Page<T> page : pages) {
            if (page != null && !moved.contains(page)) {
                moved.add(page);
            }
        }
        pages = moved;
        super.notifyDataSetChanged();
    }

    public Fragment getCurrentPrimaryItem() {
        return currentPrimaryItem;
    }

    public Fragment getFragmentByPosition(int position) {
        if (position < 0 || position >= pages.size() || pages.get(position) == null) {
            return null;
        }
        return pages.get(position).fragment;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * Opens a transaction lazily and returns the same one until finishUpdate clears it.
     */
    private FragmentTransaction begin() {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        return transaction;
    }
}
