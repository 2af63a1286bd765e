package com.weather.today.forecast.channel.weather.listeners;

import android.view.View;

public interface ItemClickListener2 {
    void onItemClick(View view, boolean value);
}
