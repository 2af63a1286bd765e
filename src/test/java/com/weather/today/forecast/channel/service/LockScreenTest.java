/*
 * Robolectric tests for the lock screen that weather saving and a screen-on broadcast bring up.
 * Each case saves a place and a cached forecast, sends ACTION_SCREEN_ON to the receiver that
 * creating ServiceLockScreen registers, and reads which service the broadcast started. The first
 * test builds LockScreen from that intent, reads its overlay from the window manager, and drags
 * across the unlock bar. The second test covers the cases where screen-on starts nothing: toggle
 * off, phone ringing, and no saved place. It also checks that a ring after CallHelper registers
 * stops LockScreen. NotificationsTest reuses savePlace.
 */
package com.weather.today.forecast.channel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bisoft.live.weather.R;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.database.Preference;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.Location.Geometry;
import com.weather.today.forecast.channel.models.Location.Location;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;
import com.weather.today.forecast.channel.utils.CallHelper;
import com.weather.today.forecast.channel.utils.WeatherUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    /** A cached forecast: 68 °F now (20 °C), 59..77 °F today. */
    static final String FORECAST = "{\"timezone\":\"Europe/Paris\",\"offset\":1,"
            + "\"currently\":{\"summary\":\"Clear\",\"icon\":\"clear-day\",\"temperature\":68},"
            + "\"hourly\":{\"data\":[{\"time\":1700000000,\"summary\":\"Clear\",\"icon\":\"clear-day\",\"temperature\":68}]},"
            + "\"daily\":{\"data\":[{\"time\":1699916400,\"moonPhase\":0.5,\"temperatureMin\":59,\"temperatureMax\":77}]}}";

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Stores "Paris" as the first place and caches FORECAST for it. The key is the literal
     * "48.85,2.35", the same latitude and longitude as the geometry. The update time is set to the
     * current clock before saving, so the cached entry carries a current timestamp.
     */
    static void savePlace(Context context) {
        Address address = new Address("Paris", false);
        address.setGeometry(new Geometry(new Location(48.85, 2.35)));
        Preference.addDataBase(context, address);
        WeatherEntity entity = WeatherUtils.parseWeather(FORECAST);
        entity.setUpdatedTime(System.currentTimeMillis());
        ApplicationModules.getInstance().saveWeatherData(context, "48.85,2.35", entity);
    }

    @Before
    public void setUp() {
        // The overlay permission reads as granted, so the lock screen's window can be added under
        // Robolectric.
        ShadowSettings.setCanDrawOverlays(true);
        // The keeper registers the receiver for screen on/off, as the lock toggles start it.
        Robolectric.buildService(ServiceLockScreen.class).create();
    }

    /**
     * Started services are cleared first so the returned intent can only come from this broadcast.
     * Idling the main looper delivers the broadcast to the registered receiver. The result is null
     * when the receiver started nothing.
     */
    private Intent screenOn() {
        shadowOf(context).clearStartedServices();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(context).getNextStartedService();
    }

    /**
     * Every view added through the window manager, in the order added. The tests take the last one
     * as the overlay LockScreen just added.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void screenOnShowsTheFirstPlaceAndSlidingTheBarUnlocks() {
        savePlace(context);
        // The lock screen toggle must be on, or screen-on starts nothing (see the second test).
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
        Intent start = screenOn();
        assertEquals(LockScreen.class.getName(), start.getComponent().getClassName());

        // The service is created with the exact intent the receiver sent. The idle lets it inflate
        // and add its overlay.
        ServiceController<LockScreen> lock = Robolectric.buildService(LockScreen.class, start).create();
        shadowOf(Looper.getMainLooper()).idle();
        View overlay = windows().get(windows().size() - 1);
        assertEquals("Paris", ((TextView) overlay.findViewById(R.id.tv_address_lock)).getText().toString());
        // 68 °F is exactly 20 °C ((68 - 32) / 1.8), and the overlay shows it without a unit sign.
        assertEquals("20", ((TextView) overlay.findViewById(R.id.tv_temperature_lock)).getText().toString());

        View bar = overlay.findViewById(R.id.iv_unlock);
        long now = SystemClock.uptimeMillis();
        // Both touch points sit on the bar's vertical middle. Only x changes, from the left edge
        // to the full width, 300 ms apart, which makes a drag across the whole bar.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, bar.getWidth(), y, 0));
        // The completed drag makes the service stop itself.
        assertTrue(shadowOf(lock.get()).isStoppedBySelf());
        // Destroying the service takes its overlay out of the window manager.
        lock.destroy();
        assertTrue(!windows().contains(overlay));
    }

    @Test
    public void noLockScreenWhenTurnedOffWithoutPlaceOrWhileThePhoneRings() {
        savePlace(context);
        // A saved place alone is not enough: with KEY_LOCK_SCREEN never set, screen-on starts no
        // service.
        assertNull(screenOn());

        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
        // READ_PHONE_STATE is granted so that the call state set on the TelephonyManager shadow is
        // readable by the code under test.
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // With the toggle on and a place saved, a ringing phone still keeps the lock screen from
        // starting.
        assertNull(screenOn());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Back to idle, the same broadcast starts LockScreen.
        assertEquals(LockScreen.class.getName(), screenOn().getComponent().getClassName());

        // A call coming in while the lock screen shows takes it away.
        while (shadowOf(context).getNextStoppedService() != null) {
        }
        // The empty loop above drains every stop recorded so far, so the next stopped service read
        // below can only come from this ring. Registering CallHelper makes it follow call state
        // changes.
        CallHelper.getInstance().register(context);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(LockScreen.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Removing index 0 leaves no saved place, so with the toggle on and the phone idle,
        // screen-on still starts nothing.
        Preference.removeDataBase(context, 0);
        assertNull(screenOn());
    }
}
