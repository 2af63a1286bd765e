/*
 * Counts pages straight from the adapter, wrap-around copies included, and draws the dots from its
 * own currentPage. It sets currentPage when attached and on each selection. The colours are set
 * from outside, and the size is fixed at construction.
 */
package com.weather.today.forecast.channel.weather.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * One circle per page of the ViewPager, centred: every page's circle is outlined with the stroke
 * colour, the current page's circle is filled with the fill colour.
 */
public class CirclePageIndicatorLockScreen extends View implements ViewPager.OnPageChangeListener {

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicatorLockScreen(Context context) {
        this(context, null);
    }

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is 4 dp in pixels and the stroke a third of it, so at density 2 the radius is
        // 8 px and the stroke about 2.67 px.
        radius = 4 * getResources().getDisplayMetrics().density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(radius / 3);
        strokePaint.setColor(Color.WHITE);
        fillPaint.setColor(Color.WHITE);
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setViewPager(ViewPager view) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits one dot and its stroke; at density 2 that is (int)(16 + 2.67) = 18, plus
        // padding and 1. The width just takes what the parent's spec offers.
        int height = (int) (radius * 2 + strokePaint.getStrokeWidth()) + getPaddingTop() + getPaddingBottom() + 1;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        float gap = radius * 3;
        // x is the first centre. At radius 4 the gap is 12, and 3 dots on a width of 100 give (100
        // - 24) / 2 = 38, so the centres fall at 38, 50 and 62. With zero pages nothing is drawn.
        float x = (getWidth() - gap * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + gap * i, y, radius, strokePaint);
            if (i == currentPage) {
                canvas.drawCircle(x + gap * i, y, radius, fillPaint);
            }
        }
    }

    /**
     * A redraw is enough here, because the measured size does not depend on the page.
     */
    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
