package com.calvabex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager for pages holding zoomable images. A pinch on a zoomable page can hand the pager
 * pointer indexes that no longer exist, and the pager's touch handling then throws
 * IllegalArgumentException: such an event is dropped instead of crashing.
 */
public class ViewPagerForImageZoom extends ViewPager {

    public ViewPagerForImageZoom(Context context) {
        super(context);
    }

    public ViewPagerForImageZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
