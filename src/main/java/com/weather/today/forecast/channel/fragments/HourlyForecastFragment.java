/*
 * Loads and shows the hourly forecast for a place and day given by latitude, longitude and a time,
 * fetching it when no cached copy exists. newInstance packs the arguments, onCreate reads them and
 * creates a WeatherDataLoader, and onCreateView binds the views and calls loadHourlyData. That
 * method sends a cached WeatherEntity straight to showWeather, or asks the loader, whose reply
 * returns through onSuccess, which parses, shows and caches it, or through onError. The loading
 * flag, hourlyData and offset are shared by these steps and decide when the empty-state banner
 * appears and how the header time is formatted.
 */
package com.weather.today.forecast.channel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bisoft.live.weather.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.today.forecast.channel.adapters.DetailsAdapter;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.models.weather.DataDay;
import com.weather.today.forecast.channel.models.weather.DataHour;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;
import com.weather.today.forecast.channel.network.RequestType;
import com.weather.today.forecast.channel.network.WeatherDataLoader;
import com.weather.today.forecast.channel.utils.AdBannerLoader;
import com.weather.today.forecast.channel.utils.TimeFormatter;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.weather.AdHolder;

import java.util.ArrayList;
import java.util.List;

public class HourlyForecastFragment extends BaseWeatherFragment {

    private String timeZone;
    private String addressName;
    private Toolbar toolbar;
    private TextView addressNameView, hourlyTimeView;
    private View progressBar;
    private ListView hourlyListView;
    private DetailsAdapter hourlyAdapter;
    private ArrayList<Object> hourlyData = new ArrayList<>();
    private View rootView;
    private LinearLayout bannerBottom, bannerEmpty;
    /**
     * Time-zone offset in milliseconds; stays 0 until showWeather parses one, so the header
     * written in bindViews uses 0.
     */
    private int offset = 0;
    private boolean dayMode = false;
    private DataDay dayData;
    private double latitude;
    private double longitude;
    /**
     * The day's time, multiplied by 1000 for formatting and passed unchanged to the cache lookup
     * and the request.
     */
    private long time;
    private WeatherDataLoader weatherRequester;
    /**
     * Stays true until a cached entity is shown or a request succeeds; while true, updateBanners
     * never shows the empty-state banner.
     */
    private boolean loading = true;
    /**
     * Lets showWeather rewrite the header once, with the parsed offset.
     */
    private boolean headerSet = false;

    public void setDayMode(boolean dayMode) {
        this.dayMode = dayMode;
    }

    public void setDayData(DataDay dayData) {
        this.dayData = dayData;
    }

