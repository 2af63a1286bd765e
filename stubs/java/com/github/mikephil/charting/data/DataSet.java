// Stand-in for MPAndroidChart's DataSet: keeps the entries and value styling of one series.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike MPAndroidChart, this stub tracks no minimum or maximum values, so neither the constructor
 * nor setValues computes them.
 */
public abstract class DataSet<T extends Entry> {
    protected List<T> mValues;
    private final String mLabel;
    private int mColor = 0xFF8CEAFF;
    private float mValueTextSize = 17f;
    private int mValueTextColor = 0xFF000000;
    private IValueFormatter mValueFormatter;

    public DataSet(List<T> values, String label) {
        mValues = values == null ? new ArrayList<T>() : values;
        mLabel = label;
    }

    public void setValues(List<T> values) {
        mValues = values == null ? new ArrayList<T>() : values;
    }

    public int getEntryCount() {
        return mValues.size();
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        mValueFormatter = formatter;
    }
}
