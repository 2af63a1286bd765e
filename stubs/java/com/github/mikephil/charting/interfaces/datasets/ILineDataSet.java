// Stand-in for MPAndroidChart's ILineDataSet: what line chart data reads from a data set.
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
    int getEntryCount();
}
