/*
 * Manages the list of saved locations and the current-location switch, then returns to the caller
 * with a result. The list is read from Preference into addressList and shown through a
 * LocationAdapter. The adapter calls back into onAddressesChanged and onItemClick, and the list is
 * reread whenever the search screen reports an addition or the adapter reports a change.
 * deleteMode, addressListChanged and the visibility of the edit and delete icons are kept in step
 * across these paths. Each change to the list or the switch refreshes weather data and may restart
 * NotificationService. Both result paths, finishWithResult and a row tap, add
 * KEY_ADDRESS_LIST_BE_CHANGED once anything has changed.
 */
package com.weather.today.forecast.channel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bisoft.live.weather.R;
import com.utility.UtilsLib;
import com.weather.today.forecast.channel.AppConfig;
import com.weather.today.forecast.channel.adapters.LocationAdapter;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.database.Preference;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.service.NotificationService;
import com.weather.today.forecast.channel.utils.AdBannerLoader;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.weather.AdHolder;
import com.weather.today.forecast.channel.weather.listeners.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class MyLocationActivity extends BaseActivity implements LocationAdapter.OnAddressesChangedListener, ItemClickListener {
    private LinearLayout bannerLayout;
    private LinearLayout addLocationLayout;
    private ToggleButton currentLocationToggle;
    private ImageView editLocationIcon;
    private ImageView deleteLocationIcon;
    private RecyclerView locationRecyclerView;
    private LocationAdapter locationAdapter;
    /**
     * Reassigned rather than edited whenever the store is reread, which is why every reread also
     * builds a new LocationAdapter over the new list.
     */
    private ArrayList<Address> addressList = new ArrayList<>();
    private Address selectedAddress;
    /**
     * True while rows are being picked for deletion; for the whole mode the edit icon is hidden
     * and the delete icon shown.
     */
    private boolean deleteMode = false;
    private boolean currentLocationEnabled = false;
    /**
     * Set by a switch toggle, a search addition or an adapter-reported change and never cleared,
     * so once set it is reported on every exit.
     */
    private boolean addressListChanged = false;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_location);
        this.initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is requested on every resume, not only at creation, and only while
        // AppConfig.adsEnabled is set.
        this.updateBanner();
    }

    private void updateBanner() {
        if (AppConfig.adsEnabled) {
            AdBannerLoader.show(this.bannerLayout, AdHolder.mainBanner);
        }
    }

    private void initViews() {
        this.addressList = Preference.getAddressList(this);
        // A missing stored list and an empty one are treated alike, so addressList is never null
        // past this point.
        if (this.addressList == null || this.addressList != null && this.addressList.size() == 0) {
            this.addressList = new ArrayList();
        }

        if (this.addressList.size() > 0) {
            this.selectedAddress = this.addressList.get(0);
        }

        this.toolbar =  this.findViewById(R.id.toolbar_edit);
        this.bannerLayout = this.findViewById(R.id.ll_banner_edit);
        this.addLocationLayout = this.findViewById(R.id.ll_add_location);
        this.currentLocationToggle = this.findViewById(R.id.tg_current_location);
        this.editLocationIcon = this.findViewById(R.id.iv_edit_location);
        this.deleteLocationIcon = this.findViewById(R.id.iv_delete_location);
        this.locationRecyclerView = this.findViewById(R.id.rv_my_location);
        // The adapter starts in normal mode because deleteMode is still false here; this activity
        // serves as both its change listener and its click listener.
        this.locationAdapter = new LocationAdapter(this, this.addressList, this.deleteMode, this, this);
        // 1 is the vertical orientation, and false means the list is not reversed.
        LinearLayoutManager manager = new LinearLayoutManager(this.getContext(), 1, false);
        this.locationRecyclerView.setLayoutManager(manager);
        this.locationRecyclerView.setItemAnimator(new DefaultItemAnimator());
        this.locationRecyclerView.setAdapter(this.locationAdapter);
        this.locationAdapter.notifyDataSetChanged();
        this.deleteLocationIcon.setVisibility(View.GONE);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // The switch is restored before its listener is attached, so setting it here is not
        // counted as a change and triggers no refresh.
        this.currentLocationEnabled = this.preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this.getContext());
        this.currentLocationToggle.setChecked(this.currentLocationEnabled);
        this.currentLocationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // In both branches the preference and the in-memory flag are set together;
                // finishWithResult reads the preference, not currentLocationEnabled.
                MyLocationActivity.this.addressListChanged = true;
                if (isChecked) {
                    MyLocationActivity.this.preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, MyLocationActivity.this.getContext());
                    MyLocationActivity.this.currentLocationEnabled = true;
                } else {
                    MyLocationActivity.this.preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, MyLocationActivity.this.getContext());
                    MyLocationActivity.this.currentLocationEnabled = false;
                }

                // Current-location data is marked as needing an update before the refresh starts.
                PreferenceHelper.saveKeyWeatherDataCurAllChange(MyLocationActivity.this.getContext(), ApplicationModules.IS_NEED_UPDATE_CURRENT);
                WeatherUtils.refreshWeatherData(MyLocationActivity.this.getContext());
                MyLocationActivity.this.startNotificationServiceIfNeeded();
            }
        });
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyLocationActivity.this.finishWithResult();
            }
        });
        this.editLocationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyLocationActivity.this.enterDeleteMode();
            }
        });
        this.deleteLocationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MyLocationActivity.this.locationAdapter != null) {
                    // Pressing delete with no rows picked leaves delete mode instead of deleting;
                    // otherwise confirmation is left to the adapter's delete dialog.
                    if (MyLocationActivity.this.locationAdapter.isSelectionEmpty()) {
                        MyLocationActivity.this.deleteMode = false;
                        MyLocationActivity.this.deleteLocationIcon.setVisibility(View.GONE);
                        MyLocationActivity.this.editLocationIcon.setVisibility(View.VISIBLE);
                        MyLocationActivity.this.locationAdapter.setSelectionMode(false);
                    } else {
                        MyLocationActivity.this.locationAdapter.showDeleteDialog(0);
                    }
                }

            }
        });
        this.addLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyLocationActivity.this, SearchLocationActivity.class);
                // Request code 115 is the one onActivityResult checks before reloading the list.
                MyLocationActivity.this.startActivityForResult(intent, 115);
            }
        });
        // The edit icon is offered only when at least one address exists.
        this.editLocationIcon.setVisibility(this.addressList.size() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public synchronized void finishOnce() {
        this.finishWithResult();
    }

    private void finishWithResult() {
        // Leaving is refused with a toast when no address is available and the switch is off.
        // Example: stored list empty, addressList empty, switch off; the second test is true and
        // isCurrentLocation is false, so the toast shows and the activity stays open. With the
        // switch on, the same lists give RESULT_OK.
        boolean isCurrentLocation = this.preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this.getContext());
        if ((Preference.getAddressList(this.getContext()) == null || this.addressList != null && this.addressList.size() == 0) && !isCurrentLocation) {
            Toast.makeText(this.getContext(), this.getString(R.string.txt_detele_back), Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent();
            this.setResult(RESULT_OK, intent);
            // The extra carries its own key as its value and is added only after a change.
            if (this.addressListChanged) {
                intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            }

            this.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the search screen reloads; SearchLocationActivity sets
        // RESULT_OK only when it has stored a new, non-duplicate address.
        if (resultCode == RESULT_OK && requestCode == 115) {
            this.addressListChanged = true;
            this.addressList = Preference.getAddressList(this);
            if (this.addressList == null || this.addressList != null && this.addressList.size() == 0) {
                this.addressList = new ArrayList();
            }

            // Rows picked for deletion are carried over to the new adapter, so adding a location
            // during delete mode keeps the selection.
            List<String> selectedAddresses = new ArrayList();
            if (this.locationAdapter != null) {
                selectedAddresses = this.locationAdapter.getSelectedAddresses();
            }

            // The adapter is rebuilt rather than updated because addressList was reassigned; it
            // keeps the current deleteMode.
            this.locationAdapter = new LocationAdapter(this, this.addressList, this.deleteMode, this, this);
            this.locationAdapter.setSelectedAddresses(selectedAddresses);
            this.locationRecyclerView.setAdapter(this.locationAdapter);
            this.locationAdapter.notifyDataSetChanged();
            // An empty list hides both icons; in delete mode a non-empty list leaves the icons as
            // they are.
            if (this.addressList == null || this.addressList.size() == 0) {
                this.editLocationIcon.setVisibility(View.GONE);
                this.deleteLocationIcon.setVisibility(View.GONE);
            } else if (!this.deleteMode) {
                this.editLocationIcon.setVisibility(View.VISIBLE);
            }

            WeatherUtils.refreshWeatherData(this.getContext());
            this.startNotificationServiceIfNeeded();
        }
    }

    private void startNotificationServiceIfNeeded() {
        // Called after each list or switch change; with KEY_NOTIFICATION_ONGOING off it does
        // nothing.
        boolean isOnGoingEnabled = this.preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (isOnGoingEnabled) {
            Intent intent = new Intent(this, NotificationService.class);
            this.startService(intent);
        }

    }

    private void enterDeleteMode() {
        // Has no effect when delete mode is already on. Otherwise the adapter is switched into
        // selection mode in place, or created if missing, and then redrawn in full.
        if (!this.deleteMode) {
            this.deleteMode = true;
            this.editLocationIcon.setVisibility(View.GONE);
            this.deleteLocationIcon.setVisibility(View.VISIBLE);
            UtilsLib.showToast(this, this.getString(R.string.lbl_select_addresses_to_delete));
            if (this.locationAdapter == null) {
                this.locationAdapter = new LocationAdapter(this, this.addressList, this.deleteMode, this, this);
                this.locationRecyclerView.setAdapter(this.locationAdapter);
            } else {
                this.locationAdapter.setSelectionMode(this.deleteMode);
            }

            this.locationAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onItemClick(View view, int position, boolean longItemClick) {
        // Only a tap on a row's main view picks that address; its formatted address goes back to
        // the caller with RESULT_OK.
        if (view.getId() == R.id.ll_my_location) {
            Intent intent = new Intent();
            if (this.addressListChanged) {
                intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            }

            // position indexes addressList, so the adapter must be showing this same list.
            intent.putExtra("KEY_FORMATTED_ADDRESS", this.addressList.get(position).getFormatted_address());
            this.setResult(RESULT_OK, intent);
            this.finish();
        }

    }

    @Override
    public void onAddressesChanged() {
        // The adapter is rebuilt from the stored list only in delete mode; a single delete has
        // already removed the row from the in-memory list.
        if (this.deleteMode) {
            this.addressList = Preference.getAddressList(this.getContext());
            if (this.addressList == null || this.addressList != null && this.addressList.size() == 0) {
                this.addressList = new ArrayList();
            }

            this.locationAdapter = new LocationAdapter(this, this.addressList, this.deleteMode, this, this);
            this.locationRecyclerView.setAdapter(this.locationAdapter);
        }

        // Marked as changed whether or not delete mode rebuilt the adapter.
        this.addressListChanged = true;
        // An empty list hides both icons; deleteMode itself is not reset here.
        if (this.addressList.size() == 0) {
            this.editLocationIcon.setVisibility(View.GONE);
            this.deleteLocationIcon.setVisibility(View.GONE);
        }

        WeatherUtils.refreshWeatherData(this.getContext());
        this.startNotificationServiceIfNeeded();
    }
}
