package com.weather.today.forecast.channel.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.weather.today.forecast.channel.fragments.WeatherHomeFragment;
import com.weather.today.forecast.channel.models.Location.Address;

import java.util.ArrayList;

/**
 * Pager over addresses. With more than one address, a copy of the last is added at the front and a
 * copy of the first at the end so paging can wrap around. Example: 3 addresses give 5 pages
 * showing data 2,0,1,2,0.
 */
public class LocationPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Address> addresses = new ArrayList<>();
    SparseArray<Fragment> fragments = new SparseArray<>();
    private boolean circular = true;
    private int pendingPosition = -1;

    public LocationPagerAdapter(FragmentManager fm, ArrayList<Address> addresses) {
        super(fm);
        this.addresses = addresses;
        // A null list is treated as empty, giving 0 pages.
        if(this.addresses == null) {
            this.addresses = new ArrayList<>();
        }
        resetFragments();
    }

    private void resetFragments() {
        fragments.clear();
        int size = addresses.size();
        //extra first and last page for circular paging
        int pages;
        // One address or none gets no border copies.
        if(size > 1) {
            pages = size + 2;
        } else {
            pages = size;
        }
        //initialize with nulls
        for(int i = 0; i < pages; i++) {
            // Slots stay null until getItem() first builds that page, after which the fragment is cached
            // and reused.
            fragments.put(i, null);
        }
    }

    @Override
    public Fragment getItem(int position) {
        //data position is different from actual position in viewpager
        int dataPosition = getDataPosition(position);

        if(fragments.get(position) == null){
            // The ad is hidden only on page 1, the first real address.
            boolean adVisible = position != 1;
            WeatherHomeFragment f = WeatherHomeFragment.newInstance(addresses.get(dataPosition),
                    adVisible);
            fragments.put(position, f);
        }
        return fragments.get(position);
    }

    //translates position in view pager to its position in the data set
    public int getDataPosition(int position) {
        int size = addresses.size();
        if(position == 0) {
            return size - 1;
        } else if(position == size + 1) {
            return 0;
        } else {
            return position - 1;
        }
    }

    /** A page selected before the pager built it loads once its view exists. */
    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        if (pendingPosition >= 0 && fragments.get(pendingPosition) != null && fragments.get(pendingPosition).getView() != null) {
            updateFragment(pendingPosition);
        }
    }

    @Override
    public int getCount() {
        int size = addresses.size();
        if(size > 1) {
            size += 2;
        }
        return size;
    }

    public void reloadFragment(int position) {
        int size = addresses.size();
        //border pages are not reloaded
        boolean needsReload = true;
        if((position == 0 && size > 1) || position == size + 1) {
            needsReload = false;
        }
        //only load if fragment exists
        if(fragments.get(position) != null && needsReload) {
            ((WeatherHomeFragment)fragments.get(position)).updateAdVisibility();
        }
    }

    /**
     * Only real pages end with needsReload false and get updated; the border copies at 0 and
     * size+1 are left unchanged.
     */
    public void updateFragment(int position) {
        int address;
        int size = addresses.size();
        //border pages are skipped
        boolean needsReload = true;
        //position of actual data
        if(position == 0) {
            address = size - 1;
            // With one address page 0 is its only page, not a border copy.
            needsReload = size > 1;
        } else if(position == size + 1) {
            address = 0;
        } else {
            address = position - 1;
            needsReload = false;
        }
        //only load if fragment exists, else finishUpdate loads it once built
        pendingPosition = fragments.get(position) == null ? position : -1;
        if(fragments.get(position) != null && !needsReload) {
            WeatherHomeFragment f = (WeatherHomeFragment)fragments.get(position);
            // The second argument is true when the page shows the first address.
            f.updateAddress(addresses.get(address), address == 0);
            f.updateAdVisibility();
        }
    }

    /**
     * Unlike updateFragment, this also updates the border copies and leaves ad visibility alone.
     */
    public void setFragmentAddress(int position) {
        int address;
        int size = addresses.size();
        //position of actual data
        if(position == 0) {
            address = size - 1;
        } else if(position == size + 1) {
            address = 0;
        } else {
            address = position - 1;
        }
        //only load if fragment exists
        if(fragments.get(position) != null) {
            WeatherHomeFragment f = (WeatherHomeFragment)fragments.get(position);
            f.updateAddress(addresses.get(address), address == 0);
        }
    }

    public int getAddressCount() {
        if(addresses == null) {
            return 0;
        } else {
            return addresses.size();
        }
    }
}
