/*
 * Fetches weather for the first saved address, then shows a WeatherNewsDialog card over other
 * apps, and stops itself when the card is dismissed or a step fails. onCreate reads the cached
 * entry for that location. A fresh entry is fed to onSuccess as JSON, just like a network reply;
 * otherwise WeatherDataLoader calls back onSuccess or onError. onSuccess parses, stamps and saves
 * the entry, refreshes widgets and opens the dialog, which reads the saved entry back from the
 * cache. A medium banner loads in parallel and reaches the dialog from whichever side is ready
 * second; onDismiss releases the dialog's bindings and ends the service.
 */
package com.weather.today.forecast.channel.news;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;

import com.bisoft.live.weather.R;
import com.google.android.gms.ads.AdView;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.today.forecast.channel.AppConfig;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;
import com.weather.today.forecast.channel.network.RequestType;
import com.weather.today.forecast.channel.network.WeatherDataLoader;
import com.weather.today.forecast.channel.network.WeatherListener;
import com.weather.today.forecast.channel.utils.AdBannerLoader;
import com.weather.today.forecast.channel.utils.WeatherUtils;

import java.util.List;

public class GetDataService extends Service implements DialogInterface.OnDismissListener, WeatherListener {

    /**
     * Non-null only between showWeatherNews and onDismiss; loadAds uses it to push a newly created
     * banner into an open dialog.
     */
    private WeatherNewsDialog newsDialog;
    private Address address;
    private WeatherDataLoader weatherTask;
    private WeatherEntity weatherEntity;
    private Context context;
    private AdView adView;
    /**
     * Counts fallback attempts for the banner across the nested loadAds calls; every listener this
     * service creates reads and updates it.
     */
    private int retryCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // With no saved address there is nothing to show, so the service ends before any request
        // or ad load.
        final List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList == null || addressList.isEmpty()) {
            stopSelf();
            return;
        }
        try {
            // Get current address
            address = addressList.get(0);
            // Get weather data from cache
            final String strKey = WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            weatherEntity = ApplicationModules.getInstance().getWeatherData(context, strKey);
            // Check weather data is expired or not
            // If it not expired => load weather data from cache
            // Else get data from Api
            if (weatherEntity != null && (System.currentTimeMillis() - weatherEntity.getUpdatedTime() <= 900000L)) {
                // Serializing to JSON lets the cache path reuse the same parse, save and show
                // steps in onSuccess as a network reply.
                final com.google.gson.Gson gson = new com.google.gson.Gson();
                final String weatherString = gson.toJson(weatherEntity);
                onSuccess(RequestType.WEATHER_REQUEST, weatherString, "");
            } else {
                weatherTask = new WeatherDataLoader(RequestType.WEATHER_REQUEST, this);
                weatherTask.getWeatherData(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng(), 0L);
            }
        } catch (final Exception e) {
            // Any failure here, such as a null in the address's geometry chain, ends the service;
            // the return also skips the ad load.
            e.printStackTrace();
            stopSelf();
            return;
        }
        // The ad request starts alongside the weather load. The dialog receives whatever adView
        // holds when it opens, possibly null, and each banner made while it is open.
        loadAds(getString(R.string.banner_medium_ad_weather_news_retry_0));
    }

    private void showWeatherNews() {
        DebugLog.loge("showWeatherNews");
        // Returns early while a dialog is open, so a repeated onSuccess cannot stack a second
        // card.
        if (newsDialog != null && newsDialog.isShowing()) {
            return;
        }
        newsDialog = new WeatherNewsDialog();
        newsDialog.show(context, this);
        // adView may still be null here if no banner was created; the dialog's loadAds ignores
        // null, and a banner made later is pushed from loadAds below.
        newsDialog.loadAds(adView);
    }

    private void loadAds(final String adsId) {
        // Nothing loads when ads are disabled or the device is offline, and adView keeps its
        // previous value.
        if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(context)) {
            adView = AdBannerLoader.loadMediumBanner(context, adsId, new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // The failed banner is hidden at once, whether or not a retry follows.
                    if (adView != null) {
                        adView.setVisibility(View.GONE);
                    }
                    DebugLog.loge("\n---\nadsId: " + adsId + "\nretryadsnews: " + retryCount + "\n---");
                    // Retry up to two times with the fallback ad unit ids
                    if (retryCount < 2) {
                        // The failed view is detached from its container, so it no longer sits in
                        // the dialog's layout when the replacement from the recursive call is
                        // pushed.
                        if (adView != null && adView.getParent() != null) {
                            ((ViewGroup) adView.getParent()).removeView(adView);
                        }
                        retryCount += 1;
                        if (retryCount == 1) {
                            loadAds(getString(R.string.banner_medium_ad_weather_news_retry_1));
                        } else if (retryCount == 2) {
                            loadAds(getString(R.string.banner_medium_ad_weather_news_retry_2));
                        }
                    } else {
                        retryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // A success resets the counter, so a later failure starts again from the first
                    // fallback id.
                    retryCount = 0;
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                    }
                }
            });
            // A dialog that is already open gets each new banner at once; otherwise
            // showWeatherNews hands adView over when it opens.
            if (newsDialog != null) {
                newsDialog.loadAds(adView);
            }
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // Releasing the bindings clears the dialog's view fields before the service stops.
        if (newsDialog != null) {
            newsDialog.releaseBindings();
            newsDialog = null;
        }
        stopSelf();
    }

    @Override
    public void onSuccess(RequestType type, String requestData, final String extra) {
        if (context != null) {
            // Only a non-empty weather reply is handled; other request types and empty data are
            // ignored.
            if (type.equals(RequestType.WEATHER_REQUEST) && requestData != null && !requestData.isEmpty()) {
                WeatherEntity tempWeatherEntity;
                try {
                    tempWeatherEntity = WeatherUtils.parseWeather(requestData);
                    if (tempWeatherEntity != null) {
                        tempWeatherEntity.setAddressFormatted(address.getFormatted_address());
                        tempWeatherEntity.setUpdatedTime(System.currentTimeMillis());
                        // The entry is saved under the same location key that onCreate reads. It
                        // must be saved before showWeatherNews, because the dialog's
                        // bindWeatherData reads it back from the cache rather than from this
                        // object.
                        if (address != null) {
                            final String strKey = WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
                            ApplicationModules.getInstance().saveWeatherData(context, strKey, tempWeatherEntity);
                        }
                        // run() executes on the calling thread
                        new Thread(this::updateWidgets).run();
                    }
                    // The dialog opens even when parsing returned null; it then shows whatever the
                    // cache already holds for this location.
                    showWeatherNews();
                } catch (Exception e) {
                    e.printStackTrace();
                    stopSelf();
                }
            }
        }
    }

    private void updateWidgets() {
        WeatherUtils.updateWidgets(context);
    }


    @Override
    public void onError(RequestType type, int errorCode, String message) {
        // A failed request ends the service without showing a card.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
