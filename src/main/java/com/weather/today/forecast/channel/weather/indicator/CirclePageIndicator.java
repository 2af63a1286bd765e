/*
 * Draws its dots from the pager's adapter and from the page it last heard selected. It sits
 * between the pager and one further listener: it registers itself on the pager, updates its own
 * state first, then forwards each page event unchanged. When the adapter is a
 * LocationPagerAdapter, the dot count and selection go through getAddressCount and
 * getDataPosition, so the wrap-around pages add no dots. The width follows the dot count, so a
 * page change asks for a new layout as well as a redraw.
 */
package com.weather.today.forecast.channel.weather.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.weather.today.forecast.channel.adapters.LocationPagerAdapter;

/**
 * A row of dots under a ViewPager, the selected page's dot filled. Over a LocationPagerAdapter
 * there is one dot per address, and the border copies used for wrap-around light their
 * address's dot. Page changes are passed on to the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private float radius;
    private int currentPage;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The dot radius is 3 dp and the outline 1 dp, both turned into pixels by the screen
        // density.
        radius = 3 * context.getResources().getDisplayMetrics().density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        strokePaint.setColor(Color.WHITE);
    }

    /**
     * The pager must be non-null. The listener moves off any previous pager, so events from that
     * pager stop arriving.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        currentPage = pager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private int getDotCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof LocationPagerAdapter) {
            return ((LocationPagerAdapter) adapter).getAddressCount();
        }
        return adapter.getCount();
    }

    /**
     * Reads viewPager with no null check; onDraw calls it only after getDotCount has found a pager
     * and an adapter.
     */
    private int getSelectedDot() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof LocationPagerAdapter) {
            return ((LocationPagerAdapter) adapter).getDataPosition(currentPage);
        }
        return currentPage;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getDotCount();
        // The width is count diameters plus count-1 gaps of one radius, plus 1. For example, 3
        // dots at radius 3 give 18 + 6 + 1 = 25 px before padding. With no dots the gap term goes
        // negative, and Math.max clamps that to zero.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + (count - 1) * radius + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        setMeasuredDimension(resolveSize(Math.max(width, 0), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getDotCount();
        if (count == 0) {
            return;
        }
        float step = 3 * radius;
        // left is the first dot's centre, with the row centred. A width of 100 and 3 dots at
        // radius 3 give a 24 px row, so (100 - 24) / 2 + 3 = 41, and the centres fall at 41, 50
        // and 59.
        float left = (getWidth() - (count * 2 * radius + (count - 1) * radius)) / 2f + radius;
        float cy = getHeight() / 2f;
        int selected = getSelectedDot();
        for (int i = 0; i < count; i++) {
            // The outline radius is cut by half the stroke width, so the stroke stays inside the
            // filled dot's edge.
            canvas.drawCircle(left + i * step, cy, radius - strokePaint.getStrokeWidth() / 2, strokePaint);
            if (i == selected) {
                canvas.drawCircle(left + i * step, cy, radius, fillPaint);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        requestLayout();
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
