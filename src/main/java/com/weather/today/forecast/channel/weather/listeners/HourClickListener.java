/*
 * Callback for a touch on an hour row, given its view and position.
 */
package com.weather.today.forecast.channel.weather.listeners;

import android.view.View;

public interface HourClickListener {
    void onHourTouch(View view, int position);
}
