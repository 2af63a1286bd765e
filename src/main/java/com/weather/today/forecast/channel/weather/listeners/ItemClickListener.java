/*
 * Callback for an item click, with its view, position and longItemClick flag.
 */
package com.weather.today.forecast.channel.weather.listeners;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position, boolean longItemClick);
}