    /**
     * The address_name key also serves as the marker onCreate checks; without it no field is
     * filled and no loader is created.
     */
    public static HourlyForecastFragment newInstance(String addressName
            , String timeZone, double latitude, double longitude, long time) {
        Bundle arguments = new Bundle();

        DebugLog.loge("address_name: " + addressName);
        arguments.putString("address_name", addressName);
        arguments.putString("timeZone", timeZone);
        arguments.putDouble("latitude", latitude);
        arguments.putDouble("longitude", longitude);
        arguments.putLong("time", time);
        HourlyForecastFragment fragment = new HourlyForecastFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Bundle arguments = getArguments();

        // Without address_name, addressName stays null and onCreateView skips this screen's
        // layout.
        if (arguments != null && arguments.containsKey("address_name")) {
            addressName = arguments.getString("address_name");
            timeZone = arguments.getString("timeZone");
            latitude = arguments.getDouble("latitude");
            longitude = arguments.getDouble("longitude");
            time = arguments.getLong("time");
            weatherRequester = new WeatherDataLoader(this);
            DebugLog.loge("address_name: " + addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null addressName means the newInstance arguments are absent, and the base Fragment's
        // view creation is used.
        if (addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            bindViews();
            // Loading starts only after bindViews, because loadHourlyData uses progressBar and
            // showWeather uses the list and header views.
            loadHourlyData();
            return rootView;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void bindViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = rootView.findViewById(R.id.toolbar_hourly);
        addressNameView = rootView.findViewById(R.id.tv_address_name);
        hourlyTimeView = rootView.findViewById(R.id.tv_hourly_time);
        hourlyListView = rootView.findViewById(R.id.lvHour);
        bannerBottom = rootView.findViewById(R.id.ll_banner_bottom);
        bannerEmpty = rootView.findViewById(R.id.ll_banner_empty);

        updateBanners();

        progressBar.setVisibility(View.VISIBLE);

        addressNameView.setText(addressName);
        hourlyTimeView.setText(getContext().getString(R.string.title_hourly_weather) + " " + TimeFormatter.formatTime(time * 1000, offset, getContext()));

        ((androidx.appcompat.app.AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((androidx.appcompat.app.AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((androidx.appcompat.app.AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void loadHourlyData() {

        // Cache key text: latitude 10.5 and longitude 106.7 give "10.5,106.7".
        String latlng = latitude + "," + longitude;

        // The cache is looked up by the place and the day's time together.
        WeatherEntity weatherEntity = ApplicationModules.getInstance().getHourlyWeatherData(
                getContext(), latlng, time);
        // A cache hit is shown at once and no request is made.
        if (weatherEntity != null) {
            loading = false;
            progressBar.setVisibility(View.GONE);
            showWeather(weatherEntity);
        } else {
            // With no network the progress bar is hidden but loading stays true, so the
            // empty-state banner is not shown.
            if (!UtilsLib.isNetworkConnect(getContext())) {
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
                progressBar.setVisibility(View.GONE);
            } else {
                // The reply comes back later through onSuccess or onError on this fragment, which
                // the loader was given in onCreate.
                weatherRequester.requestHourlyWeather(latitude, longitude, time);
            }
        }
    }


    public void updateBanners() {
        AdBannerLoader.show(bannerBottom, AdHolder.mainBanner);
        // The empty-state banner needs a finished load and no hours; bindViews calls this while
        // loading is still true, so there only the bottom banner shows.
        if (!loading && hourlyData.isEmpty()) {
            AdBannerLoader.show(bannerEmpty, AdHolder.mainBanner);
        }
    }


    private void updateHourlyData(List<DataHour> list) {
        // A null list keeps the previous hours; otherwise the same hourlyData object, shared with
        // the adapter, is refilled.
        if (list != null) {
            hourlyData.clear();
            hourlyData.addAll(list);
        }
    }


    public void showWeather(WeatherEntity weatherEntity) {
        loading = false;
        if (weatherEntity != null) {
            // For an offset text of "-5" this gives -5 × 3,600,000 = -18,000,000 ms; text that
            // fails to parse keeps the previous offset, 0 at first.
            try {
                // the offset is given in hours and kept in milliseconds
                offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException ignored) {
            }
            // The header from bindViews used offset 0; it is redone once here with the parsed
            // offset and left alone on later calls.
            if (!headerSet) {
                hourlyTimeView.setText(getContext().getString(R.string.title_hourly_weather) + " " + TimeFormatter.formatTime(time * 1000, offset, getContext()));
                headerSet = true;
            }
            updateHourlyData(weatherEntity.getHourly().getData());
            timeZone = weatherEntity.getTimezone();
            // Only the hourly list is passed; the day-list slot is null.
            hourlyAdapter = new DetailsAdapter(getActivity(), hourlyData, null,
                    weatherEntity.getTimezone(), offset, AdHolder.HOURLY,
                    isFahrenheit(), is12HourFormat());

            // The moon phase is set only if setDayData was called before the data arrived.
            if (dayData != null) {
                hourlyAdapter.setMoonPhase(dayData.getMoonPhase());
            }

            hourlyListView.setAdapter(hourlyAdapter);
            hourlyAdapter.notifyDataSetChanged();
            // An empty result hides the list, shows the search-location background and, with
            // loading now false, brings up the empty-state banner.
            if (hourlyData.size() == 0) {
                hourlyListView.setVisibility(View.GONE);
                mainActivity.showBackgroundImage(R.drawable.bg_search_location);
                updateBanners();
            } else {
                hourlyListView.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onSuccess(RequestType requestType, String url, String requestMethod) {
        super.onSuccess(requestType, url, requestMethod);
        progressBar.setVisibility(View.GONE);
        loading = false;

        // Only hourly replies are handled; the loader's requesting flag is cleared before parsing.
        if (requestType.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            weatherRequester.setRequesting(false);
            // The second argument is parsed as the weather payload. The third argument, the day's
            // time, is saved with the place as the key.
            WeatherEntity weatherEntity = WeatherUtils.parseWeather(url);
            if (weatherEntity != null) {
                try {
                    // Only an entity with a currently block is shown and cached; any exception
                    // while doing so is logged and dropped, leaving the screen as it was.
                    if (weatherEntity.getCurrently() != null) {
                        showWeather(weatherEntity);
                        String latlng = latitude + "," + longitude;
                        boolean onDisk = dayMode;
                        ApplicationModules.getInstance().saveHourlyWeatherData(getContext(), latlng, requestMethod, weatherEntity);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String tag) {
        // Only the progress bar is hidden; loading stays true, so the list and the empty-state
        // banner stay as they were.
        super.onError(requestType, errorCode, tag);
        progressBar.setVisibility(View.GONE);
    }


}
