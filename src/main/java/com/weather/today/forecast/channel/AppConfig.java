package com.weather.today.forecast.channel;

/**
 * Build-time switches of the app.
 */
public class AppConfig {

    /**
     * Master switch for loading and showing ads.
     */
    public static boolean adsEnabled = true;

    /**
     * Read by DailyForecastFragment into an unused local.
     */
    public static boolean enabled = true;

    /**
     * When true the open-app interstitial is not shown.
     */
    public static boolean debug = false;

    /**
     * The free build: the drawer offers the full version.
     */
    public static boolean isFullVersion = false;

    /**
     * Guards an empty block in LockScreenPagerAdapter.
     */
    public static boolean FEATURE_FLAG = false;
}
