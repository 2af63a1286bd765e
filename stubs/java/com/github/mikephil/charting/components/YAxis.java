// Stand-in for MPAndroidChart's YAxis: a vertical axis's settings.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
