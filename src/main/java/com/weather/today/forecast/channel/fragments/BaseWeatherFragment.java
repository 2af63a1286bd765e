/*
 * Provides the shared base for the weather screens: a Fragment that takes part in the app-wide
 * change, unit, settings, scroll, refresh and ad events and gives subclasses preference reads and
 * a toast helper. onCreate builds a WeatherPresenter and registers the fragment with six AdHolder
 * registries, and onDestroy removes it from the same six before the superclass runs, so events
 * stop reaching a destroyed fragment. The listener callbacks are empty here, and subclasses
 * override only those their screen reacts to. Context comes from BaseActivity.getCurrent() rather
 * than the host, and mainActivity is fixed when the fragment is constructed.
 */
package com.weather.today.forecast.channel.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weather.today.forecast.channel.MainActivity;
import com.weather.today.forecast.channel.activities.BaseActivity;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.network.RequestType;
import com.weather.today.forecast.channel.network.WeatherListener;
import com.weather.today.forecast.channel.weather.AdHolder;
import com.weather.today.forecast.channel.weather.listeners.ad.WeatherAdListener;
import com.weather.today.forecast.channel.weather.listeners.change.WeatherChangeListener;
import com.weather.today.forecast.channel.weather.listeners.refresh.WeatherRefreshListener;
import com.weather.today.forecast.channel.weather.listeners.scroll.WeatherScrollListener;
import com.weather.today.forecast.channel.weather.listeners.settings.WeatherSettingsListener;
import com.weather.today.forecast.channel.weather.listeners.unit.WeatherUnitListener;
import com.weather.today.forecast.channel.weather.presenter.WeatherPresenter;

public class BaseWeatherFragment extends androidx.fragment.app.Fragment implements Response.ErrorListener, WeatherListener, WeatherChangeListener, WeatherRefreshListener, WeatherSettingsListener, WeatherAdListener, WeatherUnitListener, WeatherScrollListener {
    /**
     * Read once at construction from MainActivity.getInstance(), so a later change of that
     * instance is not seen by this field.
     */
    public MainActivity mainActivity = MainActivity.getInstance();
    private WeatherPresenter weatherPresenter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.weatherPresenter = new WeatherPresenter(this);
        // The fragment registers for change, unit, settings, scroll, refresh and ad events. onDestroy()
        // removes them all.
        AdHolder.changeRegistry.register(this);
        AdHolder.unitRegistry.register(this);
        AdHolder.settingsRegistry.register(this);
        AdHolder.scrollRegistry.register(this);
        AdHolder.refreshRegistry.register(this);
        AdHolder.adRegistry.register(this);
    }

    @Override
    public void onDestroy() {
        AdHolder.changeRegistry.unregister(this);
        AdHolder.unitRegistry.unregister(this);
        AdHolder.settingsRegistry.unregister(this);
        AdHolder.scrollRegistry.unregister(this);
        AdHolder.refreshRegistry.unregister(this);
        AdHolder.adRegistry.unregister(this);
        super.onDestroy();
    }

    /**
     * Returns the current activity from BaseActivity instead of the fragment's host; subclasses
     * cast the result to AppCompatActivity to set their toolbar, so the current activity must be
     * one.
     */
    @Override
    public Context getContext() {
        return BaseActivity.getCurrent();
    }

    /**
     * The setting is stored as text, and Boolean.parseBoolean gives true only for "true" in any
     * letter case, so null or any other value means 24-hour format.
     */
    public boolean is12HourFormat() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this.getContext()));
    }

    public boolean isBackgroundImageHidden() {
        return PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", this.getContext());
    }

    /**
     * Same string-to-boolean rule as is12HourFormat: anything but "true" reads as Celsius.
     */
    public boolean isFahrenheit() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this.getContext()));
    }

    /**
     * Prefixing an empty string turns a null message into the text "null" instead of handing null
     * to makeText.
     */
    public void showToast(String message) {
        Toast.makeText(MainActivity.getInstance(), "" + message, Toast.LENGTH_LONG).show();
    }

    public void onBannerClosed() {
    }

    /**
     * Default no-op callbacks for the registries and the network listener; subclasses override the
     * ones they need, as HourlyForecastFragment does for onSuccess and onError.
     */
    @Override
    public void onError(RequestType requestType, int errorCode, String tag) {
    }

    @Override
    public void onLocationChanged() {
    }

    @Override
    public void onDataRefresh() {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onTimeFormatChanged() {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onScrolled() {
    }

    @Override
    public void onSettingsChanged() {
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String tag) {
    }

    @Override
    public void onUnitChanged() {
    }
}
