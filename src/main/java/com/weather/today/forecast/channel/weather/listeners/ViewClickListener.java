/*
 * Callback for a view click that carries one boolean value with it.
 */
package com.weather.today.forecast.channel.weather.listeners;

import android.view.View;

public interface ViewClickListener {
    void onItemClick(View view, boolean value);
}
