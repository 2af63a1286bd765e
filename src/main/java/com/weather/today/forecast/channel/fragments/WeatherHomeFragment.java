/*
 * Shows one saved location's weather on the home page: current conditions, a 24-hour list with a
 * line chart, a daily list with range bars, and a separate ad layout for addresses flagged as ad
 * pages. Data moves from updateAddress to CachedWeatherTask, which reads the stored entity for the
 * location and either shows it through updateUI or calls loadWeather. loadWeather runs
 * LoadWeatherTask, which reuses a stored entity under 15 minutes old or asks WeatherDataLoader for
 * fresh data. The loader's onSuccess starts SaveWeatherTask, which parses, stores and then calls
 * updateUI. updateUI fills the shared state (weatherEntity, currently, today, hourlyData,
 * dailyData, offset, timezone) that the refresh overrides, click handlers and chart builders read
 * later.
 */
package com.weather.today.forecast.channel.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.android.volley.VolleyError;
import com.bisoft.live.weather.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.today.forecast.channel.adapters.BarChartAdapter;
import com.weather.today.forecast.channel.adapters.DailyAdapter;
import com.weather.today.forecast.channel.adapters.HomeHourlyAdapter;
import com.weather.today.forecast.channel.custom.TemperatureValueFormatter;
import com.weather.today.forecast.channel.utils.AdBannerLoader;
import com.weather.today.forecast.channel.utils.BackgroundUtils;
import com.weather.today.forecast.channel.utils.IntentHelper;
import com.weather.today.forecast.channel.utils.TimeFormatter;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.database.Preference;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.models.BarChartItem;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.Precipitation;
import com.weather.today.forecast.channel.models.Pressure;
import com.weather.today.forecast.channel.models.WindSpeed;
import com.weather.today.forecast.channel.models.weather.Currently;
import com.weather.today.forecast.channel.models.weather.DataDay;
import com.weather.today.forecast.channel.models.weather.DataHour;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;
import com.weather.today.forecast.channel.network.RequestType;
import com.weather.today.forecast.channel.network.WeatherDataLoader;
import com.weather.today.forecast.channel.weather.AdHolder;
import com.weather.today.forecast.channel.weather.listeners.HourClickListener;
import com.weather.today.forecast.channel.weather.listeners.ItemClickListener;
import com.weather.today.forecast.channel.weather.listeners.ViewClickListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as its own listener for pull-to-refresh, view clicks, day-item clicks and hour touches. It
 * also overrides the network callbacks onSuccess, onError and onErrorResponse, so request results
 * come back into this class.
 */
