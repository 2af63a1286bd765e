// Stand-in for MPAndroidChart's Legend: the chart legend's settings.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
