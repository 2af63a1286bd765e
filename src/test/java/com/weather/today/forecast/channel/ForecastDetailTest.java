/*
 * Robolectric tests that open MainActivity over a cached Hanoi forecast and drive its detail
 * screens: the more-days and more-hours lists, a day's hourly screen, DetailsAdapter row recycling
 * and the three detail dialogs. The stub servers run for the whole class, and each test saves
 * Hanoi and caches its forecast before opening the activity. Tests then click views, idle the main
 * looper so posted work runs, lay lists out by hand so their rows exist, and read the texts. A
 * unit change is saved to preferences and then pushed out with
 * AdHolder.WeatherUpdater.onUnitChanged.
 */
package com.weather.today.forecast.channel;

import static com.weather.today.forecast.channel.MainActivityTest.HANOI_LAT;
import static com.weather.today.forecast.channel.MainActivityTest.HANOI_LNG;
import static com.weather.today.forecast.channel.MainActivityTest.cacheHanoi;
import static com.weather.today.forecast.channel.MainActivityTest.forecastJson;
import static com.weather.today.forecast.channel.MainActivityTest.idleUntil;
import static com.weather.today.forecast.channel.MainActivityTest.openMain;
import static com.weather.today.forecast.channel.MainActivityTest.place;
import static com.weather.today.forecast.channel.MainActivityTest.swipeTo;
import static com.weather.today.forecast.channel.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.bisoft.live.weather.R;
import com.utility.SharedPreference;
import com.weather.today.forecast.channel.adapters.DetailsAdapter;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.database.Preference;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.weather.AdHolder;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import stubs.StubServers;

/**
 * The detail lists and dialogs a weather page opens, over a cached forecast for Hanoi at
 * 68 °F (20 °C), wind 10 mph, pressure 1010 mbar, rain chance 20 %.
 */
