/*
 * Drives MainActivity under Robolectric against servers that StubServers starts once for the
 * class, and checks the title and temperature shown, how the pager wraps, when the cache is used
 * and what happens with no network. Places are saved through Preference before an activity opens.
 * Forecasts are built as JSON by forecastJson and hour, then parsed and stored through
 * ApplicationModules so a page can be served from the cache. Robolectric runs the main looper only
 * when asked, so idleUntil and swipeTo pump it by hand, and StartApp supplies the launch path and
 * the readers of the page on screen.
 */
package com.weather.today.forecast.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bisoft.live.weather.R;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.database.Preference;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.Location.Geometry;
import com.weather.today.forecast.channel.models.Location.Location;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;
import com.weather.today.forecast.channel.network.RequestType;
import com.weather.today.forecast.channel.utils.WeatherUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

/**
 * The start job: launcher, MainActivity, the weather pages, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Used both by place and by cacheHanoi, so the cache key cacheHanoi writes comes from the same
     * coordinates as the saved Hanoi place's geometry.
     */
    static final double HANOI_LAT = 21.0285;
    static final double HANOI_LNG = 105.8542;

    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServers() {
        // Every test in the class shares these servers; stopServers shuts them after the last
        // test.
        StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    /**
     * Gives the address a Geometry holding the coordinates, which is where the tests read them
     * back, as in getGeometry().getLocation().getLat().
     */
    static Address place(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /** Runs the main looper until done holds, for at most 15 s. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time, not looper time. A condition that never holds ends the
        // loop silently after 15 s, and the caller's own assertion then fails.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round moves the looper clock 100 ms and then sleeps 20 ms, so work on other
            // threads can progress between rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static String text(View root, int id) {
        // Throws NullPointerException if root has no view with this id, and ClassCastException if
        // that view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A forecast in Dark Sky "us" units: now at the given °F, 24 hours and 3 days. */
    static String forecastJson(double temperature) {
        // Times are Unix seconds. For temperature 212 the current hour reads 212, hour i reads 212
        // + i up to 235, and day i has a minimum of 192 + i and a maximum of 222 + i.
        long now = System.currentTimeMillis() / 1000;
        StringBuilder hours = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            // A comma goes before every entry except the first, which keeps the array valid JSON.
            hours.append(i == 0 ? "" : ",").append(hour(now + i * 3600, temperature + i));
        }
        StringBuilder days = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            // Days start now and step by 86400 s; sunrise and sunset sit one hour before and after
            // that instant.
            long day = now + i * 86400;
            days.append(i == 0 ? "" : ",").append("{\"time\":").append(day)
                    .append(",\"summary\":\"Clear\",\"icon\":\"clear-day\",\"sunriseTime\":").append(day - 3600)
                    .append(",\"sunsetTime\":").append(day + 3600).append(",\"moonPhase\":0.5")
                    .append(",\"temperatureMin\":").append(temperature - 20 + i).append(",\"temperatureMax\":")
                    .append(temperature + 10 + i).append(",\"apparentTemperatureMax\":").append(temperature + 10)
                    .append(",\"dewPoint\":50,\"humidity\":0.5,\"pressure\":1010,\"windSpeed\":10,\"windBearing\":180,")
                    .append("\"cloudCover\":0.1,\"uvIndex\":3,\"precipProbability\":0.2,\"precipIntensity\":0.01,")
                    .append("\"precipType\":\"rain\",\"ozone\":300}");
        }
        // The coordinates in the body are fixed to Hanoi, whatever key the forecast is later
        // cached under.
        return "{\"latitude\":21.0285,\"longitude\":105.8542,\"timezone\":\"Asia/Ho_Chi_Minh\",\"offset\":7,"
                + "\"currently\":" + hour(now, temperature) + ",\"hourly\":{\"summary\":\"Clear\",\"data\":[" + hours
                + "]},\"daily\":{\"summary\":\"Clear\",\"data\":[" + days + "]}}";
    }

    /**
     * One data point, used for currently and for every hourly entry, so those entries differ only
     * in time and temperature.
     */
    private static String hour(long time, double temperature) {
        return "{\"time\":" + time + ",\"summary\":\"Clear\",\"icon\":\"clear-day\",\"temperature\":" + temperature
                + ",\"apparentTemperature\":" + temperature + ",\"dewPoint\":50,\"humidity\":0.5,\"pressure\":1010,"
                + "\"windSpeed\":10,\"windBearing\":180,\"cloudCover\":0.1,\"uvIndex\":3,\"precipProbability\":0.2,"
                + "\"precipIntensity\":0.01,\"precipType\":\"rain\",\"ozone\":300}";
    }

    /** Saves a forecast for Hanoi as the weather cache holds it, updated ageMinutes ago. */
    static void cacheHanoi(Context context, double temperature, int ageMinutes) {
        // Parses the body the same way a downloaded answer is parsed, then backdates its update
        // time. The multiplication uses 60000L so that it is done in long arithmetic.
        WeatherEntity entity = WeatherUtils.parseWeather(forecastJson(temperature));
        entity.setUpdatedTime(System.currentTimeMillis() - ageMinutes * 60000L);
        ApplicationModules.getInstance().saveWeatherData(context,
                WeatherUtils.getLocationKey(HANOI_LAT, HANOI_LNG), entity);
    }

    /** MainActivity over the saved places, run until its first page shows a temperature. */
    static MainActivity openMain() throws InterruptedException {
        // setup runs create, start and resume. The looper is then pumped until
        // StartApp.weatherShown sees the splash hidden and text in the visible page's temperature.
        // After 15 s the activity is returned either way.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> StartApp.weatherShown(main));
        return main;
    }

    /**
     * Swipes the pager to the page; the frames that would run its scroll to the end are run here
     * (Robolectric draws none), 800 ms of them.
     */
    static void swipeTo(ViewPager pager, int page) {
        // With smoothScroll true, setCurrentItem only starts a scroller. Calling computeScroll
        // after each 16 ms step moves the pager along it, because no drawing pass would otherwise
        // call it.
        pager.setCurrentItem(page, true);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
        // Runs any messages left by the finished scroll before the caller reads the title.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherOpensMainAndTheFirstPageShowsTheStandInsWeatherForThePlace() throws Exception {
        // Goes through the launcher and the first-run screen. The first page is the current
        // location, which the IP lookup answered with New York.
        Activity main = StartApp.launch();
        assertTrue(main instanceof MainActivity);
        assertTrue(StartApp.weatherShown(main));
        Address current = ApplicationModules.getCurrentAddress(context);
        assertEquals("New York,United States", current.getFormatted_address());
        assertEquals("New York,United States", text(main.getWindow().getDecorView(), R.id.tvTitle));
        // The page shows what the stand-in answered, saved under the place's key, in Celsius.
        WeatherEntity fetched = ApplicationModules.getInstance().getWeatherData(context,
                WeatherUtils.getLocationKey(current.getGeometry().getLocation().getLat(),
                        current.getGeometry().getLocation().getLng()));
        assertNotNull(fetched);
        TextView temperature = StartApp.visibleTemperature(main.findViewById(R.id.pager));
        // The page shows the Celsius value rounded to a whole number; for example, a stored 212 °F
        // shows as "100".
        assertEquals(String.valueOf(Math.round(WeatherUtils.toCelsius(fetched.getCurrently().getTemperature()))),
                temperature.getText().toString());
    }

    @Test
    public void anUnreadableIpLookupAnswerLeavesThePagesAsTheyAre() throws Exception {
        Preference.addDataBase(context, place("Hanoi, Vietnam", HANOI_LAT, HANOI_LNG));
        MainActivity main = openMain();
        // Makes AsyncTask work run at once on the calling thread, so any task started by onSuccess
        // has finished before the idle below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The body stops after its first key and cannot be parsed, so the title must stay on the
        // saved Hanoi place.
        main.onSuccess(RequestType.CURRENT_LOCATION_IP, "{\"country_code\":", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hanoi, Vietnam", text(main.getWindow().getDecorView(), R.id.tvTitle));
    }

    @Test
    public void pagesMapToThePlacesWithTheAdvertisementLastAndTheBordersWrapAround() throws Exception {
        // Places are saved in this order, and the pages follow that order.
        Preference.addDataBase(context, place("Hanoi, Vietnam", HANOI_LAT, HANOI_LNG));
        Preference.addDataBase(context, place("New York, United States", 40.7128, -74.006));
        MainActivity main = openMain();
        ViewPager pager = main.findViewById(R.id.pager);
        // Two places and the advertisement entry, with a copy of the last before and of the first after.
        // With a network and the current-location option off, no network dialog comes up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        // The 5 positions are: 0 a copy of the advertisement, 1 Hanoi, 2 New York, 3 the
        // advertisement, 4 a copy of Hanoi.
        assertEquals(5, pager.getAdapter().getCount());
        // The pager opens on position 1, the first real page, not on the copy at 0.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Hanoi, Vietnam", text(main.getWindow().getDecorView(), R.id.tvTitle));

        swipeTo(pager, 2);
        assertEquals("New York, United States", text(main.getWindow().getDecorView(), R.id.tvTitle));

        swipeTo(pager, 3);
        assertEquals(main.getString(R.string.txt_advertisement), text(main.getWindow().getDecorView(), R.id.tvTitle));

        // The copy of the first place after the advertisement leads back to the first place.
        swipeTo(pager, 4);
        // Landing on the copy at 4 moves the pager to position 1.
        assertEquals(1, pager.getCurrentItem());
        // and the copy of the advertisement before the first place to the advertisement.
        swipeTo(pager, 0);
        // Landing on the copy at 0 moves the pager to position 3.
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void aFreshCacheIsShownWithoutTheNetworkAndAStaleOneIsReplacedByTheStandIns() throws Exception {
        Preference.addDataBase(context, place("Hanoi, Vietnam", HANOI_LAT, HANOI_LNG));
        // 212 °F saved 10 minutes ago; "100" can only come from this cache, since 212 °F is
        // exactly 100 °C.
        cacheHanoi(context, 212, 10);
        MainActivity fresh = openMain();
        assertEquals("100", StartApp.visibleTemperature(fresh.findViewById(R.id.pager)).getText().toString());

        // The same forecast backdated 31 minutes has to be fetched again, so the freshness limit
        // lies somewhere between these two ages.
        cacheHanoi(context, 212, 31);
        MainActivity stale = openMain();
        // Waits until the page stops showing the cached 100, which happens once the fetched
        // forecast replaces it.
        idleUntil(() -> !"100".equals(StartApp.visibleTemperature(stale.findViewById(R.id.pager)).getText().toString()));
        String shown = StartApp.visibleTemperature(stale.findViewById(R.id.pager)).getText().toString();
        assertNotEquals("100", shown);
        // The fetch overwrote the cache under the same key, so reading that key back gives the
        // value the page should show.
        WeatherEntity fetched = ApplicationModules.getInstance().getWeatherData(context,
                WeatherUtils.getLocationKey(HANOI_LAT, HANOI_LNG));
        assertEquals(String.valueOf(Math.round(WeatherUtils.toCelsius(fetched.getCurrently().getTemperature()))), shown);
    }

    @Test
    public void withoutANetworkThePageSaysSoAndShowsNoWeather() throws Exception {
        Preference.addDataBase(context, place("Hanoi, Vietnam", HANOI_LAT, HANOI_LNG));
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is set before the activity is built, so the app sees no connection
        // from its first check.
        shadowOf(manager).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> context.getString(R.string.network_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(context.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        // Five more seconds of looper time check that no later attempt fills the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The page exists but has empty temperature text; if visibleTemperature found no page it
        // would return null and this line would throw.
        assertEquals("", StartApp.visibleTemperature(main.findViewById(R.id.pager)).getText().toString());
    }
}
