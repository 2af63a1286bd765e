package com.weather.today.forecast.channel.weather;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.weather.today.forecast.channel.weather.listeners.ad.WeatherAdListener;
import com.weather.today.forecast.channel.weather.listeners.change.WeatherChangeListener;
import com.weather.today.forecast.channel.weather.listeners.refresh.WeatherRefreshListener;
import com.weather.today.forecast.channel.weather.listeners.scroll.WeatherScrollListener;
import com.weather.today.forecast.channel.weather.listeners.settings.WeatherSettingsListener;
import com.weather.today.forecast.channel.weather.listeners.unit.WeatherUnitListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's shared state: the ads loaded once by MainActivity and shown by other screens, the
 * registries the screens join to hear of a settings or data change, the notifiers that carry such
 * a change to them, and a few constants.
 */
public class AdHolder {

    /** List types of DetailsAdapter. */
    public static final String DAILY = "DAILY";
    public static final String HOURLY = "HOURLY";

    /** Slot types for AdBannerLoader.loadAd. */
    public static final int AD_TYPE_MAIN = 0;
    public static final int AD_TYPE_NATIVE = 1;

    public static final int exitRequestCode = 110;
    public static final String mailAddress = "feedback@weather-app.example";
    public static final String mailSubjectPrefix = "v";

    public static AdView mainBanner;
    public static AdView dialogBanner;
    public static AdView pageBanner;
    public static AdView bannerView;
    public static InterstitialAd giftInterstitial;
    public static final AdCache cachedAds = new AdCache();
    public static final AdCache preloadedAds = new AdCache();
    public static final List<AdView> pendingAds = new ArrayList<>();
    public static int viewCount;
    public static boolean lockScreenFlag;

    public static final Registry<WeatherChangeListener> changeRegistry = new Registry<>();
    public static final Registry<WeatherUnitListener> unitRegistry = new Registry<>();
    public static final Registry<WeatherSettingsListener> settingsRegistry = new Registry<>();
    public static final Registry<WeatherScrollListener> scrollRegistry = new Registry<>();
    public static final Registry<WeatherRefreshListener> refreshRegistry = new Registry<>();
    public static final Registry<WeatherAdListener> adRegistry = new Registry<>();

    /** Saved temperature unit: every screen redraws its temperatures. */
    public static final SettingListener temperatureListener = new SettingListener() {
        @Override
        public void onSettingChanged() {
            WeatherUpdater.onUnitChanged();
        }
    };

    /** onTimeFormatChanged after the 12/24-hour setting, onSettingChanged after the date format. */
    public static final SettingListener dateTimeListener = new SettingListener() {
        @Override
        public void onSettingChanged() {
            for (WeatherSettingsListener listener : settingsRegistry.listeners) {
                listener.refreshDateText();
            }
        }

        @Override
        public void onTimeFormatChanged() {
            TimeFormatUpdater.onTimeFormatChanged();
        }
    };

    public static final SettingListener windSpeedListener = new SettingListener() {
        @Override
        public void onSettingChanged() {
            for (WeatherSettingsListener listener : settingsRegistry.listeners) {
                listener.refreshWindUnit();
            }
        }
    };

    public static final SettingListener pressureListener = new SettingListener() {
        @Override
        public void onSettingChanged() {
            for (WeatherSettingsListener listener : settingsRegistry.listeners) {
                listener.refreshPressureUnit();
            }
        }
    };

    public static final SettingListener precipitationListener = new SettingListener() {
        @Override
        public void onSettingChanged() {
            for (WeatherSettingsListener listener : settingsRegistry.listeners) {
                listener.refreshPrecipitationUnit();
            }
        }
    };

    public static class WeatherUpdater {
        public static void onUnitChanged() {
            for (WeatherUnitListener listener : unitRegistry.listeners) {
                listener.onUnitChanged();
            }
            for (WeatherSettingsListener listener : settingsRegistry.listeners) {
                listener.refreshTemperatureUnits();
            }
        }
    }

    public static class TimeFormatUpdater {
        public static void onTimeFormatChanged() {
            for (WeatherSettingsListener listener : settingsRegistry.listeners) {
                listener.onTimeFormatChanged();
                listener.refreshSunTimes();
                listener.updateHourTimeLabel();
            }
        }
    }

    /**
     * Each page sets the one activity background, so the screens the user sees (the pager's page
     * on screen holds the user-visible hint) set it last.
     */
    public static class BackgroundUpdater {
        public static void onBackgroundChanged() {
            List<WeatherSettingsListener> onScreen = new ArrayList<>();
            for (WeatherSettingsListener listener : settingsRegistry.listeners) {
                if (listener instanceof Fragment && ((Fragment) listener).getUserVisibleHint()) {
                    onScreen.add(listener);
                } else {
                    listener.refreshWeatherIcon();
                }
            }
            for (WeatherSettingsListener listener : onScreen) {
                listener.refreshWeatherIcon();
            }
        }
    }

    /**
     * Carries one saved setting to the screens.
     */
    public abstract static class SettingListener {
        public abstract void onSettingChanged();

        public void onTimeFormatChanged() {
        }
    }

    /**
     * The listeners of one kind of event. A listener is held once, in the order it registered.
     */
    public static class Registry<L> {
        final List<L> listeners = new CopyOnWriteArrayList<>();

        public void register(L listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void unregister(L listener) {
            listeners.remove(listener);
        }
    }

    /**
     * Ads kept for later display.
     */
    public static class AdCache extends ArrayList<AdView> {
        public void reset() {
            clear();
        }
    }
}