@RunWith(RobolectricTestRunner.class)
public class ForecastDetailTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The start time of the first daily entry, which keys a day's cached hourly data for a
     * location.
     */
    private final long today = WeatherUtils.parseWeather(forecastJson(68)).getDaily().getData().get(0).getTime();
    private MainActivity main;

    /**
     * The servers start once before any test and stop after the last one.
     */
    @BeforeClass
    public static void startServers() {
        StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    @Before
    public void saveHanoi() {
        // Each test starts with Hanoi as a saved place and its forecast already cached, before the
        // activity opens.
        Preference.addDataBase(context, place("Hanoi, Vietnam", HANOI_LAT, HANOI_LNG));
        cacheHanoi(context, 68, 5);
    }

    private View page() {
        // Climbs three parents from the visible page's temperature view to the page root that
        // holds its buttons and lists.
        return (View) StartApp.visibleTemperature(main.findViewById(R.id.pager)).getParent().getParent().getParent();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Idling the looper runs the work the click posted, so it is done before the test reads
        // any view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the first row of the page's day list, which opens that day's screen with the hour
     * list.
     */
    private void openToday() {
        ((RecyclerView) page().findViewById(R.id.rvDay)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The detail screen's list, laid out. */
    private ListView list(int id) {
        ListView list = main.findViewById(R.id.fragment_container).findViewById(id);
        // A ListView builds child rows only during layout, so without this measure and layout,
        // getChildAt would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static View latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checks that the dialog is still showing, so a dialog closed in an earlier step is not
        // read by mistake.
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void moreDaysListsTheDaysInTheChosenUnitAndBackReturnsToThePages() throws Exception {
        // Fahrenheit is saved before the activity opens, so the list is first built in °F.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        main = openMain();
        click(page(), R.id.llMoreDay);
        ListView days = list(R.id.lvDay);
        assertEquals(3, days.getAdapter().getCount());
        assertEquals("78", text(days.getChildAt(0), R.id.tvMaxTemperature));
        assertEquals("48", text(days.getChildAt(0), R.id.tvMinTemperature));
        assertEquals("Hanoi, Vietnam", text(main.findViewById(R.id.fragment_container), R.id.tv_address_name));

        // A change of unit reaches the list and the page under it.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
        // This call carries the saved unit to the screens: first each registered unit listener,
        // then each settings listener's refreshTemperatureUnits.
        AdHolder.WeatherUpdater.onUnitChanged();
        // The list is found and laid out again because its rows were rebuilt. The 78 °F high
        // becomes (78 - 32) × 5 / 9 = 25.6, shown as 26, and the page's 68 °F becomes 20.
        assertEquals("26", text(list(R.id.lvDay).getChildAt(0), R.id.tvMaxTemperature));
        assertEquals("20", text(page(), R.id.tvTemperature));

        // Back pops the detail fragment: the back stack empties and the pager shows again.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager).getVisibility());
    }

    @Test
    public void moreHoursListsTheHoursInTheChosenUnitWithTheDaysMoonPhase() throws Exception {
        main = openMain();
        click(page(), R.id.llMoreHour);
        ListView hours = list(R.id.lvHour);
        assertEquals(24, hours.getAdapter().getCount());
        // No unit is saved here, so the hours show in Celsius: 68 °F is 20 °C.
        assertEquals("20", text(hours.getChildAt(0), R.id.tvTemperature));
        assertEquals("C", text(hours.getChildAt(0), R.id.tvTypeTemperature));
        String fullMoon = text(hours.getChildAt(0), R.id.tv_moon_phases);
        assertTrue(fullMoon.endsWith(main.getString(R.string.moon_full)));

        // A change of unit rebuilds the list; the first day's moon phase stays.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        AdHolder.WeatherUpdater.onUnitChanged();
        hours = list(R.id.lvHour);
        assertEquals("68", text(hours.getChildAt(0), R.id.tvTemperature));
        assertEquals(fullMoon, text(hours.getChildAt(0), R.id.tv_moon_phases));
    }

    private void back() {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDaysHoursComeFromTheStandInFirstAndFromTheCacheAfterwardsForEachPlace() throws Exception {
        // A second place at Hanoi's offset, whose day starts at the same moment.
        String hcmc = WeatherUtils.getLocationKey(10.8231, 106.6297);
        Preference.addDataBase(context, place("Ho Chi Minh City, Vietnam", 10.8231, 106.6297));
        WeatherEntity forecast = WeatherUtils.parseWeather(forecastJson(68));
        forecast.setUpdatedTime(System.currentTimeMillis());
        ApplicationModules.getInstance().saveWeatherData(context, hcmc, forecast);
        main = openMain();
        openToday();
        // Waits until the hour list has an adapter, which is set once the stub server's hours
        // arrive.
        idleUntil(() -> list(R.id.lvHour).getAdapter() != null);
        assertEquals(24, list(R.id.lvHour).getAdapter().getCount());
        // The fetched hours are then found saved under Hanoi's location key and today's start
        // time.
        WeatherEntity saved = ApplicationModules.getInstance().getHourlyWeatherData(context, WeatherUtils.getLocationKey(HANOI_LAT, HANOI_LNG), today);
        assertEquals(24, saved.getHourly().getData().size());

        // The second place's day gets its own request and its own hours.
        back();
        // The pager keeps a wrap-around copy at page 0, so page 2 is the second address, the one
        // added here after Hanoi.
        swipeTo(main.findViewById(R.id.pager), 2);
        openToday();
        idleUntil(() -> ApplicationModules.getInstance().getHourlyWeatherData(context, hcmc, today) != null);
        WeatherEntity second = ApplicationModules.getInstance().getHourlyWeatherData(context, hcmc, today);
        // A different first-hour temperature shows that the second place got its own hours, not
        // Hanoi's cached ones. Values within 0.01 count as equal.
        assertNotEquals(saved.getHourly().getData().get(0).getTemperature(), second.getHourly().getData().get(0).getTemperature(), 0.01);
        assertEquals("Ho Chi Minh City, Vietnam", text(main.findViewById(R.id.fragment_container), R.id.tv_address_name));

        back();
        // Offline now: the same day's hours still show, from the cache.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The visible page is still the second place, so this opens its day again, whose hours
        // were cached on the visit before.
        openToday();
        assertEquals(24, list(R.id.lvHour).getAdapter().getCount());
    }

    @Test
    public void aDayWithoutHoursHidesTheList() throws Exception {
        // Today's hours are cached as an empty list under Hanoi's key, with the day's time given
        // as a string.
        WeatherEntity empty = WeatherUtils.parseWeather("{\"timezone\":\"Asia/Ho_Chi_Minh\",\"offset\":7,"
                + "\"currently\":{\"time\":" + today + "},\"hourly\":{\"data\":[]},\"daily\":{\"data\":[]}}");
        ApplicationModules.getInstance().saveHourlyWeatherData(context, WeatherUtils.getLocationKey(HANOI_LAT, HANOI_LNG), String.valueOf(today), empty);
        main = openMain();
        openToday();
        assertEquals(View.GONE, main.findViewById(R.id.fragment_container).findViewById(R.id.lvHour).getVisibility());
        // The pager stays hidden while the detail screen is shown, even though that screen's list
        // is gone.
        assertEquals(View.GONE, main.findViewById(R.id.pager).getVisibility());
    }

    @Test
    public void aRowRecycledFromASnowyHourOrDayShowsTheRainIconForARainyOne() {
        // The two entries are one day apart (86400 s) and differ in icon and precipType.
        String snow = "{\"time\":1700000000,\"summary\":\"Snow\",\"icon\":\"snow\",\"precipType\":\"snow\",\"moonPhase\":0.5}";
        String rain = "{\"time\":1700086400,\"summary\":\"Rain\",\"icon\":\"rain\",\"precipType\":\"rain\",\"moonPhase\":0.5}";
        WeatherEntity weather = WeatherUtils.parseWeather("{\"timezone\":\"UTC\",\"offset\":0,\"currently\":" + rain
                + ",\"hourly\":{\"data\":[" + snow + "," + rain + "]},\"daily\":{\"data\":[" + snow + "," + rain + "]}}");
        // Runs the same check for the hourly and the daily list type, with the type as the
        // assertion message.
        for (String type : new String[]{AdHolder.HOURLY, AdHolder.DAILY}) {
            DetailsAdapter adapter = new DetailsAdapter(context, new ArrayList<Object>(weather.getHourly().getData()),
                    new ArrayList<Object>(weather.getDaily().getData()), "UTC", 0, type, false, false);
            ListView parent = new ListView(context);
            // Row 0 is built for the snowy entry and then passed as convertView for row 1, so the
            // rainy entry's icon must be set on a recycled row.
            ImageView icon = adapter.getView(1, adapter.getView(0, null, parent), parent).findViewById(R.id.ivIconRainChanceDetail);
            assertEquals(type, R.drawable.ic_rain_probability, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void theDialogsShowTheValuesInTheChosenUnits() throws Exception {
        // The units are saved before the activity opens; the temperature is left in Celsius, as
        // the dialog's "C" confirms.
        SharedPreference.setString(context, "WIND_SPEED_UNIT", "Mph");
        SharedPreference.setString(context, "PRESSURE_UNIT", "inHg");
        main = openMain();

        click(page(), R.id.tv_detail_currently);
        View currently = latestDialog();
        assertEquals("20", text(currently, R.id.tvTemperature));
        assertEquals("C", text(currently, R.id.tvTypeTemperature));
        // The rain chance keeps its own line; the wind speed goes with the direction.
        assertTrue(text(currently, R.id.tv_rain_probability).endsWith("20%"));
        assertTrue(text(currently, R.id.tvWind).endsWith(" 10 mph"));
        click(currently, R.id.iv_close_dialog);

        click(page(), R.id.tv_detail_weather_detail);
        View details = latestDialog();
        // 1010 mbar is about 29.8 inHg, shown rounded to 30.
        assertEquals("30 inHg", text(details, R.id.tvPressure));
        assertEquals("20", text(details, R.id.tvWillHome));

        click(page(), R.id.llMoreDay);
        // The day dialog opens from the first row of the more-days list; that day's high of 78 °F
        // shows as 26 in Celsius.
        click(list(R.id.lvDay).getChildAt(0), R.id.tv_detail_weather_item);
        View day = latestDialog();
        assertEquals("10 mph", text(day, R.id.tvWidSpeed));
        assertEquals("26", text(day, R.id.tvMaxTemperature));
    }
}