public class WeatherHomeFragment extends BaseWeatherFragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, ItemClickListener,
        ViewClickListener, HourClickListener {

    /**
     * Inflated once in onCreateView; every findViewById in bindViews, setupDailyList,
     * setupHourlyList and updateUI goes through it, so none of those may run before onCreateView.
     */
    private View rootView;
    /**
     * Kept in a field so updateUI can remove and re-add the same instance; a fresh lambda each
     * time would stack one more listener per update.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = () -> updateSwipeRefreshStateFromScroll();

    //Home
    private TextView txtMaxTemperature;
    private TextView txtMinTemperature;
    private TextView txtChanceOfRain;
    private TextView txtCurrentTemperature;
    private TextView txtTemperatureUnit;
    private TextView txtSummary;
    private TextView txtDate;
    private TextView txtDewPoint;
    private TextView txtHumidity;
    private TextView txtHour;
    private TextView hourTypeText;

    private TextView txtPressure;
    private TextView txtCloudCover;
    private TextView txtWind;
    private TextView txtWillHome;
    private TextView txtPrecipitation;
    private TextView txtSunrise;
    private TextView txtRainProbability;
    private TextView txtSunset;
    private TextView txtMoonPhases;
    private TextView txtUVIndex;
    private ImageView weatherIcon;
    private ImageView precipTypeIcon;
    private ImageView rateButtonImageView;
    private ImageView shareButtonImageView;
    private ImageView moonPhaseImageView;
    private RecyclerView hourlyRecyclerView;
    private RecyclerView dailyRecyclerView;
    private RecyclerView dailyChartRecyclerView;

    private LinearLayout adViewBotton;
    private LinearLayout adsGoogleTwoLayout;
    private LinearLayout nativeAdsHome;


    private LinearLayout nativeAdsBottom;
    private ScrollView scrollWeatherView;
    private ScrollView scrollAdsLayout;
    private LinearLayout clickLocationLayout;
    private DailyAdapter dailyAdapter;
    private HomeHourlyAdapter hourlyAdapter;
    /**
     * Holds at most 24 hours after updateUI trims it. It starts empty so the size checks in
     * onClick are valid before any data arrives.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    /**
     * Replaced by the entity's daily list in updateUI; its size also sets the minimum width of
     * both daily strips.
     */
    private ArrayList<DataDay> dailyData = new ArrayList<>();
    private RelativeLayout adsViewLayout;
    private LinearLayout adsViewHomeLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout weatherLayout;

    private LinearLayout detailCurrentlyLayout;
    private LinearLayout detailWeatherDetailLayout;
    private TextView txtDetailCurrently;
    private TextView txtDetailWeatherDetail;
    private LineChart hourlyChart;

    /**
     * Created lazily on the first detail click and reused for every later one.
     */
    private WeatherDetailDialog weatherDetailDialog;
    /**
     * Built in onCreateView with this fragment as the callback target, so its results arrive in
     * onSuccess and onError.
     */
    private WeatherDataLoader weatherRequester;
    /**
     * Null until the first updateUI. LoadWeatherTask only pushes stored data to the screen while
     * it is still null, and the chart and detail handlers read it afterwards.
     */
    private WeatherEntity weatherEntity;
    /**
     * Set by updateAddress. When true, updateUI writes the entity under a fixed preference key and
     * replaces offset with the device's own offset before saving it.
     */
    private boolean saveToDb;
    private Address address = new Address();
    /**
     * Both start as empty objects and are replaced in updateUI; today is always the first entry of
     * the daily list.
     */
    private Currently currently = new Currently();
    private DataDay today = new DataDay();
    /**
     * UTC offset of the location in milliseconds. For example, an offset string of "5.5" becomes
     * 5.5 × 3,600,000 = 19,800,000. It is passed to every TimeFormatter call and to the adapters
     * and detail screens.
     */
    private int offset = 0;
    /**
     * Assigned only in updateUI, so a null value means no data has been shown yet; refreshSunTimes
     * relies on this.
     */
    private String timezone;

    //Tao instance home fragment-----------------------------------------------------------------------------------------------------------------------------------------
    public static WeatherHomeFragment newInstance(Address address, boolean loadData) {
        // Packs the address under "Address" and the load flag under "Load" into the arguments
        // bundle. onCreateView reads back "Address", so fragments made without this factory have
        // no arguments to read.
        WeatherHomeFragment fragment = new WeatherHomeFragment();
        Bundle args = new Bundle();
        args.putBoolean("Load", loadData);
        args.putSerializable("Address" ,address);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views must be bound before anything else because the ad, list and chart methods all use
        // the fields bindViews sets.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        bindViews();

        List<Address> addressList = Preference.getAddressList(getContext());
        // The shared ad container is hidden once more than three addresses are saved: four or more
        // gives GONE, while zero to three or a null list gives VISIBLE.
        if (addressList != null && addressList.size() > 3) {
            mainActivity.getAdContainer().setVisibility(View.GONE);
        } else {
            mainActivity.getAdContainer().setVisibility(View.VISIBLE);
        }

        // The starting address comes from the bundle written by newInstance; updateAddress may
        // replace it later.
        address = (Address) getArguments().getSerializable("Address");

        weatherRequester = new WeatherDataLoader(this);

        return rootView;
    }

    /**
     * Switches the fragment to another address. It sets the title and shows either the ad layout
     * or the weather layout. For a weather page with geometry, it starts the cache-first load
     * chain through CachedWeatherTask. A null address leaves everything unchanged.
     */
    public void updateAddress(Address address,boolean saveToDb) {
        if (address == null) {
            return;
        }
        this.address = address;
        this.saveToDb = saveToDb;

        // The ad-page flag is read once here and decides the branch below, after the shared
        // container visibility and title are set.
        boolean adView = this.address.isAdView();

        assert mainActivity != null;

        List<Address> addressList = Preference.getAddressList(getContext());

        if (addressList != null && addressList.size() > 3) {
            mainActivity.getAdContainer().setVisibility(View.GONE);
        } else {
            mainActivity.getAdContainer().setVisibility(View.VISIBLE);
        }

        // A current-location entry with no name gets the localized "current location" string as
        // its title. Other unnamed addresses keep their empty or null name.
        if (this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty()) {
            if (this.address.isCurrentAddress) {
                this.address.setFormatted_address(getString(R.string.txt_current_location));
            }
        }
        mainActivity.setTitleText(this.address.getFormatted_address());

        // Ad pages hide the weather views entirely and load a main and a native ad into the ad
        // layout, then scroll that layout back to the top.
        if (adView) {
            weatherLayout.setVisibility(View.GONE);
            adsViewLayout.setVisibility(View.VISIBLE);
            AdBannerLoader.loadAd(adsGoogleTwoLayout, AdHolder.AD_TYPE_MAIN);
            AdBannerLoader.loadAd(nativeAdsHome, AdHolder.AD_TYPE_NATIVE);
            scrollAdsLayout.fullScroll(ScrollView.FOCUS_UP);
        } else {
            weatherLayout.setVisibility(View.VISIBLE);
            adsViewLayout.setVisibility(View.GONE);
            scrollWeatherView.fullScroll(ScrollView.FOCUS_UP);

            // Without geometry no load is started, so the weather layout keeps whatever it showed
            // before.
            if (this.address != null && this.address.getGeometry() != null) {
                final String coordinates = WeatherUtils.getLocationKey(this.address.getGeometry().getLocation().getLat(), this.address.getGeometry().getLocation().getLng());

                // Cancelling the previous cache read stops its onPostExecute from running, so a
                // slow read for the old address cannot call updateUI after the switch.
                if (cachedWeatherTask != null) {
                    cachedWeatherTask.cancel(true);
                }
                cachedWeatherTask = new CachedWeatherTask(getContext(), coordinates);
                // The single empty-string parameter is not read by the task; the lookup key comes
                // from the constructor.
                cachedWeatherTask.execute(new String[]{""});
            }
        }
    }

    /**
     * Refreshes ads without reloading weather. Ad pages reload both ads in the ad layout and
     * scroll to the top. Normal pages load a native and a main ad into the in-page slots.
     */
    public void updateAdVisibility() {
        if (address.isAdView()) {
            weatherLayout.setVisibility(View.GONE);
            adsViewLayout.setVisibility(View.VISIBLE);
            AdBannerLoader.loadAd(nativeAdsHome, AdHolder.AD_TYPE_NATIVE);
            AdBannerLoader.loadAd(adsGoogleTwoLayout, AdHolder.AD_TYPE_MAIN);
            scrollAdsLayout.fullScroll(ScrollView.FOCUS_UP);
        } else {
            AdBannerLoader.loadAd(adsViewHomeLayout, AdHolder.AD_TYPE_NATIVE);
            AdBannerLoader.loadAd(adViewBotton, AdHolder.AD_TYPE_MAIN);
        }
    }

    // load weather---------------------------------------------------------------------------------------------------------------------------------------------
    LoadWeatherTask loadWeatherTask; // tao bien thread load weather
    /**
     * Each of the three background tasks is held in a field so a new start can cancel the one
     * still running, which keeps one task of each kind able to deliver results.
     */
    private SaveWeatherTask saveWeatherTask; // tao bien thread save weather
    CachedWeatherTask cachedWeatherTask; // tao bien thread load cache

    /**
     * Starts LoadWeatherTask for the current address. It does nothing when the fragment is
     * detached or the address lacks a geometry location. Both pull-to-refresh and
     * CachedWeatherTask reach the network path through here.
     */
    private void loadWeather() {
        if (getContext() == null) {
            return;
        }

        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {

            double lon = address.getGeometry().getLocation().getLng(); // get longtitude
            double lat = address.getGeometry().getLocation().getLat(); // get latitude

            DebugLog.loge("\nlatitude, longitude: " + lat + "," + lon);

            // exec load data
            try {

                if (loadWeatherTask != null) {
                    loadWeatherTask.cancel(true);
                }

                // The key is "lat,lon" built by string concatenation; for example, lat 10.5 and
                // lon -3.25 give "10.5,-3.25". This string is handed to the task as its timezone
                // argument and used there as the lookup key.
                final String coordinates = lat + "," + lon;
                loadWeatherTask = new LoadWeatherTask(getContext(), coordinates, lon, lat);
                loadWeatherTask.execute(new String[]{""});
            } catch (Exception e) {
            }
        }
    }

    // start refresh task ----------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onRefresh() {
        // Marks the spinner as active before starting the load; the task callbacks, onSuccess,
        // onError and onErrorResponse each turn it off again.
        swipeRefreshLayout.setRefreshing(true);
        loadWeather();
        mainActivity.setLoadingFinished(true);
    }

    //ánh xạ và xử lí view ---------------------------------------------------------------------------------------------------------------------------
    public void bindViews() {

        //ánh xạ-----------------------------------------------
        clickLocationLayout = rootView.findViewById(R.id.ll_click_location);
        // Tapping the location row asks the activity to open the user's own location.
        clickLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mainActivity.openMyLocation();
            }
        });
        nativeAdsHome = rootView.findViewById(R.id.ll_native_home_page);
        adsGoogleTwoLayout = rootView.findViewById(R.id.ll_ads_two);
        adViewBotton = rootView.findViewById(R.id.ll_AdView_Botton);
        adsViewHomeLayout = rootView.findViewById(R.id.ll_med_ads_home);
        nativeAdsBottom = rootView.findViewById(R.id.ll_native_adview_bottom);
        weatherLayout = rootView.findViewById(R.id.ll_home_weather);
        adsViewLayout = rootView.findViewById(R.id.ll_adsview);

        detailCurrentlyLayout = rootView.findViewById(R.id.ll_detail_currently);
        detailWeatherDetailLayout = rootView.findViewById(R.id.ll_detail_weather_detail);
        // The currently-detail block starts hidden; updateDetailVisibility shows it only after a
        // summary has been set.
        weatherLayout.setVisibility(View.VISIBLE);
        detailCurrentlyLayout.setVisibility(View.GONE);
        detailWeatherDetailLayout.setVisibility(View.VISIBLE);
        hourlyChart = rootView.findViewById(R.id.line_chart_hourly);
        dailyChartRecyclerView = rootView.findViewById(R.id.rvChartDaily);
        txtDetailCurrently = rootView.findViewById(R.id.tv_detail_currently);
        txtDetailWeatherDetail = rootView.findViewById(R.id.tv_detail_weather_detail);
        txtChanceOfRain = rootView.findViewById(R.id.tv_chance_of_rain);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.red_strip);
        scrollWeatherView = rootView.findViewById(R.id.scrollWeather);
        scrollAdsLayout = rootView.findViewById(R.id.scroll_page_ads);
        assert mainActivity != null;
        hourTypeText = rootView.findViewById(R.id.tvHourType);
        txtDate = rootView.findViewById(R.id.tvDate);
        txtHour = rootView.findViewById(R.id.tvHour);
        txtCurrentTemperature = rootView.findViewById(R.id.tvTemperature);
        txtTemperatureUnit = rootView.findViewById(R.id.tvTypeTemperature);
        txtMaxTemperature = rootView.findViewById(R.id.tvMaxTemperature);
        txtMinTemperature = rootView.findViewById(R.id.tvMinTemperature);
        txtRainProbability = rootView.findViewById(R.id.tv_rain_probability);
        txtWind = rootView.findViewById(R.id.tvWind);
        txtSummary = rootView.findViewById(R.id.tvSummary);
        precipTypeIcon = rootView.findViewById(R.id.ivPrecipType);
        rateButtonImageView = rootView.findViewById(R.id.iv_rate_home);
        shareButtonImageView = rootView.findViewById(R.id.iv_share_home);
        txtHumidity = rootView.findViewById(R.id.tvHumidity);
        txtPrecipitation = rootView.findViewById(R.id.tvPrecipitation);
        txtWillHome = rootView.findViewById(R.id.tvWillHome);
        txtSunrise = rootView.findViewById(R.id.tvSunrise);
        txtDewPoint = rootView.findViewById(R.id.tvDewPoint);
        txtCloudCover = rootView.findViewById(R.id.tvCloudCover);
        txtUVIndex = rootView.findViewById(R.id.tv_uv_index);
        txtPressure = rootView.findViewById(R.id.tvPressure);
        txtSunset = rootView.findViewById(R.id.tvSunset);
        weatherIcon = rootView.findViewById(R.id.ivWeatherHome);
        txtMoonPhases = rootView.findViewById(R.id.tv_moon_phases);
        moonPhaseImageView = rootView.findViewById(R.id.iv_moon_phases);
        dailyRecyclerView = rootView.findViewById(R.id.rvDay);
        hourlyRecyclerView = rootView.findViewById(R.id.rvHour);
        TextView txtMoreHour = rootView.findViewById(R.id.llMoreHour);
        TextView txtMoreDay = rootView.findViewById(R.id.llMoreDay);
        // Both bottom ad slots start hidden; updateAdVisibility fills them later for non-ad pages.
        nativeAdsBottom.setVisibility(View.GONE);
        adViewBotton.setVisibility(View.GONE);
        txtMoreHour.setOnClickListener(this);
        txtMoreDay.setOnClickListener(this);
        hourlyRecyclerView.setOnClickListener(this);
        dailyRecyclerView.setOnClickListener(this);
        txtDetailCurrently.setOnClickListener(this);
        txtDetailWeatherDetail.setOnClickListener(this);
        scrollWeatherView.fullScroll(ScrollView.FOCUS_UP);
        scrollAdsLayout.fullScroll(ScrollView.FOCUS_UP);

        //xử lí view-----------------------------------------------------
        final WeatherHomeFragment self = this;
        // Pull-to-refresh is allowed only while the weather scroll is at its top, so dragging down
        // inside scrolled content scrolls it instead of refreshing.
        scrollWeatherView.getViewTreeObserver().addOnScrollChangedListener(() -> self.updateSwipeRefreshState());
        shareButtonImageView.setOnClickListener(v -> self.onShareClick(v));
        rateButtonImageView.setOnClickListener(v -> self.onRateClick(v));
    }

    // kiem tra state swip refresh---------------------------------------------------------------------------------------------------------------------------
    private void updateSwipeRefreshState() {
        // A scrollY of 0 means the top edge; any positive value disables the refresh gesture until
        // the user scrolls back up.
        if (scrollWeatherView.getScrollY() == 0) {
            swipeRefreshLayout.setEnabled(true);
        } else {
            swipeRefreshLayout.setEnabled(false);
        }
    }

    private void onShareClick(View v) {
        IntentHelper.shareApp(getActivity());
    }

    private void onRateClick(View v) {
        WeatherUtils.rateApp(getContext());
    }

    // notify post load weather data-------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onSuccess(RequestType requestType, String timezone, String offset) {
        // Called when a network request finishes. The progress message and spinner are cleared
        // first, whatever the request type.
        Log.e(getClass().getSimpleName(), "onSuccess: " + address.getFormatted_address());
        WeatherUtils.hideProgress();
        swipeRefreshLayout.setRefreshing(false);

        // Only weather responses are stored and shown. Any save still running is cancelled so an
        // older parse cannot call updateUI after this newer one.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {

            // exec save data
            if (saveWeatherTask != null) {
                saveWeatherTask.cancel(true);
                saveWeatherTask = null;
            }
            // The timezone string from the response is what WeatherUtils.parseWeather reads to
            // build the entity in the background.
            saveWeatherTask = new SaveWeatherTask(timezone);
            saveWeatherTask.execute(new String[]{""});
        }
        // The base handler runs after the save task has been queued.
        super.onSuccess(requestType, timezone, offset);
    }

    /**
     * Builds the list of hourly temperatures rounded to whole degrees in the chosen unit, using
     * the entity's full hourly data rather than the trimmed hourlyData. With no entity it emits an
     * empty list, which showHourlyChart ignores.
     */
    public Observable<ArrayList<Integer>> hourlyTempsObservable() {
        return Observable.create(new ObservableOnSubscribe<ArrayList<Integer>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<Integer>> emitter) {
                ArrayList<Integer> temps = new ArrayList<>();
                if (weatherEntity != null && !weatherEntity.getHourly().getData().isEmpty()) {
                    for (DataHour h : weatherEntity.getHourly().getData()) {
                        // Rounding happens after conversion in the Celsius case; for example, 71.6
                        // °F becomes 22.0 °C, which rounds to 22.
                        int temp = (int) Math.round(h.getTemperature());

                        if (!isFahrenheit()) {
                            temp = (int) Math.round(WeatherUtils.toCelsius(h.getTemperature()));
                        }
                        temps.add(temp);
                    }
                }

                // A disposed subscriber gets nothing, so the chart is not touched after the
                // subscription is cancelled.
                if (!emitter.isDisposed()) {
                    emitter.onNext(temps);
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * Receives the temperature list on the main thread and draws the chart. onSubscribe, onError
     * and onComplete do nothing, so a failure in the observable leaves the previous chart in
     * place.
     */
    public Observer<ArrayList<Integer>> hourlyTempsObserver() {
        return new Observer<ArrayList<Integer>>() {

            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(ArrayList<Integer> temps) {
                // the chart shows at most 24 hours
                ArrayList<Integer> data = new ArrayList<>();
                int i = 0;
                // Copies only the first 24 values; for example, 48 hourly temperatures give a
                // 24-point chart, and 10 give 10 points.
                for (; i < temps.size(); i++) {
                    if (i == 24) {
                        break;
                    }
                    data.add(temps.get(i));
                }
                showHourlyChart(data);
            }
        };
    }

    public void subscribeHourlyTemps() {
        // The list is built on the io scheduler and delivered on the Android main thread, because
        // showHourlyChart changes views.
        hourlyTempsObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(hourlyTempsObserver());
    }

    //Show daily chart------------------------------------------------------------------------------------------------------------------------------------------
    public void updateDailyChart() {
        // Turns each day into a bar item holding the day's temperature spread, then scales every
        // bar against the widest spread. It returns with no change when daily data is missing or
        // empty.
        if (weatherEntity == null || weatherEntity.getDaily() == null) return;
        if (weatherEntity.getDaily().getData().isEmpty()) return;

        // set data and update list
        ArrayList<BarChartItem> barItemList = new ArrayList<>();
        int maxRange = 0;
        for (DataDay d : weatherEntity.getDaily().getData()) {
            double max = d.getTemperatureMax();
            double min = d.getTemperatureMin();
            if (!isFahrenheit()) // exec convert degrees
            {
                // In Celsius mode both ends are truncated to whole degrees before the spread is
                // taken; in Fahrenheit they keep their decimals until the cast to int below.
                max = (int) WeatherUtils.toCelsius(d.getTemperatureMax());
                min = (int) WeatherUtils.toCelsius(d.getTemperatureMin());
            }

            // set range
            int range = (int) Math.abs(max - min);
            // The spread is the absolute difference cast to int; for example, a max of 30.7 and a
            // min of 21.2 give 9. The largest spread is tracked for scaling.
            if (maxRange < range) {
                maxRange = range;
            }
            barItemList.add(new BarChartItem(range, (int) min, (int) max));
        }

        // Every item gets the same progressMax. With spreads 9, 12 and 7, all three bars are drawn
        // against 12.
        for (int i = 0; i < barItemList.size(); i++) {
            barItemList.get(i).progressMax = maxRange;
        }

        showDailyChart(barItemList);
    }

    /**
     * Replaces the daily chart adapter and layout manager on each call, so repeated updates
     * rebuild the strip rather than changing the old adapter.
     */
    public void showDailyChart(final ArrayList<BarChartItem> data) {
        BarChartAdapter barChartAdapter = new BarChartAdapter(getContext(), data);
        LinearLayoutManager dailyLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        dailyChartRecyclerView.setLayoutManager(dailyLayoutManager);
        dailyChartRecyclerView.setItemAnimator(new DefaultItemAnimator());
        dailyChartRecyclerView.setAdapter(barChartAdapter);
        // On API 24 and above the strip is at least 56 dp per day wide; for example, 8 days need
        // 448 dp converted to pixels. The count comes from dailyData, not the bar list passed in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dailyChartRecyclerView.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        }
    }

    /**
     * Builds the horizontal daily list from dailyData, timezone and this click listener, then
     * redraws the bar chart. Failures are logged and do not stop the scroll step that follows.
     */
    public void setupDailyList() {

        // setup recycler view
        try {
            dailyAdapter = new DailyAdapter(getContext(), dailyData, timezone, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            dailyRecyclerView.setLayoutManager(layoutManager);
            dailyRecyclerView.setItemAnimator(new DefaultItemAnimator());
            dailyRecyclerView.setAdapter(dailyAdapter);

            // The bar chart is rebuilt every time the list is, so unit changes that call this
            // method also refresh the bars.
            updateDailyChart();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dailyRecyclerView.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }

        //set time scroll to current time
        try {
            final HorizontalScrollView scrollView = rootView.findViewById(R.id.scroll_view7_day);
            // In right-to-left layouts the 7-day strip is scrolled to its right end 100 ms later,
            // after the new adapter has had time to lay out.
            if (isRtl()) {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds the horizontal hourly list from the trimmed hourlyData, the offset and the current
     * unit and clock settings, then starts the chart rebuild. It is called again from the
     * temperature and sun-time refresh overrides.
     */
    public void setupHourlyList() {
        //setup recycler view
        try {
            // This fragment is passed twice, as the item and hour listeners, so item clicks and
            // hour touches both come back here.
            hourlyAdapter = new HomeHourlyAdapter(getContext(), hourlyData, offset, isFahrenheit(), is12HourFormat(), this, this);
            LinearLayoutManager hourlyLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            hourlyRecyclerView.setLayoutManager(hourlyLayoutManager);
            hourlyRecyclerView.setItemAnimator(new DefaultItemAnimator());
            hourlyRecyclerView.setAdapter(hourlyAdapter);

            // Chart values are computed off the main thread and drawn later, so the chart may
            // update just after the list.
            subscribeHourlyTemps();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 12-hour items are given 70 dp each and 24-hour items 50 dp; for example, 24
                // hours in 12-hour mode need at least 1680 dp of width.
                if (is12HourFormat()) {
                    hourlyRecyclerView.setMinimumWidth(hourlyData.size() * UtilsLib.convertDPtoPixel(getContext(), 70));
                } else {
                    hourlyRecyclerView.setMinimumWidth(hourlyData.size() * UtilsLib.convertDPtoPixel(getContext(), 50));
                }
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }

        //set time scroll to current time
        try {
            final HorizontalScrollView scrollView = rootView.findViewById(R.id.scroll_view24_hour);
            if (isRtl()) {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Below API 17 the direction comes from the default locale; from API 17 on it comes from the
     * resource configuration.
     */
    public boolean isRtl() {
        Configuration config = getContext().getResources().getConfiguration();
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
        } else {
            return config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
    }

    /**
     * Sorts a copy so the caller's order stays intact. The axis runs from 5 below the lowest value
     * to 2 above the highest: temperatures 18, 25 and 21 give a range of 13 to 27. An empty list
     * leaves the axis unchanged.
     */
    private void setYAxisRange(ArrayList<Integer> yVals, YAxis yAxis) {

        ArrayList<Integer> minmax = new ArrayList<Integer>(yVals);
        Collections.sort(minmax);
        if (!minmax.isEmpty()) {
            yAxis.setAxisMaximum(minmax.get(minmax.size() - 1) + 2);
            yAxis.setAxisMinimum(minmax.get(0) - 5);
        }
    }

    /**
     * Draws the hourly line chart as a fixed, non-interactive picture: no description, legend,
     * grid, touch, drag or zoom, and the x-axis is hidden. It returns early when the chart view is
     * missing or there are no values.
     */
    public void showHourlyChart(ArrayList<Integer> yVals) {

        if (hourlyChart == null) {
            return;
        }

        if (yVals.isEmpty()) {
            return;
        }

        // Margins are set before the data so the chart is measured with the margins that suit the
        // current clock format.
        updateChartLayout();

        // no description text
        hourlyChart.getDescription().setEnabled(false);

        // disable touch gestures
        hourlyChart.setDragEnabled(false);
        // disable scaling
        hourlyChart.setScaleEnabled(false);

        // if disabled, scaling can be done on x- and y-axis separately
        hourlyChart.setPinchZoom(false);
        hourlyChart.setTouchEnabled(false);

        hourlyChart.setDrawGridBackground(false);
        hourlyChart.setDragDecelerationEnabled(false);

        // In right-to-left layouts the values are reversed, so the first hour is plotted at the
        // right end; for example, [20, 22, 25] is drawn as [25, 22, 20].
        if (isRtl()) {

            ArrayList<Integer> newData = new ArrayList<>();
            for (int i = yVals.size() - 1; i >= 0; i--) {

                newData.add(yVals.get(i));
            }
            updateChartData(newData);

        } else {
            updateChartData(yVals);
        }

        hourlyChart.getLegend().setEnabled(false);

        // Configure the x-axis
        XAxis xAxis = hourlyChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        // A color value of 0 is fully transparent, so even if the axis were enabled its labels
        // would not show.
        xAxis.setTextColor(0);
        hourlyChart.getXAxis().setEnabled(false);
    }

    /**
     * Sets the y-axis range from the values and hides both y-axes. It then either swaps the values
     * into the existing data set or builds a styled one on the first call.
     */
    public void updateChartData(ArrayList<Integer> yValsData) {

        YAxis leftYAxis = hourlyChart.getAxisLeft();
        setYAxisRange(yValsData, leftYAxis);
        leftYAxis.setDrawGridLines(false);
        leftYAxis.setDrawAxisLine(false);
        leftYAxis.setEnabled(false);

        YAxis rightYAxis = hourlyChart.getAxisRight();
        rightYAxis.setEnabled(false);

        // create the entries
        ArrayList<Entry> yVals = new ArrayList<>();

        int i = 0;
        for (; i < yValsData.size(); i++) {
            // Each value's x position is its index, so the points are spaced one apart: 0 to 23
            // for a full day.
            yVals.add(new Entry(i, yValsData.get(i), null));
        }

        // Reusing the first data set keeps the styling set up below and only swaps the values;
        // both the data object and the chart must be notified before the redraw.
        if (hourlyChart.getData() != null && ((LineData) hourlyChart.getData()).getDataSetCount() > 0) {

            LineDataSet set1 = (LineDataSet) ((LineData) hourlyChart.getData()).getDataSetByIndex(0);
            set1.setValues(yVals);
            ((LineData) hourlyChart.getData()).notifyDataChanged();
            hourlyChart.notifyDataSetChanged();
        } else {
            // create a data set
            LineDataSet set1 = new LineDataSet(yVals, "");
            set1.setDrawCircles(false);
            set1.setDrawFilled(true);
            set1.setColor(Color.parseColor("#ead709"));
            set1.setLineWidth(2.0f);
            set1.setValueTextSize(14f);
            set1.setValueTextColor(Color.WHITE);
            set1.setValueFormatter(new TemperatureValueFormatter(getContext()));
            // On API 18 and above the area under the line uses the fade drawable; older versions
            // fall back to solid white.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // fill drawable only supported on api level 18 and above
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.fade_white);
                set1.setFillDrawable(drawable);
            } else {
                set1.setFillColor(Color.WHITE);
            }

            // create a data object with the data sets
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the datasets
            LineData data = new LineData(dataSets);

            data.setHighlightEnabled(false);

            hourlyChart.setData(data);
        }
        // Forces a redraw on both paths so the new values appear at once.
        hourlyChart.invalidate();
    }

    /**
     * The chart's side margins follow the clock format: 16 dp in 12-hour mode and 7 dp in 24-hour
     * mode. This is the same flag that sets the hourly item width in setupHourlyList.
     */
    public void updateChartLayout() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();
        if (is12HourFormat()) {
            params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }
        hourlyChart.setLayoutParams(params);
    }

    //Update ui=====================================================================================
    private void updateUI(WeatherEntity weatherEntity) {

        // Fills every weather view from one entity and rebuilds the lists and charts. It also
        // stores the entity in the fields that later refresh calls and clicks read. It returns
        // early if the fragment is detached.
        if (getContext() == null) {
            return;
        }

        // When saveToDb is set, the incoming entity is written under the fixed preference key
        // before the null check below.
        if (saveToDb) {
            PreferenceHelper.saveObjectSPR(weatherEntity, "KEY_ADD_DATABASE_WEATHER", getContext());
        }
        // check update
        if (weatherEntity == null) {
            return;
        }

        DebugLog.loge("updateUI");
        this.weatherEntity = weatherEntity;

        // set time zone
        try {
            // The offset string is in hours and is turned into milliseconds, for example "-3"
            // gives -10,800,000. If the string does not parse, the previous offset is kept.
            offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
        } catch (NumberFormatException e) {
        }

        scrollWeatherView.fullScroll(ScrollView.FOCUS_UP);
        scrollAdsLayout.fullScroll(ScrollView.FOCUS_UP);
        currently = weatherEntity.getCurrently();

        // For the saved home entry, the offset is replaced by the device's current one. For
        // example, a raw offset of 3,600,000 plus 3,600,000 of daylight saving gives 7,200,000.
        // That value is stored under the home-offset preference key.
        if (saveToDb) {
            // save offset of home location
            int offset_day_light = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                offset_day_light += TimeZone.getDefault().getDSTSavings();
            }
            if (offset != offset_day_light) {
                offset = offset_day_light;
            }
            PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", offset, getContext());
        }

        int currentIconId = WeatherUtils.getIconResource(currently.getIcon());
        // Any summary containing "Humid" uses the humidity icon in place of the one mapped from
        // the icon code; the same id is reused for the precipitation-type image below.
        if (currently.getSummary().contains("Humid")) {
            currentIconId = R.drawable.humidity;
        }

        timezone = weatherEntity.getTimezone();
        // Times are seconds; multiplying by 1000L converts them to milliseconds in long
        // arithmetic, so large values do not overflow int.
        txtDate.setText(TimeFormatter.formatTime(currently.getTime() * 1000L, offset, "EEE") + " " + TimeFormatter.formatDate(currently.getTime() * 1000L, offset, getContext()));
        txtHour.setText(TimeFormatter.formatTime(currently.getTime() * 1000L, offset, "HH:mm"));
        txtSummary.setText(WeatherUtils.translateSummary(currently.getSummary(), getContext()));

        // Only the first 24 hours are kept when more are present: 48 entries give indices 0
        // through 23, while exactly 24 are kept as they are.
        hourlyData = weatherEntity.getHourly().getData();
        if (hourlyData != null && hourlyData.size() > 24) {
            ArrayList<DataHour> hours = new ArrayList<>();
            for (int i = 0; i <= 23; i++) {
                hours.add(hourlyData.get(i));
            }
            hourlyData = hours;
        }

        // The first daily entry is taken as today, so the daily list must not be empty; the
        // sunrise, sunset and moon phase below read the same entry.
        dailyData = weatherEntity.getDaily().getData();
        today = dailyData.get(0);

        // set sun times
        if (!is12HourFormat()) {
            txtSunrise.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, offset, "HH:mm"));
            txtSunset.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, offset, "HH:mm"));
        } else {
            txtSunrise.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, offset, "hh:mm a"));
            txtSunset.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, offset, "hh:mm a"));
        }

        // set hour time label
        updateHourTimeLabel();

        // Fahrenheit values are shown as stored, rounded. Celsius values are converted and then
        // rounded, and the unit label is set to "F" or "C" to match.
        if (isFahrenheit()) {
            txtCurrentTemperature.setText(Math.round(currently.getTemperature()) + "");
            txtMinTemperature.setText(Math.round(today.getTemperatureMin()) + "");
            txtMaxTemperature.setText(Math.round(today.getTemperatureMax()) + "");
            txtTemperatureUnit.setText("F");

        } else {

            if (Math.round(WeatherUtils.toCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.toCelsius(currently.getTemperature())) > 0) {
                txtCurrentTemperature.setText(Math.round(WeatherUtils.toCelsius(currently.getTemperature())) + "");
            } else {
                txtCurrentTemperature.setText(Math.round(WeatherUtils.toCelsius(currently.getTemperature())) + "");
            }

            txtMinTemperature.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMin())) + "");
            txtMaxTemperature.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMax())) + "");
            txtTemperatureUnit.setText("C");
        }

        weatherIcon.setImageResource(currentIconId);
        // Cloud cover and humidity are fractions shown as whole percents; for example, 0.42
        // becomes "42%".
        txtCloudCover.setText(Math.round((currently.getCloudCover() * 100)) + "%");
        txtHumidity.setText(Math.round((currently.getHumidity() * 100)) + "%");

        // The moon phase arrives as a string and is parsed to a double, which selects both the
        // phase name and its icon.
        double moonPhraseValue = Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase());
        String moonPhraseText = WeatherUtils.getMoonPhaseName(moonPhraseValue, getContext());
        txtMoonPhases.setText(moonPhraseText);
        moonPhaseImageView.setImageResource(WeatherUtils.getMoonPhaseIcon(moonPhraseValue));

        // The number shown is the UV index truncated to an int, followed by its text label; for
        // example, 6.7 shows as 6 with the label for 6.7 in brackets.
        int uvIndex = (int) currently.getUvIndex();
        String uvText = WeatherUtils.getUvLabel(getContext(), currently.getUvIndex());
        txtUVIndex.setText(uvIndex + " (" + uvText + ")");

        // Builds "(type) NN%" when a precipitation type is present. A null probability counts as
        // "0", and a value that does not parse adds " 0", so the text ends as "0%" after trimming.
        // For example, "0.5" gives 50%.
        StringBuilder precipProbBuilder = new StringBuilder();
        if (!WeatherUtils.isPrecipTypeEmpty(getContext(), currently.getPrecipType())) {
            precipProbBuilder.append("(");
            precipProbBuilder.append(WeatherUtils.getPrecipTypeName(getContext(), currently.getPrecipType()));
            precipProbBuilder.append(")");
        }

        try {
            precipProbBuilder.append(" ");
            String precipProStr;
            if (currently.getPrecipProbability() == null) {
                precipProStr = "0";
            } else {
                precipProStr = currently.getPrecipProbability();
            }
            // The probability string is a fraction parsed as a float, then multiplied by 100 and
            // truncated to an int.
            precipProbBuilder.append((int) (Float.parseFloat(precipProStr) * 100));
        } catch (NumberFormatException e) {
            precipProbBuilder.append(" 0");
        }
        precipProbBuilder.append("%");
        // The same probability string is written to two views; txtRainProbability is written again
        // by updateWindText a few lines below, so it ends up showing the wind text.
        txtChanceOfRain.setText(precipProbBuilder.toString().trim());
        txtRainProbability.setText(precipProbBuilder.toString().trim());

        // The format shows up to six decimals and at least one integer digit; for example, 0.0
        // shows as "0" and 1.25 as "1.25".
        DecimalFormat decimalFormat = new DecimalFormat("#0.######");

        if (isFahrenheit()) {
            txtDewPoint.setText(Math.round(currently.getDewPoint()) + "");
            txtWillHome.setText(Math.round(currently.getApparentTemperature()) + "");
        } else {
            txtDewPoint.setText(Math.round(WeatherUtils.toCelsius(currently.getDewPoint())) + "");
            txtWillHome.setText(Math.round(WeatherUtils.toCelsius(currently.getApparentTemperature())) + "");
        }

        // Wind speed is formatted by the shared helper so refreshWindUnit can redo only this part;
        // txtWind then gets the direction derived from the bearing.
        updateWindText();
        txtWind.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), getContext()));

        // The precipitation unit defaults to mm. In mm mode the intensity passes through toMm; any
        // other setting shows the raw value labelled in inches.
        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            txtPrecipitation.setText(String.valueOf(decimalFormat.format(WeatherUtils.toMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.unit_mm)));
        } else {
            txtPrecipitation.setText(decimalFormat.format(currently.getPrecipIntensity()) + " " + getContext().getString(R.string.unit_in));
        }

        // The pressure unit defaults to mbar. mmHg and inHg are converted, while hPa and mbar both
        // show the raw rounded value with their own label.
        if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
            txtPressure.setText(String.valueOf(Math.round(WeatherUtils.toMmHg(currently.getPressure()))) + " " + getContext().getString(R.string.unit_mmHg));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
            txtPressure.setText(String.valueOf(Math.round(WeatherUtils.toInHg(currently.getPressure()))) + " " + getContext().getString(R.string.unit_inHg));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
            txtPressure.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_hPa));
        } else {
            txtPressure.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_mbar));
        }

        // The lists are rebuilt after all the fields they read (hourlyData, dailyData, offset,
        // timezone) have been set above.
        setupHourlyList();
        setupDailyList();

        ((ImageView) rootView.findViewById(R.id.ivPrecipType)).setImageResource(currentIconId);
        // The activity background follows the current icon code, unless background images are
        // turned off.
        mainActivity.setBackgroundImage(BackgroundUtils.getBackgroundResource(currently.getIcon()), isBackgroundImageHidden());

        final WeatherHomeFragment self = this;
        // Removing before adding keeps exactly one registration of scrollListener, however many
        // times updateUI runs.
        scrollWeatherView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        scrollWeatherView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        // Posted so the check runs after the summary text has been applied.
        txtSummary.post(() -> self.updateDetailVisibility());
        // Posted to the main looper so the scroll runs after the new hourly adapter has been
        // attached.
        scheduleScrollToNow();

    }

    /**
     * Same top-of-scroll rule as updateSwipeRefreshState; a scrollY of 0 enables pull-to-refresh
     * and anything else disables it.
     */
    private void updateSwipeRefreshStateFromScroll() {
        if (scrollWeatherView.getScrollY() == 0) {
            swipeRefreshLayout.setEnabled(true);
        } else {
            swipeRefreshLayout.setEnabled(false);
        }
    }

    /**
     * The currently-detail entry is shown only when the summary view has text.
     */
    private void updateDetailVisibility() {
        if (WeatherUtils.hasText(txtSummary)) {
            detailCurrentlyLayout.setVisibility(View.VISIBLE);
        } else {
            detailCurrentlyLayout.setVisibility(View.GONE);
        }
    }

    private void scheduleScrollToNow() {
        final WeatherHomeFragment self = this;
        new Handler().post(() -> self.scrollHourlyToEnd());
    }

    private void scrollHourlyToEnd() {
        // Jumps to the last hourly item only when WeatherUtils.shouldScrollToEnd says so; an
        // adapter with no items gives position -1, and the catch logs whatever scrollToPosition
        // throws.
        if (WeatherUtils.shouldScrollToEnd(getContext())) {
            try {
                hourlyRecyclerView.scrollToPosition(hourlyRecyclerView.getAdapter().getItemCount() - 1);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Formats wind speed in the chosen unit: km/h by default, then m/s, knots and ft/s, with any
     * other setting showing the raw value labelled in miles. It does nothing when there are no
     * current conditions.
     */
    private void updateWindText() {
        if (currently == null) {
            return;
        }

        StringBuilder windBuilder = new StringBuilder();
        // The unit preference is read again on each branch test with km/h as the default, so a
        // missing setting always takes this first branch.
        if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            windBuilder.append(String.valueOf(Math.round(WeatherUtils.toKmh(currently.getWindSpeed()))));
            windBuilder.append(" ");
            windBuilder.append(getContext().getString(R.string.distance_km));
        } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            windBuilder.append(String.valueOf(Math.round(WeatherUtils.toMs(currently.getWindSpeed()))));
            windBuilder.append(" ");
            windBuilder.append(getContext().getString(R.string.distance_ms));
        } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            windBuilder.append(String.valueOf(Math.round(WeatherUtils.toKnots(currently.getWindSpeed()))));
            windBuilder.append(" ");
            windBuilder.append(getContext().getString(R.string.distance_knot));
        } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            windBuilder.append(String.valueOf(Math.round(WeatherUtils.toFts(currently.getWindSpeed()))));
            windBuilder.append(" ");
            windBuilder.append(getContext().getString(R.string.distance_fts));
        } else {
            windBuilder.append(String.valueOf(Math.round(currently.getWindSpeed())));
            windBuilder.append(" ");
            windBuilder.append(getContext().getString(R.string.distance_mi));
        }
        // The wind text goes to txtRainProbability, so each wind refresh replaces whatever that
        // view showed.
        txtRainProbability.setText(windBuilder.toString());
    }

    /**
     * Rewrites every temperature view in the current unit, then rebuilds both lists. This also
     * recomputes the hourly chart values and the daily bars, which hold converted numbers.
     */
    @Override
    public void refreshTemperatureUnits() {
        super.refreshTemperatureUnits();

        if (isFahrenheit()) {
            txtWillHome.setText(Math.round(currently.getApparentTemperature()) + "");
            txtCurrentTemperature.setText(Math.round(currently.getTemperature()) + "");
            txtMinTemperature.setText(Math.round(today.getTemperatureMin()) + "");
            txtMaxTemperature.setText(Math.round(today.getTemperatureMax()) + "");
            txtTemperatureUnit.setText("F");
            // dew point
            txtDewPoint.setText(Math.round(currently.getDewPoint()) + "");
        } else {
            txtDewPoint.setText(Math.round(WeatherUtils.toCelsius(currently.getDewPoint())) + "");
            txtWillHome.setText(Math.round(WeatherUtils.toCelsius(currently.getApparentTemperature())) + "");
            // temp, min
            txtMinTemperature.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMin())) + "");
            // set temp max
            txtMaxTemperature.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMax())) + "");
            // temp unit
            txtTemperatureUnit.setText("C");
            // current temperature

            boolean temperatureRounded = Math.round(WeatherUtils.toCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.toCelsius(currently.getTemperature())) > 0;
            if (temperatureRounded) {
                txtCurrentTemperature.setText(Math.round(WeatherUtils.toCelsius(currently.getTemperature())) + "");
            } else {
                txtCurrentTemperature.setText(Math.round(WeatherUtils.toCelsius(currently.getTemperature())) + "");
            }
        }

        // Rebuilding the lists is needed because the adapters receive the Fahrenheit flag only
        // when they are constructed.
        setupHourlyList();
        setupDailyList();
    }

    /**
     * Redoes only the precipitation text with the same mm-or-inches rule and the same decimal
     * format as updateUI.
     */
    @Override
    public void refreshPrecipitationUnit() {
        super.refreshPrecipitationUnit();

        DecimalFormat decimalFormat = new DecimalFormat("#0.######");
        // precipitation
        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            txtPrecipitation.setText(String.valueOf(decimalFormat.format(WeatherUtils.toMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.unit_mm)));
        } else {
            txtPrecipitation.setText(decimalFormat.format(currently.getPrecipIntensity()) + " " + getContext().getString(R.string.unit_in));
        }
    }

    /**
     * Redoes only the pressure text, using the same unit order as updateUI: mmHg, inHg, hPa, and
     * mbar as the fallback.
     */
    @Override
    public void refreshPressureUnit() {
        super.refreshPressureUnit();

        if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
            txtPressure.setText(String.valueOf(Math.round(WeatherUtils.toMmHg(currently.getPressure()))) + " " + getContext().getString(R.string.unit_mmHg));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
            txtPressure.setText(String.valueOf(Math.round(WeatherUtils.toInHg(currently.getPressure()))) + " " + getContext().getString(R.string.unit_inHg));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
            txtPressure.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_hPa));
        } else {
            txtPressure.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_mbar));
        }
    }

    /**
     * Uses the current icon code for the background, or the default bg1 image when there are no
     * current conditions.
     */
    @Override
    public void refreshWeatherIcon() {
        super.refreshWeatherIcon();

        if (currently != null) {
            mainActivity.setBackgroundImage(BackgroundUtils.getBackgroundResource(currently.getIcon()), isBackgroundImageHidden());

        } else {
            mainActivity.setBackgroundImage(R.drawable.bg1, isBackgroundImageHidden());
        }
    }

    /**
     * Reformats the wind line alone in the newly chosen unit.
     */
    @Override
    public void refreshWindUnit() {
        super.refreshWindUnit();

        updateWindText();
    }

    /**
     * Only runs once updateUI has set timezone. It reformats sunrise and sunset for the clock
     * format, then refreshes the hour label and rebuilds the hourly list, whose adapter takes the
     * 12-hour flag at construction.
     */
    @Override
    public void refreshSunTimes() {
        super.refreshSunTimes();
        if (timezone != null) {
            if (!is12HourFormat()) {
                txtSunrise.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, offset, "HH:mm"));
                txtSunset.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, offset, "HH:mm"));
            } else {
                txtSunrise.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, offset, "hh:mm a"));
                txtSunset.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, offset, "hh:mm a"));
            }
            // reset hour format
            updateHourTimeLabel();
            // reset hourly adapter
            setupHourlyList();
        }
    }

    /**
     * Replaces the date line with the date at the stored offset, without the weekday prefix that
     * updateUI adds.
     */
    @Override
    public void refreshDateText() {
        super.refreshDateText();

        txtDate.setText(TimeFormatter.formatDate(getContext(), offset));
    }

    /**
     * Network failure path. It clears the progress message and spinner, and for weather requests
     * it frees the requester, marks loading finished and shows the message when there is one.
     */
    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        WeatherUtils.hideProgress();
        swipeRefreshLayout.setRefreshing(false);
        Log.e(getClass().getSimpleName(), "onError: " + address.getFormatted_address());

        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            weatherRequester.setRequesting(false);
            mainActivity.setLoadingFinished(true);
            // Every error code other than -101 also resets the background to bg1.
            if (errorCode != -101) {
                mainActivity.setBackgroundImage(R.drawable.bg1, isBackgroundImageHidden());
            }
            swipeRefreshLayout.setRefreshing(false);
            if (!message.isEmpty()) {
                showToast(message);
            }
        }
        super.onError(requestType, errorCode, message);
    }

    @Override
    public void onItemClick(View v, boolean hasFocus) {

    }

    @Override
    public void onHourTouch(View v, int index) {

    }

    /**
     * Volley-level failures reset the background to bg1 and stop the refresh spinner after the
     * base handler runs.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {

        super.onErrorResponse(volleyError);
        mainActivity.setBackgroundImage(R.drawable.bg1, isBackgroundImageHidden());
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Opens the daily or hourly forecast screens, or the current and detail dialogs. Each screen
     * gets its data, timezone, offset and address name through a bundle.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //Day
            case R.id.llMoreDay:
                // The daily button also checks hourlyData rather than dailyData, so both "more"
                // screens open only after a load has filled the hourly list.
                if (hourlyData.size() != 0) {
                    mainActivity.fragmentE = new DailyForecastFragment();
                    Bundle args1 = new Bundle();
                    args1.putSerializable("KEY_DAY", dailyData);
                    args1.putString("KEY_TIMEZONE", timezone);
                    args1.putInt("KEY_OFFSET", offset);
                    args1.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.fragmentE.setArguments(args1);
                    // The drawer is locked closed before the child screen is shown.
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.fragmentE, true);
                }
                break;
            // hour
            case R.id.llMoreHour:
                if (hourlyData.size() != 0) {
                    mainActivity.fragmentF = new HourlyDayFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("KEY_HOURLY", hourlyData);
                    args.putSerializable("KEY_DAY", dailyData);
                    args.putString("KEY_TIMEZONE", timezone);
                    args.putInt("KEY_OFFSET", offset);
                    args.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.fragmentF.setArguments(args);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.fragmentF, true);
                }
                break;
            // currently
            case R.id.tv_detail_currently:
                // Both dialog entries share one lazily created instance; they pass the current
                // conditions, offset and today's or the whole entity.
                if (weatherDetailDialog == null) {
                    weatherDetailDialog = new WeatherDetailDialog();
                }
                weatherDetailDialog.showCurrentlyDialog(getContext(), currently, offset, today);

                break;
            // details
            case R.id.tv_detail_weather_detail:
                if (weatherDetailDialog == null) {
                    weatherDetailDialog = new WeatherDetailDialog();
                }
                weatherDetailDialog.showWeatherDetailDialog(getContext(), weatherEntity, currently, offset);

                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * A tap on a day row opens the hourly forecast for that day, passing its time, coordinates,
     * timezone and the day's data. Any failure, such as a missing geometry or an index outside the
     * daily list, is logged and nothing opens.
     */
    @Override
    public void onItemClick(View v, int dayIndex, boolean fahrenheit) {
        if (v.getId() == R.id.rl_day_of_week) {
            try {
                if (weatherEntity != null) {
                    // hourly
                    String addressName = address.getFormatted_address();
                    double lat = address.getGeometry().getLocation().getLat();
                    double lon = address.getGeometry().getLocation().getLng();
                    long selectedDay = weatherEntity.getDaily().getData().get(dayIndex).getTime();
                    mainActivity.fragmentC = HourlyForecastFragment.newInstance(addressName, timezone, lat, lon, selectedDay);
                    // The current-location entry opens the hourly screen in day mode.
                    if (address.isCurrentAddress) {
                        mainActivity.fragmentC.setDayMode(true);
                    }
                    mainActivity.fragmentC.setDayData(weatherEntity.getDaily().getData().get(dayIndex));
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.fragmentC, true);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    @Override
    public void onResumeView() {
        super.onResumeView();

    }

    /**
     * In 24-hour mode the clock shows "HH:mm" with an empty marker. In 12-hour mode it shows
     * "hh:mm" with the AM/PM marker in a separate view, both at the stored offset.
     */
    @Override
    public void updateHourTimeLabel() {
        try {
            if (!is12HourFormat()) {
                txtHour.setText(TimeFormatter.formatTime(offset, "HH:mm"));
                hourTypeText.setText("");
            } else {
                txtHour.setText(TimeFormatter.formatTime(offset, "hh:mm"));
                hourTypeText.setText(TimeFormatter.formatTime(offset, "a"));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Save weather data to DB
     */
    private class SaveWeatherTask extends AsyncTask<String, Void, Boolean> {
        /**
         * This field hides the fragment's weatherEntity inside the task and holds the parsed
         * result handed from the background thread to onSaved.
         */
        private WeatherEntity weatherEntity = null;
        private String timezone;

        SaveWeatherTask(String timezone) {
            this.timezone = timezone;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return fetchAndSave(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSaved(result);
        }

        /**
         * Runs in the background. It parses the response, stamps it with the address name and the
         * current time, and stores it under the "lat,lng" key. Storage errors are printed and
         * skipped, the widgets are updated, and it returns true in every case.
         */
        protected Boolean fetchAndSave(String... params) {

            // A null parse skips the stamping, saving and widget update, and onSaved then leaves
            // the screen as it is.
            weatherEntity = WeatherUtils.parseWeather(timezone);
            if (weatherEntity != null) {
                weatherEntity.setAddressFormatted(address.getFormatted_address());
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    try {
                        // The key is built the same way as in loadWeather, lat then lng joined by
                        // a comma, so LoadWeatherTask can find this entry.
                        String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstance().saveWeatherData(getContext(), key, weatherEntity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Widgets are refreshed after the new data is stored, so they read the updated
                // entry.
                WeatherUtils.updateWidgets(getContext());
            }

            return true;
        }

        /**
         * Runs on the main thread; it shows the parsed entity when there is one, then always stops
         * the spinner and marks loading finished.
         */
        protected void onSaved(Boolean result) {
            if (weatherEntity != null) {
                updateUI(weatherEntity);
            }
            swipeRefreshLayout.setRefreshing(false);
            mainActivity.setLoadingFinished(true);
        }
    }

    /**
     * Load weather data from DB
     */
    private class LoadWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        /**
         * The timezone field holds the "lat,lon" key from loadWeather; the coordinates are kept
         * separately for the network request.
         */
        private Context context;
        private String timezone;
        double mLongitude;
        double mLatitude;

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadFromDb(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            onLoaded(result);
        }

        public LoadWeatherTask(Context context, String timezone, double mLongitude, double mLatitude) {
            this.context = context;
            this.timezone = timezone;
            this.mLongitude = mLongitude;
            this.mLatitude = mLatitude;
        }

        /**
         * Reads the stored entity for the key; a null result means nothing is stored, which
         * onLoaded treats like stale data.
         */
        protected WeatherEntity loadFromDb(String... params) {
            return ApplicationModules.getInstance().getWeatherData(context, timezone);
        }

        /**
         * Chooses between stored and fresh data. An entity updated under 15 minutes ago (900,000
         * ms) is reused. Otherwise a network request is sent, or, with no connection, the default
         * background and a toast are shown.
         */
        protected void onLoaded(WeatherEntity result) {
            // For example, an entry saved 10 minutes ago is reused, while one saved 20 minutes ago
            // goes to the network.
            if (result != null && System.currentTimeMillis() - result.getUpdatedTime() < 1000 * 60 * 15) {
                // need load from DB
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(result.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));

                // Stored data is pushed to the screen only when nothing has been shown yet, so a
                // refresh within the 15 minutes leaves the current view as it is.
                if (weatherEntity == null)
                    updateUI(result);
                // end progress dialog
                swipeRefreshLayout.setRefreshing(false);
                mainActivity.setLoadingFinished(true);
                return;
            }

            // Online requests show a loading message. Their result comes back through onSuccess or
            // onError, which stop the spinner.
            if (UtilsLib.isNetworkConnect(context)) {
                // show progress loading
                WeatherUtils.showMessage(context, context.getString(R.string.alert_loading_data));
                // exec load online
                weatherRequester.getWeatherData(mLatitude, mLongitude, 0L);
            } else {
                mainActivity.setBackgroundImage(R.drawable.bg1, isBackgroundImageHidden());
                // end progress dialog
                swipeRefreshLayout.setRefreshing(false);
                UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            }

        }
    }

    /**
     * Load cached weather data from DB
     */
    private class CachedWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        /**
         * The timezone field holds the location key from WeatherUtils.getLocationKey, set by
         * updateAddress.
         */
        private Context context;
        private String timezone;

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadFromDb(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            onLoaded(result);
        }

        public CachedWeatherTask(Context context, String timezone) {
            this.context = context;
            this.timezone = timezone;
        }

        protected WeatherEntity loadFromDb(String... params) {
            // The lookup uses the fragment's current context rather than the context stored in
            // this task.
            return ApplicationModules.getInstance().getWeatherData(getContext(), timezone);
        }

        /**
         * Shows stored data when it is recent enough and otherwise starts loadWeather. When there
         * is a stored entry, the background is set from its icon first, so the page has a
         * background even when a reload follows.
         */
        protected void onLoaded(WeatherEntity result) {
            if (result != null) {
                // set background
                mainActivity.setBackgroundImage(BackgroundUtils.getBackgroundResource(result.getCurrently().getIcon()), isBackgroundImageHidden());

                // The cutoff is 30 minutes (1,800,000 ms). An entry 20 minutes old is shown
                // directly. A 40-minute-old entry starts loadWeather, whose 15-minute check then
                // sends it to the network.
                if (System.currentTimeMillis() - result.getUpdatedTime() > 1000 * 60 * 30) {
                    // cached data is older than 30 minutes, reload
                    loadWeather();
                } else {
                    updateUI(result);
                }
            } else {
                // nothing cached, load
                loadWeather();
            }
        }
    }

}
