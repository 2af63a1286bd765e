/*
 * Shows the hourly forecast for one day from data passed in fragment arguments, with no network
 * call. bindViews attaches the toolbar and bottom banner, reads the hourly list, day list, time
 * zone, offset and address name, copies the hours into the adapter's backing list and builds a
 * DetailsAdapter in HOURLY mode carrying both lists and the first day's moon phase. Unit, scroll
 * and time-format events each rebuild the adapter the same way so it reads the current
 * preferences.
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
import com.weather.today.forecast.channel.adapters.DetailsAdapter;
import com.weather.today.forecast.channel.models.weather.DataDay;
import com.weather.today.forecast.channel.models.weather.DataHour;
import com.weather.today.forecast.channel.utils.AdBannerLoader;
import com.weather.today.forecast.channel.weather.AdHolder;

import java.util.ArrayList;

public class HourlyDayFragment extends BaseWeatherFragment {

    private Toolbar toolbar;
    private TextView addressNameView, hourlyTimeView;
    private ListView hourlyListView;
    private DetailsAdapter hourlyAdapter;
    /**
     * Backing list given to the adapter; refreshItems refills it from hourlyData.
     */
    private ArrayList<Object> hourlyItems = new ArrayList();
    private View rootView;
    private LinearLayout bannerBottom;
    /**
     * Day list from KEY_DAY; only its first element is read, for the moon phase.
     */
    private ArrayList<Object> dayItems = new ArrayList();
    private ArrayList<DataHour> hourlyData = new ArrayList();
    private int offset = 0;
    private String timeZone;
    private String addressName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        ++AdHolder.viewCount;
        this.bindViews();
        return this.rootView;
    }

    private void refreshItems() {
        // A missing KEY_HOURLY leaves hourlyData null; returning here keeps hourlyItems empty, so
        // bindViews hides the list instead of throwing.
        if (this.hourlyData == null) {
            return;
        }

        this.hourlyItems.clear();
        this.hourlyItems.addAll(this.hourlyData);
    }

    private void bindViews() {
        this.toolbar = this.rootView.findViewById(R.id.toolbar_hourly);
        this.addressNameView = this.rootView.findViewById(R.id.tv_address_name);
        this.hourlyTimeView = this.rootView.findViewById(R.id.tv_hourly_time);
        this.hourlyListView = this.rootView.findViewById(R.id.lvHour);
        this.bannerBottom = this.rootView.findViewById(R.id.ll_banner_bottom);

        ((androidx.appcompat.app.AppCompatActivity) this.getContext()).setSupportActionBar(this.toolbar);
        ((androidx.appcompat.app.AppCompatActivity) this.getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((androidx.appcompat.app.AppCompatActivity) this.getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.showBanner();

        Bundle bundle = this.getArguments();

        // Raw casts: the bundle values are taken as lists of DataHour and DataDay without checking
        // element types.
        this.hourlyData = (ArrayList) bundle.getSerializable("KEY_HOURLY");
        this.dayItems = (ArrayList) bundle.getSerializable("KEY_DAY");
        // Runs before the adapter is built so hourlyItems already holds the hours when the adapter
        // receives it.
        this.refreshItems();

        this.timeZone = bundle.getString("KEY_TIMEZONE");
        this.offset = bundle.getInt("KEY_OFFSET");
        this.addressName = bundle.getString("KEY_ADDRESS_NAME");

        this.addressNameView.setText(this.addressName);
        // The header shows only the title; no date is appended here.
        this.hourlyTimeView.setText(this.getContext().getString(R.string.title_hourly_weather));
        this.hourlyAdapter = new DetailsAdapter(this.getActivity(), this.hourlyItems,

                this.dayItems, this.timeZone, this.offset, AdHolder.HOURLY, this.isFahrenheit(),
                this.is12HourFormat());
        // Uses the first DataDay's moon phase, so dayItems must hold at least one entry or get(0)
        // throws IndexOutOfBoundsException.
        this.hourlyAdapter.setMoonPhase(((DataDay) this.dayItems.get(0)).getMoonPhase());

        this.hourlyListView.setAdapter(this.hourlyAdapter);
        this.hourlyAdapter.notifyDataSetChanged();
        // No hours hides the list and shows the search-location background in its place.
        if (this.hourlyItems.size() == 0) {
            this.hourlyListView.setVisibility(View.GONE);
            this.mainActivity.showBackgroundImage(R.drawable.bg_search_location);
        } else {
            this.hourlyListView.setVisibility(View.VISIBLE);
        }

    }

    public void showBanner() {
        AdBannerLoader.show(this.bannerBottom, AdHolder.mainBanner);
    }

    @Override
    public void onUnitChanged() {
        super.onUnitChanged();
        // Same construction as in bindViews, moon phase included, so the rebuilt adapter shows the
        // new unit; onScrolled and onTimeFormatChanged repeat these exact steps.
        this.hourlyAdapter = new DetailsAdapter(this.getActivity(), this.hourlyItems,
                this.dayItems, this.timeZone, this.offset, AdHolder.HOURLY, this.isFahrenheit(),
                this.is12HourFormat());
        this.hourlyAdapter.setMoonPhase(((DataDay) this.dayItems.get(0)).getMoonPhase());
        this.hourlyListView.setAdapter(this.hourlyAdapter);
        this.hourlyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onScrolled() {
        super.onScrolled();

        this.hourlyAdapter = new DetailsAdapter(this.getActivity(), this.hourlyItems,
                this.dayItems, this.timeZone, this.offset, AdHolder.HOURLY, this.isFahrenheit(),
                this.is12HourFormat());
        this.hourlyAdapter.setMoonPhase(((DataDay) this.dayItems.get(0)).getMoonPhase());
        this.hourlyListView.setAdapter(this.hourlyAdapter);
        this.hourlyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        this.hourlyAdapter = new DetailsAdapter(this.getActivity(), this.hourlyItems,
                this.dayItems, this.timeZone, this.offset, AdHolder.HOURLY, this.isFahrenheit(),
                this.is12HourFormat());
        this.hourlyAdapter.setMoonPhase(((DataDay) this.dayItems.get(0)).getMoonPhase());
        this.hourlyListView.setAdapter(this.hourlyAdapter);
        this.hourlyAdapter.notifyDataSetChanged();
    }


}
