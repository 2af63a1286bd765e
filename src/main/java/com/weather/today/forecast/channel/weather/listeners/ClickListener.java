package com.weather.today.forecast.channel.weather.listeners;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that drops a click coming within a second of the one before it, so a double
 * tap does not run the action twice.
 */
public abstract class ClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 1000L;
    private long lastClickTime = -MIN_CLICK_INTERVAL;

    public abstract void onSingleClick(View v);

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onSingleClick(v);
    }
}
