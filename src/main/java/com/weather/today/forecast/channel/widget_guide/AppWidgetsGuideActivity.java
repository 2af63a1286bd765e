/*
 * Has no layout of its own: after BaseActivity's setup, onCreate puts a new
 * AppWidgetsGuideFragment straight into android.R.id.content.
 */
package com.weather.today.forecast.channel.widget_guide;

import android.os.Bundle;

import com.weather.today.forecast.channel.activities.BaseActivity;

/**
 * Shows the widget guide; the guide's last button closes it.
 */
public class AppWidgetsGuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // replace removes any fragment already in the container, such as one restored after the
        // activity is recreated.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, AppWidgetsGuideFragment.newInstance())
                .commit();
    }
}
