package com.weather.today.forecast.channel.weather.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view used for the large temperature figures of the news screens.
 */
public class TextViewIos extends AppCompatTextView {

    public TextViewIos(Context context) {
        super(context);
    }

    public TextViewIos(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewIos(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
