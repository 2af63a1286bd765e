/*
 * Each job runs onHandleWork on the JobIntentService worker thread, which blocks in turn on up to
 * three waits: up to 15 s in findLocation, then up to 10 s each in fetchAddressName and
 * fetchGeocodedName. One job can therefore take about 35 s before it broadcasts. Each wait pairs a
 * one-slot array with a CountDownLatch of one: a callback on another thread fills the slot and
 * counts down, and the caller reads the slot after await returns, so a timeout simply leaves null.
 * The geocoding request runs only when the first lookup yields no name.
 */
package com.weather.today.forecast.channel.service;

import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.core.app.JobIntentService;

import com.bisoft.live.weather.R;
import com.google.gson.Gson;
import com.utility.DebugLog;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.Location.Geometry;
import com.weather.today.forecast.channel.models.Location.Location;
import com.weather.today.forecast.channel.models.Location.ResultSearch;
import com.weather.today.forecast.channel.network.RequestType;
import com.weather.today.forecast.channel.network.UrlBuilder;
import com.weather.today.forecast.channel.network.VolleyRequester;
import com.weather.today.forecast.channel.network.WeatherListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Finds the device's place, names it through FetchAddressIntentService, else the weather proxy's
 * reverse geocoding, else the current-location label, and saves it as the current address, then
 * broadcasts the action MainActivity reloads its pages on. Without a fix the broadcast carries
 * DETECT_LOCATION, and MainActivity falls back to the IP lookup.
 */
public class LocationService extends JobIntentService {

    /**
     * Send background work request
     */
    public static void enqueueLocationWork(Context context, Intent work) {
        // JobIntentService needs one fixed job id for all work enqueued for the same class, so
        // 189401 must not vary; any exception from enqueueWork is printed and the request dropped.
        try {
            enqueueWork(context, LocationService.class, 189401, work);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(Intent work) {
        // Both outcomes broadcast this same action, so a receiver tells them apart only by the
        // DETECT_LOCATION extra.
        Intent result = new Intent("com.droidteam.weather.location.service");
        android.location.Location fix = findLocation();
        if (fix == null) {
            result.putExtra("DETECT_LOCATION", true);
        } else {
            // Starting from the stored current address keeps whatever else it holds; a new Address
            // is made only when none is stored.
            Address address = ApplicationModules.getCurrentAddress(this);
            if (address == null) {
                address = new Address();
            }
            address.isCurrentAddress = true;
            String name = fetchAddressName(fix);
            // An empty name counts as no answer, so the proxy is tried too; its result gets the
            // same check before the label is used instead.
            if (name == null || name.isEmpty()) {
                name = fetchGeocodedName(fix);
            }
            address.setFormatted_address(name != null && !name.isEmpty() ? name : getString(R.string.txt_current_location));
            address.setGeometry(new Geometry(new Location(fix.getLatitude(), fix.getLongitude())));
            // Both writes happen before the broadcast below, so a receiver that reloads on it
            // reads the new address and flag.
            PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", this);
            PreferenceHelper.saveKeyWeatherDataCurAllChange(this, ApplicationModules.IS_NEED_UPDATE_CURRENT);
        }
        sendBroadcast(result);
    }

    /**
     * The newest last-known fix of the enabled providers; without one, waits up to 15 s for a
     * fresh fix. Null when location access is refused or no fix comes.
     */
    private android.location.Location findLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        android.location.Location best = null;
        try {
            // getProviders(true) lists only enabled providers; the loop keeps the latest fix by
            // getTime, e.g. gps at t=1000 and network at t=2000 leaves the network fix.
            for (String provider : manager.getProviders(true)) {
                android.location.Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
            // A fresh fix is requested only when no provider had a last-known one and at least one
            // provider is enabled.
            if (best == null && !manager.getProviders(true).isEmpty()) {
                // The listener runs on the main looper while this worker thread waits, so the fix
                // is handed over through this one-slot array and the latch.
                final android.location.Location[] fresh = new android.location.Location[1];
                final CountDownLatch latch = new CountDownLatch(1);
                LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(android.location.Location location) {
                        fresh[0] = location;
                        latch.countDown();
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                // Only the first enabled provider is asked; with the main looper delivering the
                // callback, the listener runs even though this thread is blocked in await.
                manager.requestSingleUpdate(manager.getProviders(true).get(0), listener, Looper.getMainLooper());
                // The result of await is ignored: on timeout fresh[0] is still null, and null is
                // returned.
                latch.await(15, TimeUnit.SECONDS);
                // The listener is removed whether or not a fix came, so a late fix is not
                // delivered after the result has been read.
                manager.removeUpdates(listener);
                best = fresh[0];
            }
        } catch (SecurityException | InterruptedException e) {
            // A refused permission or an interrupted wait ends the search; best keeps whatever was
            // found before it, possibly null.
            DebugLog.loge(e);
        }
        return best;
    }

    /**
     * Asks FetchAddressIntentService for the place's name and waits up to 10 s for its answer;
     * null when it finds none.
     */
    private String fetchAddressName(android.location.Location fix) {
        final String[] name = new String[1];
        final CountDownLatch latch = new CountDownLatch(1);
        // With a null handler, onReceiveResult runs on whichever thread delivers the result rather
        // than on a looper, so it can count down while this thread waits.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Only result code 0 with data supplies a name; any other answer still counts
                // down, so the wait ends early with null.
                if (resultCode == 0 && resultData != null) {
                    name[0] = resultData.getString("com.weather.today.forecast.channel.RESULT_DATA_KEY");
                }
                latch.countDown();
            }
        };
        try {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("com.weather.today.forecast.channel.RECEIVER", receiver);
            intent.putExtra("com.weather.today.forecast.channel.LOCATION_DATA_EXTRA", fix);
            startService(intent);
            latch.await(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // A failure to start the service, or an interrupt during the wait, is logged and
            // yields null.
            DebugLog.loge(e);
        }
        return name[0];
    }

    /**
     * Asks the weather proxy's reverse geocoding for the place's name (the first result's formatted
     * address) and waits up to 10 s for its answer; null when it fails or finds none.
     */
    private String fetchGeocodedName(android.location.Location fix) {
        final String[] name = new String[1];
        final CountDownLatch latch = new CountDownLatch(1);
        // Both callbacks count down, so success or error ends the wait at once; only a reply whose
        // first result has a formatted address yields a name.
        new VolleyRequester().sendRequestWithErrors(UrlBuilder.buildReverseGeocodeUrl(fix.getLatitude(), fix.getLongitude()),
                "ADDRESS_DETAILS", true, new WeatherListener() {
                    @Override
                    public void onSuccess(RequestType requestType, String result, String message) {
                        try {
                            // An empty results list, a null list or malformed JSON throws inside
                            // this chain and is logged, leaving the name null.
                            name[0] = new Gson().fromJson(result, ResultSearch.class).getResults().get(0).getFormatted_address();
                        } catch (Exception e) {
                            DebugLog.loge(e);
                        }
                        latch.countDown();
                    }

                    @Override
                    public void onError(RequestType requestType, int volleyError, String message) {
                        latch.countDown();
                    }
                }, RequestType.ADDRESS_DETAILS);
        try {
            // After 10 s without a callback, null is returned; a callback that arrives later
            // writes into an array nobody reads.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            DebugLog.loge(e);
        }
        return name[0];
    }
}
