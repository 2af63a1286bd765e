// Stand-in for MPAndroidChart's AxisBase: keeps an axis's range and which lines it draws.
package com.github.mikephil.charting.components;

/**
 * Only stores axis settings; unlike MPAndroidChart, setting a bound here does not recompute the
 * axis range.
 */
public abstract class AxisBase extends ComponentBase {
    protected boolean mDrawGridLines = true;
    protected boolean mDrawAxisLine = true;
    protected boolean mCustomAxisMax;
    protected boolean mCustomAxisMin;
    public float mAxisMaximum;
    public float mAxisMinimum;

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }
}
