/*
 * Extends the paging view so swiping can be switched off at run time, and so errors thrown while
 * changing pages or handling touches are logged or swallowed instead of reaching the caller. Both
 * touch methods share one guard: paging must be on and there must be pages to show.
 */
package com.weather.today.forecast.channel.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.utility.DebugLog;

public class CustomViewPager extends ViewPager {
    /**
     * When false, both touch methods return false, so swipes are neither intercepted from children
     * nor handled here; setCurrentItem still changes pages.
     */
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean b) {
        pagingEnabled = b;
    }

    @Override
    public void setCurrentItem(int item) {
        // Exceptions from the page change are logged and dropped, so callers never see them.
        try {
            super.setCurrentItem(item);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        try {
            super.setCurrentItem(item, smoothScroll);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (this.pagingEnabled) {
            try {
                // With no children, or an adapter that reports zero items, the event is refused
                // before the superclass sees it; a null adapter does not block it.
                if (getChildCount() == 0 || (getAdapter() != null && getAdapter().getCount() == 0)) {
                    return false;
                }
                return super.onTouchEvent(ev);

            } catch (Exception e) {
                // Any failure in touch handling is reported as an unhandled event.
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (this.pagingEnabled) {
            try {
                if (getChildCount() == 0 || (getAdapter() != null && getAdapter().getCount() == 0)) {
                    return false;
                }
                return super.onInterceptTouchEvent(ev);

            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }
}
