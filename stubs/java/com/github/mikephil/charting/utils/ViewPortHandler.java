// Stand-in for MPAndroidChart's ViewPortHandler: the chart's drawing area, handed to value formatters; this chart draws nothing.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
