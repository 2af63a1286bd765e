/*
 * Robolectric tests for WidgetService: refreshing a place's weather and the half-hourly redraw.
 * Before each test, only the WidgetProvider_4x2 receiver is kept and its provider is installed.
 * Paris is saved with no cached weather, and two widgets are created. The refresh test taps each
 * widget's refresh button. It then runs the work that tap enqueues through onHandleWork and polls
 * until StubServers' response is drawn. The redraw test advances the main looper 30 minutes and
 * looks for an APPWIDGET_UPDATE broadcast.
 */
package com.weather.today.forecast.channel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bisoft.live.weather.R;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.database.Preference;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.Location.Geometry;
import com.weather.today.forecast.channel.models.Location.Location;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.widgets.WidgetProvider_4x2;
import com.weather.today.forecast.channel.widgets.WidgetsTest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class WidgetServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;
    /**
     * Ids of the two widgets created in placeAWidget, in creation order.
     */
    private int[] ids;

    @BeforeClass
    public static void startServers() {
        StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    @Before
    public void placeAWidget() {
        // The providers' AsyncTasks run inline, so their results arrive on the next idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Other widget receivers are unregistered so broadcasts reach only the 4x2 provider.
        WidgetsTest.onlyProvider(WidgetProvider_4x2.class);
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, WidgetProvider_4x2.class);
        // Installing the provider's info lets the manager report it among installed providers.
        widgets.addInstalledProvider(info);
        Address paris = new Address("Paris", false);
        paris.setGeometry(new Geometry(new Location(48.85, 2.35)));
        // No forecast is cached for Paris, so both widgets start with "--".
        Preference.addDataBase(context, paris);
        ids = widgets.createWidgets(WidgetProvider_4x2.class, R.layout.view_widget_4x2, 2);
        // Lets the providers' first update draw the new widgets.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refreshFetchesTheWeatherAndRedrawsTheWidget() throws Exception {
        // The key the app stores Paris's weather under. It is passed to the service and used to
        // read the saved result.
        String key = WeatherUtils.getLocationKey(48.85, 2.35);
        for (int id : ids) {
            assertEquals("--", text(id, R.id.tv_widget_temperature));
            widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // After a tap, each widget shows its spinner while waiting on the place.
            assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        }

        // The work the refresh tap enqueued.
        WidgetService service = Robolectric.buildService(WidgetService.class).create().get();
        // The extras name the refresh action and the place key.
        service.onHandleWork(new Intent()
                .putExtra("com.weather.today.forecast.channelWIDGET_REFRESH", "com.weather.today.forecast.channelWIDGET_REFRESH")
                .putExtra("ADDRESS_ENTITY_ID", key));
        // The fetch may finish on another thread. This polls for up to 100 × 50 ms = 5 s, idling
        // the main looper each time so posted redraws apply.
        for (int i = 0; i < 100 && text(ids[0], R.id.tv_widget_temperature).equals("--"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        WeatherEntity saved = ApplicationModules.getInstance().getWeatherData(context, key);
        assertNotNull(saved);
        // Both widgets waiting on the place show its temperature and stop their spinners.
        for (int id : ids) {
            // Mirrors the widget's rounding: round the °F, convert to °C, round again. For
            // example, 50.5 gives 51, which is 10.56 °C, shown as "11".
            assertEquals(String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(saved.getCurrently().getTemperature())))),
                    text(id, R.id.tv_widget_temperature));
            assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        }
    }

    @Test
    public void theServiceRedrawsTheWidgetsEveryHalfHour() {
        Robolectric.buildService(WidgetService.class).create();
        // Earlier broadcasts are dropped so only those from the next half hour count.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // Advances the main looper's clock by 30 minutes, running every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        boolean redrawn = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            redrawn |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction());
        }
        assertTrue(redrawn);
    }

    private String text(int id, int viewId) {
        return ((android.widget.TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString();
    }
}
