/*
 * Shows a daily forecast list for one place from data passed in fragment arguments, with no
 * network request of its own. onCreateView inflates the layout, counts the view in
 * AdHolder.viewCount and calls bindViews, which attaches the toolbar, shows the bottom banner,
 * reads the day list, offset, time zone and address name, copies the days into the list the
 * adapter holds and builds a DetailsAdapter in DAILY mode. Unit and scroll events rebuild the
 * adapter so it reads the current preference values.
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
import com.weather.today.forecast.channel.AppConfig;
import com.weather.today.forecast.channel.adapters.DetailsAdapter;
import com.weather.today.forecast.channel.models.weather.DataDay;
import com.weather.today.forecast.channel.utils.AdBannerLoader;
import com.weather.today.forecast.channel.weather.AdHolder;

import java.util.ArrayList;

public class DailyForecastFragment extends BaseWeatherFragment {

    private Toolbar toolbar;
    private TextView addressNameView;
    private String addressName;
    private ListView dailyListView;
    private DetailsAdapter dailyAdapter;
    /**
     * Backing list handed to DetailsAdapter; refreshData refills this same object from dailyItems.
     */
    private ArrayList<Object> dailyData = new ArrayList<>();
    private View rootView;
    private LinearLayout bannerBottom;
    private ArrayList<DataDay> dailyItems = new ArrayList<>();
    private int offset = 0;
    private String timeZone;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_list_day, container, false);
        // Incremented on every call, so re-creating the view counts again.
        ++AdHolder.viewCount;
        this.bindViews();
        return this.rootView;
    }

    /**
     * Expects dailyItems to be non-null, since addAll with null throws NullPointerException; an
     * empty list leaves dailyData empty and bindViews then hides the list.
     */
    private void refreshData() {
        this.dailyData.clear();
        this.dailyData.addAll(this.dailyItems);
        boolean enabled = AppConfig.enabled;
    }

    private void bindViews() {
        this.toolbar = this.rootView.findViewById(R.id.toolbar_daily);
        this.addressNameView = this.rootView.findViewById(R.id.tv_address_name);
        this.dailyListView = this.rootView.findViewById(R.id.lvDay);
        this.bannerBottom = this.rootView.findViewById(R.id.ll_banner_bottom);

        ((androidx.appcompat.app.AppCompatActivity) this.getContext()).setSupportActionBar(this.toolbar);
        ((androidx.appcompat.app.AppCompatActivity) this.getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((androidx.appcompat.app.AppCompatActivity) this.getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.showBanner();
        // getArguments() must be non-null here; a missing KEY_OFFSET reads as 0 and missing
        // strings as null.
        Bundle bundle = this.getArguments();
        this.dailyItems = (ArrayList) bundle.getSerializable("KEY_DAY");
        this.offset = bundle.getInt("KEY_OFFSET");
        this.timeZone = bundle.getString("KEY_TIMEZONE");
        this.addressName = bundle.getString("KEY_ADDRESS_NAME");
        this.addressNameView.setText(this.addressName);
        this.refreshData();
        // The first list slot is null and the days go in the second, with AdHolder.DAILY as the
        // mode; the Fahrenheit and 12-hour flags are read now and stay fixed for this adapter
        // instance.
        this.dailyAdapter = new DetailsAdapter(this.getActivity(), null, this.dailyData, this.timeZone, this.offset, AdHolder.DAILY, this.isFahrenheit(), this.is12HourFormat());
        this.dailyListView.setAdapter(this.dailyAdapter);
        // With no days the list is hidden and MainActivity shows the search-location background in
        // its place.
        if (this.dailyData.size() == 0) {
            this.dailyListView.setVisibility(View.GONE);
            this.mainActivity.showBackgroundImage(R.drawable.bg_search_location);
        } else {
            this.dailyListView.setVisibility(View.VISIBLE);
        }

        this.dailyAdapter.notifyDataSetChanged();
    }

    public void showBanner() {
        AdBannerLoader.show(this.bannerBottom, AdHolder.mainBanner);
    }

    @Override
    public void onUnitChanged() {
        super.onUnitChanged();
        // A new adapter is built because the unit and time-format flags are only taken at
        // construction; keeping the old one would keep the previous unit.
        this.dailyAdapter = new DetailsAdapter(this.getActivity(), null, this.dailyData, this.timeZone, this.offset, AdHolder.DAILY, this.isFahrenheit(), this.is12HourFormat());
        this.dailyListView.setAdapter(this.dailyAdapter);
        this.dailyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onScrolled() {
        super.onScrolled();
        this.dailyAdapter = new DetailsAdapter(this.getActivity(), null, this.dailyData, this.timeZone, this.offset, AdHolder.DAILY, this.isFahrenheit(), this.is12HourFormat());
        this.dailyListView.setAdapter(this.dailyAdapter);
        this.dailyAdapter.notifyDataSetChanged();
    }
}
