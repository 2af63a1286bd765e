/*
 * Robolectric tests for the weather widgets, drawn from cached forecasts. place() saves a place
 * and builds a forecast whose hourly and daily temperatures are whole Celsius numbers equal to
 * their index. It caches that forecast under WeatherUtils.getLocationKey. create() adds widgets
 * and idles so the providers' AsyncTask results draw them. The tests cover the normal sizes
 * (temperature, date at the place's zone, name), paging in the hourly and daily list factories,
 * the transparent providers, next and previous through saved places, the time tick, and layout
 * choice by height. onlyProvider is public so WidgetServiceTest can keep a single receiver too.
 */
package com.weather.today.forecast.channel.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.bisoft.live.weather.R;
import com.utility.SharedPreference;
import com.weather.today.forecast.channel.activities.SettingActivity;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.database.Preference;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.Location.Geometry;
import com.weather.today.forecast.channel.models.Location.Location;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.widgets.base.BaseWidgetProvider;
import com.weather.today.forecast.channel.widgets.hourly.DailyWidgetFactory;
import com.weather.today.forecast.channel.widgets.hourly.HourlyWidgetFactory;
import com.weather.today.forecast.channel.widgets.hourly.WidgetProvider_4x4;
import com.weather.today.forecast.channel.widgets.transparent.WidgetTransparentProvider_4x1;
import com.weather.today.forecast.channel.widgets.transparent.WidgetTransparentProvider_4x2;
import com.weather.today.forecast.channel.widgets.transparent.WidgetTransparentProvider_4x3;
import com.weather.today.forecast.channel.widgets.transparent.WidgetTransparentProvider_4x4;
import com.weather.today.forecast.channel.widgets.transparent.WidgetTransparentProvider_5x1;
import com.weather.today.forecast.channel.widgets.transparent.WidgetTransparentProvider_5x2;
import com.weather.today.forecast.channel.widgets.transparent.WidgetTransparentProvider_5x3;
import com.weather.today.forecast.channel.widgets.transparent.WidgetTransparentProvider_5x4;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        // The providers load the cache in an AsyncTask: run it inline, its result on idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    /** A saved place with a fresh forecast: now at tempF, hour i at 32 + 1.8 i (i °C), day i max i °C. */
    static Address place(Context context, String name, double lat, double lng, double tempF) {
        // Paris time zone by default, for tests that don't care about the date line.
        return place(context, name, lat, lng, tempF, "Europe/Paris");
    }

    /** The same, with its forecast in the given time zone. */
    static Address place(Context context, String name, double lat, double lng, double tempF, String zone) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        Preference.addDataBase(context, address);
        // Several numbers (offset, precipProbability, moonPhase) are written as JSON strings.
        // updatedTime is set to now.
        StringBuilder json = new StringBuilder("{\"timezone\":\"").append(zone).append("\",\"offset\":\"1\",\"updatedTime\":")
                .append(System.currentTimeMillis()).append(",\"currently\":{\"summary\":\"Clear\",\"icon\":\"clear-day\",")
                .append("\"temperature\":").append(tempF).append(",\"humidity\":0.5,\"precipProbability\":\"0.2\",")
                .append("\"uvIndex\":3,\"windSpeed\":5},\"hourly\":{\"data\":[");
        // Forecast times are in seconds, so "now" is the clock divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        // 49 hourly points one hour apart. Point i is 32 + 1.8 i °F, exactly i °C. For example, i
        // = 4 gives 39.2 °F, which is 4 °C.
        for (int i = 0; i < 49; i++) {
            json.append(i > 0 ? "," : "").append("{\"time\":").append(now + i * 3600L)
                    .append(",\"icon\":\"cloudy\",\"temperature\":").append(32 + 1.8 * i).append('}');
        }
        json.append("]},\"daily\":{\"data\":[");
        // Eight days, one day apart. Day i has max 32 + 1.8 i °F (i °C) and min 14 + 1.8 i °F (i -
        // 10 °C). Sunrise and sunset are both now.
        for (int i = 0; i < 8; i++) {
            json.append(i > 0 ? "," : "").append("{\"time\":").append(now + i * 86400L)
                    .append(",\"icon\":\"rain\",\"moonPhase\":\"0.5\",\"sunriseTime\":").append(now)
                    .append(",\"sunsetTime\":").append(now).append(",\"temperatureMax\":").append(32 + 1.8 * i)
                    .append(",\"temperatureMin\":").append(14 + 1.8 * i).append('}');
        }
        WeatherEntity entity = WeatherUtils.parseWeather(json.append("]}}").toString());
        // Saved under the key derived from the same coordinates, which is where the widgets look
        // the place up.
        ApplicationModules.getInstance().saveWeatherData(context, WeatherUtils.getLocationKey(lat, lng), entity);
        return address;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View row(RemoteViews views) {
        // Inflates the RemoteViews into a throwaway parent so the row's TextViews can be read.
        return views.apply(context, new FrameLayout(context));
    }

    /** Robolectric gives an explicit broadcast to every receiver whose filter matches: keep one provider. */
    public static void onlyProvider(Class<?> provider) {
        // Each wrapper keeps the context the receiver was registered with, which is used to
        // unregister it. Receivers that are not BaseWidgetProviders are left in place.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof BaseWidgetProvider && !provider.isInstance(w.broadcastReceiver)) {
                w.context.unregisterReceiver(w.broadcastReceiver);
            }
        }
    }

    private int[] create(Class<? extends AppWidgetProvider> provider, int count) {
        // The empty layout is the initial view. The idle lets the provider's update replace it
        // with its own layout.
        int[] ids = widgets.createWidgets(provider, R.layout.view_widget_empty, count);
        shadowOf(Looper.getMainLooper()).idle();
        return ids;
    }

    @Test
    public void everyWidgetOfASizeDrawsThePlacesTemperatureNameAndDate() {
        // The device a day behind the place (UTC-11 against UTC+14): the date line is the place's.
        TimeZone device = TimeZone.getDefault();
        // Kiritimati is UTC+14 and Pago Pago UTC-11, 25 hours apart, so the two calendar days
        // differ.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Pago_Pago"));
        try {
            SharedPreference.setString(context, "DATE_FORMAT", "dd/MM/yyyy");
            place(context, "Kiritimati", 1.87, -157.36, 50.5, "Pacific/Kiritimati");
            // Expected date line: short day name, then the stored "dd/MM/yyyy" pattern, computed
            // in the place's zone.
            SimpleDateFormat placeDate = new SimpleDateFormat("EEE, dd/MM/yyyy", Locale.getDefault());
            placeDate.setTimeZone(TimeZone.getTimeZone("Pacific/Kiritimati"));
            Class[] normal = {WidgetProvider_4x2.class, WidgetProvider_4x3.class, WidgetProvider_5x3.class};
            for (Class<? extends AppWidgetProvider> provider : normal) {
                for (int id : create(provider, 2)) {
                    View view = widgets.getViewFor(id);
                    // 50.5 °F rounds to 51 °F, which is 11 °C, the default unit.
                    assertEquals(provider.getSimpleName(), "11", text(view, R.id.tv_widget_temperature));
                    // Comparing against the place-zone format proves the device zone was not used.
                    assertEquals(placeDate.format(new Date()), text(view, R.id.tv_widget_date));
                    // The name is drawn within its view once laid out.
                    view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
                    // RemoteViews output is not laid out by the shadow, so it is measured and
                    // placed at 1000 × 700 before its text layout is read.
                    view.layout(0, 0, 1000, 700);
                    TextView name = view.findViewById(R.id.tv_widget_address_name);
                    assertEquals("Kiritimati", name.getText().toString());
                    // The first line's left edge, after scrolling, starts inside the view, so the
                    // name is visible.
                    assertTrue(name.getLayout().getLineLeft(0) - name.getScrollX() < name.getWidth());
                }
            }
        } finally {
            // Restores the zone even when an assertion fails, so later tests keep the device zone.
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void hourlyWidgetDrawsThePlaceAndPagesItsHours() {
        place(context, "Paris", 48.85, 2.35, 50.5);
        int id = create(WidgetProvider_4x4.class, 1)[0];
        // 50.5 °F rounds to 51, which is 11 °C.
        assertEquals("11", text(widgets.getViewFor(id), R.id.tv_widget_temperature));

        HourlyWidgetFactory hours = new HourlyWidgetFactory(context,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        hours.onCreate();
        // Row 4 of the first page is hour 4, which is 4 °C.
        assertEquals("4", text(row(hours.getViewAt(4)), R.id.tv_temp_max_item_widget_hourly));
        // A row tap asks the provider for the next page, which the factory shows on reload.
        Intent next = new Intent(context, WidgetProvider_4x4.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra("com.weather.today.forecast.channelWIDGET_ACTION", "com.weather.today.forecast.channel.WIDGET_HOURLY_NEXT");
        // Each broadcast is what a row tap sends. onDataSetChanged makes the factory reload with
        // the new page.
        for (int page = 1; page <= 9; page++) {
            new WidgetProvider_4x4().onReceive(context, next);
            hours.onDataSetChanged();
        }
        // Page 9 of 49 hours ends on the last hour, five rows: hours 44 to 48.
        assertEquals("44", text(row(hours.getViewAt(0)), R.id.tv_temp_max_item_widget_hourly));
        assertEquals("48", text(row(hours.getViewAt(4)), R.id.tv_temp_max_item_widget_hourly));
        // One more next after the last page wraps back to hour 0.
        new WidgetProvider_4x4().onReceive(context, next);
        hours.onDataSetChanged();
        assertEquals("0", text(row(hours.getViewAt(0)), R.id.tv_temp_max_item_widget_hourly));
    }

    @Test
    public void dailyListPagesToTheLastDay() {
        place(context, "Paris", 48.85, 2.35, 50.5);
        int id = create(WidgetProvider_4x3.class, 1)[0];
        DailyWidgetFactory days = new DailyWidgetFactory(context,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        days.onCreate();
        // Day 0 max is 32 °F, which is 0 °C. Its min is 14 °F, which is -10 °C.
        assertEquals("0", text(row(days.getViewAt(0)), R.id.tv_temp_max_item_widget_hourly));
        assertEquals("-10", text(row(days.getViewAt(0)), R.id.tv_temp_min_item_widget_hourly));
        new WidgetProvider_4x3().onReceive(context, new Intent(context, WidgetProvider_4x3.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra("com.weather.today.forecast.channelWIDGET_ACTION", "com.weather.today.forecast.channel.WIDGET_DAILY_NEXT"));
        days.onDataSetChanged();
        // Eight days: the second page is days 3 to 7.
        assertEquals("3", text(row(days.getViewAt(0)), R.id.tv_temp_max_item_widget_hourly));
        // Five rows per page, and eight days. The second page holds the last five, days 3 to 7.
        assertEquals("7", text(row(days.getViewAt(4)), R.id.tv_temp_max_item_widget_hourly));
        // Three days fill one page from the first.
        String key = WeatherUtils.getLocationKey(48.85, 2.35);
        WeatherEntity threeDays = ApplicationModules.getInstance().getWeatherData(context, key);
        // Removing days 3 to 7 leaves days 0 to 2. Saving it back makes the factory's next reload
        // read the shorter forecast.
        threeDays.getDaily().getData().subList(3, 8).clear();
        ApplicationModules.getInstance().saveWeatherData(context, key, threeDays);
        days.onDataSetChanged();
        assertEquals("0", text(row(days.getViewAt(0)), R.id.tv_temp_max_item_widget_hourly));
        assertEquals("2", text(row(days.getViewAt(2)), R.id.tv_temp_max_item_widget_hourly));
    }

    @Test
    public void transparentWidgetsDrawThePlacesTemperature() {
        place(context, "Paris", 48.85, 2.35, 50.5);
        // Eight transparent sizes. Each one is created and checked separately.
        Class[] transparent = {WidgetTransparentProvider_4x1.class, WidgetTransparentProvider_4x2.class,
                WidgetTransparentProvider_4x3.class, WidgetTransparentProvider_4x4.class, WidgetTransparentProvider_5x1.class,
                WidgetTransparentProvider_5x2.class, WidgetTransparentProvider_5x3.class, WidgetTransparentProvider_5x4.class};
        for (Class<? extends AppWidgetProvider> provider : transparent) {
            View view = widgets.getViewFor(create(provider, 1)[0]);
            // The provider's name is the message, so a failing size is named.
            assertEquals(provider.getSimpleName(), "11", text(view, R.id.tv_temp));
            assertEquals("Paris", text(view, R.id.tv_address_name));
        }
    }

    @Test
    public void nextAndPreviousCycleTheSavedPlaces() {
        place(context, "Paris", 48.85, 2.35, 50.5);
        place(context, "Lyon", 45.76, 4.83, 59);
        place(context, "Nice", 43.7, 7.27, 68);
        // Only the 4x2 receiver stays, so each tap's broadcast reaches one provider.
        onlyProvider(WidgetProvider_4x2.class);
        int id = create(WidgetProvider_4x2.class, 1)[0];
        // Five reads: three with next taps, then two with previous taps.
        String[] seen = new String[5];
        for (int i = 0; i < seen.length; i++) {
            View view = widgets.getViewFor(id);
            // 59 °F is 15 °C and 68 °F is 20 °C, so each entry pairs a name with its converted
            // temperature.
            seen[i] = text(view, R.id.tv_widget_address_name) + " " + text(view, R.id.tv_widget_temperature);
            view.findViewById(i < 3 ? R.id.iv_next_widget : R.id.iv_previous_widget).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Next wraps from the last place to the first, previous from the first to the last.
        assertEquals("Paris 11,Lyon 15,Nice 20,Paris 11,Nice 20",
                String.join(",", seen));
        // The body opens the app on the place shown.
        widgets.getViewFor(id).findViewById(R.id.rl_widget).performClick();
        // The fifth tap, previous from Nice, left the widget on Lyon, so the body opens the app
        // with Lyon.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Lyon", open.getStringExtra("KEY_LOCATION_WIDGET"));
    }

    @Test
    public void theClockFollowsTheTimeTick() {
        place(context, "Paris", 48.85, 2.35, 50.5);
        onlyProvider(WidgetProvider_4x2.class);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, WidgetProvider_4x2.class);
        // Installs the provider so the tick's redraw has a provider to update.
        widgets.addInstalledProvider(info);
        create(WidgetProvider_4x2.class, 1);
        // Clears earlier broadcasts so only what the tick causes is checked.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())));
    }

    @Test
    public void theLayoutFollowsTheHeightTier() throws Exception {
        // Heights in dp for the four layout tiers, one row per provider. The 4x2 tiers sit lower
        // than the 4x3 and 5x3 ones.
        int[][] heights = {{110, 200, 230, 280}, {180, 310, 350, 420}, {180, 310, 350, 420}};
        Object[][] providers = {
                {new WidgetTransparentProvider_4x2(), R.layout.view_widget_transparent_4x2, R.layout.view_widget_transparent_4x2_hl,
                        R.layout.view_widget_transparent_4x2_s8, R.layout.view_widget_transparent_4x2_note8},
                {new WidgetTransparentProvider_4x3(), R.layout.view_widget_transparent_4x3, R.layout.view_widget_transparent_4x3_hl,
                        R.layout.view_widget_transparent_4x3_s8, R.layout.view_widget_transparent_4x3_note8},
                {new WidgetTransparentProvider_5x3(), R.layout.view_widget_transparent_5x3, R.layout.view_widget_transparent_5x3_hl,
                        R.layout.view_widget_transparent_5x3_s8, R.layout.view_widget_transparent_5x3_note8}};
        for (int p = 0; p < providers.length; p++) {
            AppWidgetProvider provider = (AppWidgetProvider) providers[p][0];
            for (int tier = 0; tier < 4; tier++) {
                // A resize reports the widget's largest size in dp; the height picks the layout.
                Bundle options = new Bundle();
                // The width is fixed at 300 so that only the height varies between tiers.
                options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300);
                options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heights[p][tier]);
                // Widget id 1 with new options. The provider then picks a layout from the reported
                // height.
                provider.onAppWidgetOptionsChanged(context, AppWidgetManager.getInstance(context), 1, options);
                // getLayoutId(Context) is looked up by name and invoked on the same provider
                // instance, after each options change.
                assertEquals(provider.getClass().getSimpleName() + " at " + heights[p][tier], providers[p][tier + 1],
                        provider.getClass().getMethod("getLayoutId", Context.class).invoke(provider, context));
            }
        }
    }
}
