/*
 * Checks the stored data directly, with no activity. The areas covered are the saved places, the
 * current-location entry that getAddressList puts in front of them, the hourly cache keyed by
 * place and time and its clearing of past days, and local search over saved searches and famous
 * cities. State is written through Preference, PreferenceHelper and ApplicationModules. In one
 * case it is written straight into SharedPreferences, to plant an entry a day old.
 */
package com.weather.today.forecast.channel.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.weather.today.forecast.channel.models.FamousCity;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.Location.Geometry;
import com.weather.today.forecast.channel.models.Location.Location;
import com.weather.today.forecast.channel.models.search.SearchAddress;
import com.weather.today.forecast.channel.models.search.SearchAddressEntity;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;
import com.weather.today.forecast.channel.utils.WeatherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationModulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Gives the address a Geometry, which getAddressList later reads back, as in
     * getGeometry().getLocation().getLat().
     */
    private static Address place(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    private static List<String> names(List<Address> addresses) {
        List<String> names = new ArrayList<>();
        for (Address address : addresses) {
            names.add(address.getFormatted_address());
        }
        return names;
    }

    @Test
    public void placesKeepTheirOrderAndTheCurrentLocationComesFirst() {
        Preference.addDataBase(context, place("Paris", 48.85, 2.35));
        Preference.addDataBase(context, place("Lyon", 45.76, 4.83));
        Preference.addDataBase(context, place("Nice", 43.7, 7.27));
        Preference.addDataBase(context, place("Lyon", 45.76, 4.83));
        // Deleting by the formatted text removes every row with that text, as the selection does.
        Preference.removeAddressInDB(context, "Lyon");
        assertEquals(Arrays.asList("Paris", "Nice"), names(Preference.getAddressList(context)));
        // removeDataBase takes a position: 0 is Paris, which leaves Nice.
        Preference.removeDataBase(context, 0);
        // With current location off, getAddressList returns only the saved places.
        assertEquals(Arrays.asList("Nice"), names(ApplicationModules.getAddressList(context)));

        // With current location on but not yet located: a first entry without geometry.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        // Stays null until a located address is saved under KEY_OBJECT_ADDRESS.
        assertNull(ApplicationModules.getCurrentAddress(context));
        List<Address> pages = ApplicationModules.getAddressList(context);
        // The two entries are the unlocated current-location entry and Nice.
        assertEquals(2, pages.size());
        assertTrue(pages.get(0).isCurrentAddress);
        assertNull(pages.get(0).getGeometry());

        // Located: MainActivity saves the address under KEY_OBJECT_ADDRESS.
        PreferenceHelper.saveObjectSPR(place("Lille,France", 50.63, 3.06), "KEY_OBJECT_ADDRESS", context);
        pages = ApplicationModules.getAddressList(context);
        assertEquals(Arrays.asList("Lille,France", "Nice"), names(pages));
        assertTrue(pages.get(0).isCurrentAddress);
        assertEquals(50.63, pages.get(0).getGeometry().getLocation().getLat(), 0);
        assertTrue(ApplicationModules.getCurrentAddress(context).isCurrentAddress);
        assertFalse(pages.get(1).isCurrentAddress);

        // Turning the option off drops the current entry from the pages but leaves the one saved
        // place untouched.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
        assertEquals(Arrays.asList("Nice"), names(ApplicationModules.getAddressList(context)));
        assertEquals(1, Preference.getAddressList(context).size());
    }

    @Test
    public void hoursOfADayAreCachedByPlaceAndTimeUntilTheDayTheyWereSavedIsOver() {
        ApplicationModules modules = ApplicationModules.getInstance();
        // An hourly block with no hours is enough, since only whether an entry is found is tested.
        WeatherEntity hours = WeatherUtils.parseWeather("{\"timezone\":\"UTC\",\"offset\":0,\"hourly\":{\"data\":[]}}");
        // The entry is keyed by place and time. Asking a day later (1700086400, which is
        // 1700000000 + 86400) or for another place finds nothing.
        modules.saveHourlyWeatherData(context, "1.5,2.5", String.valueOf(1700000000L), hours);
        assertNotNull(modules.getHourlyWeatherData(context, "1.5,2.5", 1700000000L));
        assertNull(modules.getHourlyWeatherData(context, "1.5,2.5", 1700086400L));
        assertNull(modules.getHourlyWeatherData(context, "3.5,2.5", 1700000000L));
        // An entry saved yesterday.
        context.getSharedPreferences("com.weather.today.forecast.channel.HOURLY_WEATHER_DATA", Context.MODE_PRIVATE).edit()
                .putString("1.5,2.5,1699900000", "{\"timezone\":\"UTC\",\"updatedTime\":" + (System.currentTimeMillis() - 86400000L) + "}")
                .commit();

        // Removes entries saved on an earlier day, so the entry saved today stays and the planted
        // one goes.
        modules.clearOldDataOfHourlyWeather(context);

        assertNotNull(modules.getHourlyWeatherData(context, "1.5,2.5", 1700000000L));
        assertNull(modules.getHourlyWeatherData(context, "1.5,2.5", 1699900000L));
    }

    @Test
    public void localSearchAnswersFromSavedSearchesThenFamousCities() {
        SearchAddress saved = new SearchAddress();
        // Saved under the key for "Par"; the query " par" below, with a leading space and in lower
        // case, still reaches it.
        saved.key = WeatherUtils.buildSearchKey("Par");
        SearchAddressEntity paris = new SearchAddressEntity();
        paris.address_name = "Paris, France";
        paris.latitude = 48.85;
        paris.longitude = 2.35;
        saved.results = Arrays.asList(paris);
        ApplicationModules.getInstance().saveAddressSearched(context, saved);
        FamousCity city = new FamousCity();
        city.address_name = "Parma, Italy";
        city.search_name = "parma";
        FamousCity other = new FamousCity();
        other.address_name = "Rome, Italy";
        other.search_name = "rome";
        // Famous cities are matched on search_name, so "parma" answers the query and "rome" does
        // not.
        PreferenceHelper.saveObjectSPR(Arrays.asList(city, other), "KEY_FAMOUS_CITIES", context);

        final List<Object> answer = new ArrayList<>();
        // The callback receives the query as typed and the results, with saved searches ahead of
        // famous cities.
        ApplicationModules.getInstance().searchLocal(context, " par", (key, results) -> {
            answer.add(key);
            answer.add(names(results));
            answer.add(results.get(0).getGeometry().getLocation().getLng());
        });

        // A longitude of 2.35 shows that the saved entity's coordinates are carried into the
        // result's geometry.
        assertEquals(Arrays.asList(" par", Arrays.asList("Paris, France", "Parma, Italy"), 2.35), answer);
    }
}
