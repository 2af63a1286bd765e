/*
 * Turns a Location from the intent into an address string and sends it to the caller's
 * ResultReceiver. Geocoder is asked for one address. Its lines are joined into a full form and,
 * when there are more than two lines, the last two into a short form. The form matching the
 * full-address setting is sent with code 0, and both forms are saved through AddressStore under
 * the coordinates rounded to four decimals. When geocoding gives nothing or throws,
 * resolveCachedAddress looks up those rounded coordinates and sends the saved form with code 0, or
 * "No address found" with code 1.
 */
package com.weather.today.forecast.channel.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.weather.today.forecast.channel.utils.AddressStore;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    /**
     * Read from each intent before geocoding, and every sendResult call goes through it.
     */
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        try {
            Location location = intent.getParcelableExtra("com.weather.today.forecast.channel.LOCATION_DATA_EXTRA");
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());

                resultReceiver = intent.getParcelableExtra("com.weather.today.forecast.channel.RECEIVER");
                List<Address> addresses = null;

                try {
                    // IOException, for example with no network or no geocoding service, and
                    // IllegalArgumentException, for coordinates out of range, both leave addresses
                    // null, which falls through to the cached lookup.
                    addresses = geocoder.getFromLocation(
                            location.getLatitude(),
                            location.getLongitude(),
                            1
                    );
                } catch (IOException ioException) {
                } catch (IllegalArgumentException illegalArgumentException) {
                }

                // Example: 12.345678 formats as 12.3457 and 12.3 stays 12.3. Saved and looked-up
                // places therefore match only when both round to the same text.
                DecimalFormat mDec = new DecimalFormat("#.####");

                // Handle case where no address was found.
                if (addresses == null || addresses.size() == 0) {
                    resolveCachedAddress(location);
                } else {
                    Address address = addresses.get(0);
                    ArrayList<String> addressFragments = new ArrayList<>();
                    ArrayList<String> addressFragmentSeconds = new ArrayList<>();

                    try {
                        // Every line from 0 on. When there are no lines the max index is -1 and
                        // the loop does not run.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressFragments.add(address.getAddressLine(i));
                        }
                    } catch (Exception e) {

                    }

                    // The short form exists only for three or more lines. For example, lines A, B,
                    // C, D give "C, D", while one or two lines leave it empty, and that empty
                    // string is what gets sent when the full-address setting is off.
                    if (addressFragments.size() > 2) {
                        addressFragmentSeconds.add(addressFragments.get(addressFragments.size() - 2));
                        addressFragmentSeconds.add(addressFragments.get(addressFragments.size() - 1));
                    }

                    String formatted_address = TextUtils.join(", ", addressFragments);
                    String formatted_addressSecond = TextUtils.join(", ", addressFragmentSeconds);

                    if (!WeatherUtils.isFullAddressEnabled(this)) {
                        sendResult(0, formatted_addressSecond);
                    } else {
                        sendResult(0, formatted_address);
                    }

                    GeoPlace geoPlace = new GeoPlace();
                    // These are stored under the same rounded text that resolveCachedAddress
                    // computes, so a later fix that rounds alike finds this place.
                    geoPlace.latitude = mDec.format(location.getLatitude());
                    geoPlace.longitude = mDec.format(location.getLongitude());
                    geoPlace.full_address_name = formatted_address;
                    geoPlace.short_address_name = formatted_addressSecond;
                    AddressStore.saveGeoPlace(this, geoPlace);
                }
            } catch (Exception e) {
                // Any other failure, such as a null location, falls back to the cache lookup. That
                // lookup may throw in turn, and the outer catch swallows it.
                resolveCachedAddress(location);
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Rounds exactly as the save path does, so an earlier place saved with equal four-decimal
     * coordinates is found even when geocoding fails now.
     */
    private void resolveCachedAddress(Location location){
        DecimalFormat mDec = new DecimalFormat("#.####");
        String latitude = mDec.format(location.getLatitude());
        String longitude = mDec.format(location.getLongitude());

        GeoPlace geoPlace = AddressStore.getGeoPlace(this, latitude, longitude);
        if (geoPlace != null) {
            if (!WeatherUtils.isFullAddressEnabled(this)) {
                sendResult(0,
                        geoPlace.short_address_name);
            } else {
                sendResult(0,
                        geoPlace.full_address_name);
            }
        } else {
            sendResult(1, "No address found");
        }
    }

    /**
     * The message goes under RESULT_DATA_KEY. Code 0 carries an address and code 1 the failure
     * text.
     */
    private void sendResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.weather.today.forecast.channel.RESULT_DATA_KEY", message);
        resultReceiver.send(resultCode, bundle);
    }
}
