package com.weather.today.forecast.channel.weather.indicator;

/**
 * Told by the lock-screen pager what the user does on its pages, so the screen holding the pager
 * can react: unlock, or keep the pager from taking the touches of a list.
 */
public interface PageIndicator {
    void unlockScreen();

    void onUnlockBarTouched();

    void onHourListTouched();
}
