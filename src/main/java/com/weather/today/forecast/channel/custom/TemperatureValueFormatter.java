/*
 * Formats chart point values as whole numbers followed by a fixed suffix character, for
 * temperature labels.
 */
package com.weather.today.forecast.channel.custom;

import android.content.Context;
import android.os.Build;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class TemperatureValueFormatter implements IValueFormatter {
    private Context context;
    public TemperatureValueFormatter(Context context){
        this.context = context;
    }
    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        StringBuilder stringBuilder = new StringBuilder();
        // Math.round on a float rounds half up to an int, so 21.5 becomes 22 and -3.5 becomes -3.
        stringBuilder.append(Math.round(value));
        // The suffix is added only on API 21 and above; older devices show the bare number.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            stringBuilder.append("\u1d52");
        }
        return stringBuilder.toString().trim();
    }
}
