/*
 * Robolectric tests for the ongoing notification (id 1122) and the daily notification (id 1100).
 * In the fetch cases, Cairo is saved with no cached weather. The services then fetch from
 * StubServers, which are started once per class, and the test polls until the notification posts.
 * It compares the text with the weather the app saved. In the other cases the Paris forecast from
 * LockScreenTest.savePlace is cached, so the text is checked exactly. The daily cases use
 * setLocalTime to shift the JVM default time zone so the local clock reads a chosen minute.
 * tearDown restores the zone captured at construction.
 */
package com.weather.today.forecast.channel.service;

import static com.weather.today.forecast.channel.fragments.DrawerSettingsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bisoft.live.weather.R;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.database.Preference;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.Location.Geometry;
import com.weather.today.forecast.channel.models.Location.Location;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;
import com.weather.today.forecast.channel.receiver.AlarmOngoingNotification;
import com.weather.today.forecast.channel.utils.NotificationHelper;
import com.weather.today.forecast.channel.utils.WeatherUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.TimeZone;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    /**
     * Captured before any test changes it, because setLocalTime replaces the process-wide default
     * zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Moves the device zone so that the local time now is hour:minute (and some seconds). */
    private static void setLocalTime(int hour, int minute) {
        long day = 24 * 3600000L;
        // Target minute of the day in ms, minus the current UTC time within the day. floorMod
        // keeps this in [0, day). Adding 59999 before dividing rounds up to whole minutes, and %
        // 1440 folds a round-up to 24:00 back to 0. Example: UTC 05:00:30, target 07:01 gives 2 h
        // 0 m 30 s, rounded up to 121 minutes. That is GMT+02:01, so the local time is 07:01:30.
        long offset = (Math.floorMod((hour * 60 + minute) * 60000L - System.currentTimeMillis() % day, day) + 59999) / 60000L % 1440;
        // Only positive offsets are produced, from GMT+00:00 to GMT+23:59. Because of the
        // round-up, the local time lands 0 to 59 seconds past the requested minute.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", offset / 60, offset % 60)));
    }

    @BeforeClass
    public static void startServers() {
        // One server start serves every test in the class.
        StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    /** Cairo as the first place, with no weather cached for it. */
    private void saveCairo() {
        // With no forecast cached under Cairo's key, any temperature shown must come from a fetch.
        Address address = new Address("Cairo, Egypt", false);
        address.setGeometry(new Geometry(new Location(30.0444, 31.2357)));
        Preference.addDataBase(context, address);
    }

    /** Runs the main looper until the notification is posted, for at most 20 s. */
    private Notification awaitNotification(int id) {
        // The fetch completes later, so the notification is polled for instead of read once.
        waitFor(() -> shadowOf(notifications).getNotification(id) != null);
        return shadowOf(notifications).getNotification(id);
    }

    /** The stand-in's weather for Cairo as the app saved it, in °C as the notifications write it. */
    private String cairoCelsius() {
        // Reads the entry the fetch stored under Cairo's coordinates as text. The zone check
        // confirms it is the Cairo response.
        WeatherEntity saved = ApplicationModules.getInstance().getWeatherData(context, "30.0444,31.2357");
        assertEquals("Africa/Cairo", saved.getTimezone());
        // Builds the expected prefix, the rounded Celsius value then "°C (". The summary follows
        // in parentheses, as in "20°C (Clear)".
        return Math.round(WeatherUtils.toCelsius(saved.getCurrently().getTemperature())) + "°C (";
    }

    @Test
    public void ongoingNotificationFetchesTheFirstPlaceWithoutCachedWeather() {
        saveCairo();
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, context);
        Intent start = new Intent(context, NotificationService.class);
        // AsyncTask background work runs inline on the calling thread instead of on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Building the service only runs onCreate, so the intent is handed to onHandleIntent
        // directly.
        Robolectric.buildService(NotificationService.class, start).create().get().onHandleIntent(start);
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so their
        // TextViews can be read.
        View content = awaitNotification(1122).contentView.apply(context, new FrameLayout(context));
        String text = ((TextView) content.findViewById(R.id.tv_temperature_second)).getText().toString();
        assertTrue(text, text.startsWith(cairoCelsius()));
        assertEquals("Cairo, Egypt", ((TextView) content.findViewById(R.id.tv_address_second)).getText().toString());
    }

    @Test
    public void dailyNotificationFetchesTheFirstPlaceWithoutCachedWeather() {
        saveCairo();
        // 07:01 local time falls inside hour 7, the hour the alarm intent carries.
        setLocalTime(7, 1);
        Intent fire = new Intent(context, AlarmService.class).putExtra("HOUR_OF_DAY", 7);
        Robolectric.buildService(AlarmService.class, fire).create().get().onHandleIntent(fire);
        Notification notification = awaitNotification(1100);
        assertEquals("Cairo, Egypt", shadowOf(notification).getContentTitle().toString());
        String text = shadowOf(notification).getContentText().toString();
        assertTrue(text, text.startsWith(cairoCelsius()));
    }

    @Test
    public void ongoingNotificationShowsTheFirstPlaceInTheChosenUnit() {
        LockScreenTest.savePlace(context);
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, context);
        // The Fahrenheit setting is stored as the string "true", not as a boolean.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        // Showing the ongoing notification schedules an alarm aimed at AlarmOngoingNotification
        // and starts a service. Both are checked below.
        NotificationHelper.showOngoingNotification(context);
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmOngoingNotification.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The service start that showOngoingNotification recorded is replayed through
        // NotificationService.
        Intent start = shadowOf(context).getNextStartedService();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildService(NotificationService.class, start).create().get().onHandleIntent(start);
        // Idling runs the main-thread part of the work so the notification gets posted.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(notifications).getNotification(1122);
        View content = notification.contentView.apply(context, new FrameLayout(context));
        // In Fahrenheit, the cached 68 °F is shown unconverted.
        assertEquals("68°F (Clear)", ((TextView) content.findViewById(R.id.tv_temperature_second)).getText().toString());
        assertEquals("Paris", ((TextView) content.findViewById(R.id.tv_address_second)).getText().toString());
        assertEquals(R.drawable.temp_image_f, notification.getSmallIcon().getResId());
        // The icon level carries the shown temperature, 68.
        assertEquals(68, notification.iconLevel);

        // Cancelling removes both the posted notification and the repeating alarm.
        NotificationHelper.cancelOngoingNotification(context);
        assertNull(shadowOf(notifications).getNotification(1122));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void dailyNotificationIsScheduledForItsHourAndPostsOnceThatDay() {
        LockScreenTest.savePlace(context);
        // At 07:02 local, the scheduled trigger checked below is 07:00, not a time relative to
        // now.
        setLocalTime(7, 2);
        NotificationHelper.enableDailyNotification(context);
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // The alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        // The alarm's intent carries the hour it was set for. AlarmService reads it back.
        assertEquals(7, fire.getIntExtra("HOUR_OF_DAY", -1));

        AlarmService service = Robolectric.buildService(AlarmService.class, fire).create().get();
        service.onHandleIntent(fire);
        Notification notification = shadowOf(notifications).getNotification(1100);
        assertEquals("Paris", shadowOf(notification).getContentTitle().toString());
        // 68 °F from the cached forecast becomes 20 °C, the default unit.
        assertEquals("20°C (Clear)", shadowOf(notification).getContentText().toString());

        notifications.cancelAll();
        // After the first post is cancelled, a second run on the same day posts nothing.
        service.onHandleIntent(fire);
        assertNull(shadowOf(notifications).getNotification(1100));

        // Disabling the daily notification also removes its alarm.
        NotificationHelper.disableDailyNotification(context);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void dailyNotificationStaysAwayOutsideItsHour() {
        LockScreenTest.savePlace(context);
        Intent fire = new Intent(context, AlarmService.class).putExtra("HOUR_OF_DAY", 7);
        // One service instance is reused while the clock moves, so the outcome depends on the
        // local time at each call.
        AlarmService service = Robolectric.buildService(AlarmService.class, fire).create().get();
        setLocalTime(7, 6);
        // At 07:06 and at 06:59 nothing is posted, even though the intent says hour 7.
        service.onHandleIntent(fire);
        setLocalTime(6, 59);
        service.onHandleIntent(fire);
        assertNull(shadowOf(notifications).getNotification(1100));
        setLocalTime(7, 4);
        service.onHandleIntent(fire);
        // At 07:04 the same intent posts the Paris forecast.
        assertEquals("20°C (Clear)", shadowOf(shadowOf(notifications).getNotification(1100)).getContentText().toString());
    }
}
