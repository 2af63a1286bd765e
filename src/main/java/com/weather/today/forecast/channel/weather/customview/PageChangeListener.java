package com.weather.today.forecast.channel.weather.customview;

import androidx.viewpager.widget.ViewPager;

import com.weather.today.forecast.channel.adapters.LocationPagerAdapter;
import com.weather.today.forecast.channel.custom.CustomViewPager;
import com.weather.today.forecast.channel.models.Location.Address;

import java.util.ArrayList;

/**
 * Loads the weather of the page the user lands on. The pager holds a copy of the last address at
 * page 0 and of the first at page size+1; when a swipe settles on one of them it jumps, without
 * animation, to the page the copy stands for, so paging wraps around.
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {
    private CustomViewPager pager;
    private LocationPagerAdapter adapter;
    private ArrayList<Address> addresses;
    private int currentPosition = -1;

    public PageChangeListener(CustomViewPager pager, LocationPagerAdapter adapter, ArrayList<Address> addresses) {
        this.pager = pager;
        this.adapter = adapter;
        this.addresses = addresses;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
        // Border copies are skipped by updateFragment; the page they stand for loads after the jump.
        adapter.updateFragment(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state != ViewPager.SCROLL_STATE_IDLE || addresses.size() < 2) {
            return;
        }
        if (currentPosition == 0) {
            pager.setCurrentItem(addresses.size(), false);
        } else if (currentPosition == addresses.size() + 1) {
            pager.setCurrentItem(1, false);
        }
    }
}
