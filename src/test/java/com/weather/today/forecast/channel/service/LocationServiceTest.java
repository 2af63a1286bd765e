package com.weather.today.forecast.channel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;

import com.bisoft.live.weather.R;

import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.models.GeoPlace;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.utils.AddressStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stubs.StubServers;

/**
 * The location job MainActivity enqueues: it finds the place, names it through
 * FetchAddressIntentService or else the weather proxy, saves it as the current address and broadcasts the action
 * MainActivity reloads on; without a fix it asks for the IP lookup instead.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the enqueued work as the job scheduler would, and the address service it starts as the
     * system would; returns the broadcasts it sent.
     */
    private List<Intent> runWork() throws Exception {
        LocationService service = Robolectric.setupService(LocationService.class);
        Thread worker = new Thread(() -> service.onHandleWork(new Intent(app, LocationService.class)));
        worker.start();
        long end = System.currentTimeMillis() + 5000;
        while (worker.isAlive() && System.currentTimeMillis() < end) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                Robolectric.buildService(FetchAddressIntentService.class, started).create().get()
                        .onHandleIntent(started);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        worker.join(15000);
        return shadowOf(app).getBroadcastIntents();
    }

    /** Location granted and on, with the device's last fix at this place. */
    private void fixAt(double latitude, double longitude) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void aFixIsNamedSavedAsTheCurrentAddressAndAnnounced() throws Exception {
        fixAt(21.0285, 105.8542);
        // The geocoder finds nothing here, so the address service answers from its cache of names.
        GeoPlace known = new GeoPlace();
        known.latitude = "21.0285";
        known.longitude = "105.8542";
        known.full_address_name = "Hoan Kiem, Hanoi, Vietnam";
        known.short_address_name = "Hanoi, Vietnam";
        AddressStore.saveGeoPlace(app, known);
        List<Intent> sent = runWork();

        Address current = ApplicationModules.getCurrentAddress(app);
        assertEquals("Hanoi, Vietnam", current.getFormatted_address());
        assertEquals(21.0285, current.getGeometry().getLocation().getLat(), 1e-9);
        assertTrue(current.isCurrentAddress);
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.droidteam.weather.location.service", last.getAction());
        assertFalse(last.hasExtra("DETECT_LOCATION"));
    }

    /** A geocoder that finds the address the test gives it. */
    @Implements(Geocoder.class)
    public static class GivenGeocoder {
        static android.location.Address found;

        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return Collections.singletonList(found);
        }
    }

    @Test
    @Config(shadows = GivenGeocoder.class)
    public void aGeocodedFixIsNamedByItsLastTwoLines() throws Exception {
        GivenGeocoder.found = new android.location.Address(Locale.US);
        GivenGeocoder.found.setAddressLine(0, "Rue de Rivoli");
        GivenGeocoder.found.setAddressLine(1, "Paris");
        GivenGeocoder.found.setAddressLine(2, "France");
        fixAt(48.8566, 2.3522);
        runWork();
        assertEquals("Paris, France", ApplicationModules.getCurrentAddress(app).getFormatted_address());
    }

    @Test
    public void unnamedByTheGeocoderTheProxyNamesTheFixAndWithoutItTheLabel() throws Exception {
        // The geocoder finds nothing and no name is cached: the proxy's reverse geocoding names it.
        fixAt(-1.2921, 36.8219);
        StubServers.start();
        try {
            runWork();
        } finally {
            StubServers.stop();
        }
        Address current = ApplicationModules.getCurrentAddress(app);
        assertEquals("Nairobi, Kenya", current.getFormatted_address());
        assertEquals(36.8219, current.getGeometry().getLocation().getLng(), 1e-9);

        // The proxy unreachable too: the label, not the previous place's name, goes with the new fix.
        fixAt(-36.8485, 174.7633);
        runWork();
        current = ApplicationModules.getCurrentAddress(app);
        assertEquals(app.getString(R.string.txt_current_location), current.getFormatted_address());
        assertEquals(-36.8485, current.getGeometry().getLocation().getLat(), 1e-9);
    }

    @Test
    public void withLocationOffItAsksForTheIpLookup() throws Exception {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        List<Intent> sent = runWork();
        assertNull(ApplicationModules.getCurrentAddress(app));
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.droidteam.weather.location.service", last.getAction());
        assertTrue(last.hasExtra("DETECT_LOCATION"));
    }
}
