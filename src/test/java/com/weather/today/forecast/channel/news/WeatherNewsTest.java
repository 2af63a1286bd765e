/*
 * Exercises the daily weather news card: enabling it starts ScreenService, a screen-on broadcast
 * makes that start GetDataService, which shows WeatherNewsDialog from the cached forecast, and the
 * card's banner, turn-off hint, empty-forecast close and settings link are each checked. savePlace
 * runs before each test, storing Paris as a saved address with a forecast under its coordinates
 * and marking no screen of the app as open. Robolectric records started services rather than
 * running them, so tests build them by hand from the started intents.
 */
package com.weather.today.forecast.channel.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bisoft.live.weather.R;
import com.google.android.gms.ads.AdView;
import com.weather.today.forecast.channel.BaseApplication;
import com.weather.today.forecast.channel.MainActivity;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.database.Preference;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.Location.Geometry;
import com.weather.today.forecast.channel.models.Location.Location;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;
import com.weather.today.forecast.channel.utils.WeatherUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WeatherNewsTest {

    /** A cached forecast: 68 °F now (20 °C), 59..77 °F today. */
    private static final String FORECAST = "{\"timezone\":\"Europe/Paris\",\"offset\":1,"
            + "\"currently\":{\"summary\":\"Clear\",\"icon\":\"clear-day\",\"temperature\":68},"
            + "\"hourly\":{\"data\":[]},"
            + "\"daily\":{\"data\":[{\"time\":1699916400,\"temperatureMin\":59,\"temperatureMax\":77}]}}";

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void savePlace() {
        BaseApplication.activityPaused(); // no screen of the app is open when the card shows
        Address address = new Address("Paris", false);
        address.setGeometry(new Geometry(new Location(48.85, 2.35)));
        Preference.addDataBase(context, address);
        WeatherEntity entity = WeatherUtils.parseWeather(FORECAST);
        entity.setUpdatedTime(System.currentTimeMillis());
        // The cache key "48.85,2.35" is the saved address's latitude and longitude.
        ApplicationModules.getInstance().saveWeatherData(context, "48.85,2.35", entity);
    }

    private Intent screenOn() {
        // Clearing first means only a service started by this broadcast is returned, or null when
        // none is, which is how a later screen-on is shown to load nothing.
        shadowOf(context).clearStartedServices();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(context).getNextStartedService();
    }

    private Dialog showCard() {
        new WeatherNewsDialog().show(context, null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstScreenOnOfTheDayShowsTheCardWithThePlacesTemperature() {
        WeatherNewsManager.setWeatherNewsEnabled(context, true);
        Intent keeper = shadowOf(context).getNextStartedService();
        assertEquals(ScreenService.class.getName(), keeper.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(ScreenService.class, keeper).create().startCommand(0, 1);

        Intent load = screenOn();
        assertEquals(GetDataService.class.getName(), load.getComponent().getClassName());
        // Creating GetDataService is enough to put the card up.
        Robolectric.buildService(GetDataService.class, load).create();
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(card.isShowing());
        assertEquals("Paris", ((TextView) card.findViewById(R.id.tv_address_name)).getText().toString());
        // (68 − 32) × 5 / 9 = 20, shown in Celsius.
        assertEquals("20", ((TextView) card.findViewById(R.id.tvTemperature)).getText().toString());
        assertEquals("C", ((TextView) card.findViewById(R.id.tvTypeTemperature)).getText().toString());
        // The banner requested after the card opened, and each retry's, goes into the card.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((ViewGroup) card.findViewById(R.id.ll_ads_weather_news)).getChildAt(0) instanceof AdView);

        card.findViewById(R.id.btn_got_it).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(card.isShowing());
        // Once the card is dismissed with Got it, a further screen-on starts no service.
        assertNull(screenOn());
    }

    @Test
    public void turnOffHintShowsForTheFirstTenCards() {
        // Each show counts once, so cards one to ten show the hint and the eleventh hides it.
        for (int i = 0; i < 10; i++) {
            assertEquals(View.VISIBLE, showCard().findViewById(R.id.ll_turn_off_feature).getVisibility());
        }
        assertEquals(View.GONE, showCard().findViewById(R.id.ll_turn_off_feature).getVisibility());
    }

    @Test
    public void aCardWithoutTodaysForecastClosesAndTellsItsListener() {
        // The regex removes the only daily entry, leaving the card without a forecast for today;
        // it must close itself and call the listener given to show, recorded through a one-element
        // array the lambda can write.
        WeatherEntity entity = WeatherUtils.parseWeather(FORECAST.replaceAll("\\{\"time.*77\\}", ""));
        ApplicationModules.getInstance().saveWeatherData(context, "48.85,2.35", entity);
        boolean[] told = {false};
        new WeatherNewsDialog().show(context, dialog -> told[0] = true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(told[0]);
    }

    @Test
    public void theOverlayCardHoldsItsBanner() {
        DailyNewsDIalogActivity card = Robolectric.buildActivity(DailyNewsDIalogActivity.class).create().get();
        assertTrue(card.llAdsWeatherNews.getChildAt(0) instanceof AdView);
    }

    @Test
    public void appSettingsLinkOpensTheMainScreenAtTheSettings() {
        // The card closes and MainActivity is started, recorded on the application, with
        // OPEN_APP_SETTINGS set.
        Dialog card = showCard();
        card.findViewById(R.id.tv_link_app_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(card.isShowing());
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.hasExtra("OPEN_APP_SETTINGS"));
    }
}
