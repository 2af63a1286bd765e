/*
 * Drives MainActivity's drawer, its unit dialog and the first-run SettingActivity under
 * Robolectric, and checks what each control changes: the activity it starts, the preference it
 * stores, the text on the pager page in view and the home background. StubServers runs for the
 * whole class, and waitFor pumps the paused main looper while network threads finish, so tests can
 * block until weather shows. openApp takes the first-run path into MainActivity, while
 * openRemembered stores KEY_REMEMBER and skips it. The drawer is reached through the static
 * MainActivity.drawerFragment.
 */
package com.weather.today.forecast.channel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bisoft.live.weather.R;
import com.weather.today.forecast.channel.MainActivity;
import com.weather.today.forecast.channel.activities.MyLocationActivity;
import com.weather.today.forecast.channel.activities.SettingActivity;
import com.weather.today.forecast.channel.custom.UnitSettingsDialog;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.models.Location.Location;
import com.weather.today.forecast.channel.news.WeatherNewsManager;
import com.weather.today.forecast.channel.radar.RadarActivity;
import com.weather.today.forecast.channel.utils.BackgroundUtils;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.widget_guide.AppWidgetsGuideActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class DrawerSettingsTest {

    /**
     * Started once for the whole class and stopped after its last test, so openApp's IP lookup and
     * the weather loads are answered by StubServers in every test.
     */
    @BeforeClass
    public static void startStandIns() {
        StubServers.start();
    }

    @AfterClass
    public static void stopStandIns() {
        StubServers.stop();
    }

    /** Runs the main looper, and waits for the network threads, until the condition holds (at most 20 s). */
    public static boolean waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time and is checked only after the condition fails, so a
        // condition that already holds returns true without idling, and one that never holds
        // returns false after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Each round moves the main looper's clock 100 ms forward and runs what fell due, then
            // sleeps 20 ms of real time so background threads can post their results; five rounds
            // advance the looper 500 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return true;
    }

    /** The text of the shown page's view with this id ("" while no page shows). */
    public static String pageText(Activity main, int id) {
        // A child counts as shown when its left edge equals the pager's scroll offset: with pages
        // at left 0 and 1080 and scrollX 1080, the second is read. The found view must be a
        // TextView, and the empty result is what the waitFor loops treat as not loaded yet.
        ViewGroup pager = main.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX() && page.findViewById(id) != null) {
                return ((TextView) page.findViewById(id)).getText().toString();
            }
        }
        return "";
    }

    /**
     * First run as the launcher opens it: the settings screen takes its units from the IP lookup's
     * country (the stand-in places this machine in New York), Done opens the main screen, which
     * runs until its first page shows weather.
     */
    public static ActivityController<MainActivity> openApp() {
        // The temperature toggle turning checked signals that the looked-up country's units were
        // applied; Robolectric records the intent Done starts instead of launching it, and that
        // intent is then used to build MainActivity.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(waitFor(((ToggleButton) setting.findViewById(R.id.tgTemperature_setting))::isChecked));
        setting.findViewById(R.id.tvDone).performClick();
        Intent next = shadowOf(setting).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        // An empty temperature on the page in view means weather hasn't rendered yet.
        assertTrue(waitFor(() -> !pageText(controller.get(), R.id.tvTemperature).isEmpty()));
        return controller;
    }

    /**
     * KEY_REMEMBER must hold the string "true" before MainActivity is built;
     * settingsApplyOnlyOnceSetupIsRemembered shows that settings aren't saved without it. The
     * start-up permission intent is consumed so that a later getNextStartedActivity yields only
     * what a drawer click starts.
     */
    private static MainActivity openRemembered() {
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The location permission request made at start.
        shadowOf(main).getNextStartedActivity();
        return main;
    }

    /**
     * Idles after the click so posted handling runs, and returns null if the click started no
     * activity.
     */
    private static Intent clickAndGetStarted(MainActivity main, int item) {
        MainActivity.drawerFragment.getView().findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void drawerItemsOpenWhatTheyName() {
        MainActivity main = openRemembered();
        assertEquals(MyLocationActivity.class.getName(), clickAndGetStarted(main, R.id.llLocation).getComponent().getClassName());
        assertEquals(RadarActivity.class.getName(), clickAndGetStarted(main, R.id.llWeatherRadar).getComponent().getClassName());
        assertEquals(AppWidgetsGuideActivity.class.getName(), clickAndGetStarted(main, R.id.ll_weather_widgets).getComponent().getClassName());
        // The feedback row starts a wrapper whose EXTRA_INTENT holds the mail intent, so the
        // action and the subject prefix are checked on the inner one.
        Intent mail = clickAndGetStarted(main, R.id.llfeedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(main.getString(R.string.feedback_mail_sub_str)));

        // Unit settings starts no activity; it adds a fragment tagged "dialog" after posted work,
        // hence the wait.
        MainActivity.drawerFragment.getView().findViewById(R.id.ll_unit_settings).performClick();
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null));
    }

    @Test
    public void fahrenheitToggleWindUnitAndHiddenBackgroundRedrawTheOpenPage() {
        MainActivity main = openApp().get();
        // New York's units came from the first run: °F and mph.
        assertEquals("F", pageText(main, R.id.tvTypeTemperature));
        assertTrue(pageText(main, R.id.tv_rain_probability).endsWith(main.getString(R.string.distance_mi)));
        String fahrenheit = pageText(main, R.id.tvTemperature);
        // The toggle rerenders the page in Celsius after an idle and stores the choice as the
        // string "false"; only a change in the number is checked.
        main.findViewById(R.id.tgTemperature).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("C", pageText(main, R.id.tvTypeTemperature));
        assertNotEquals(fahrenheit, pageText(main, R.id.tvTemperature));
        assertEquals("false", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", main));

        main.findViewById(R.id.ll_unit_settings).performClick();
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null));
        View dialog = ((UnitSettingsDialog) main.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        dialog.findViewById(R.id.rl_distance_format).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestDialog returns the distance choice list, a MaterialDialog separate from the
        // fragment's dialog, because it was shown last.
        MaterialDialog choices = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Adapter position 3 is the entry the check below expects to render as knots; Done then
        // applies it to the open page and removes the fragment.
        choices.getRecyclerView().findViewHolderForAdapterPosition(3).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.btn_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pageText(main, R.id.tv_rain_probability).endsWith(main.getString(R.string.distance_knot)));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));

        // Hide background on, then off: the background is the page on screen's, not another page's.
        View hideBackground = MainActivity.drawerFragment.getView().findViewById(R.id.tg_hide_bg);
        // Hiding swaps ivHome to nobg at once, with no idle needed.
        hideBackground.performClick();
        assertEquals(R.drawable.nobg, shadowOf(((ImageView) main.findViewById(R.id.ivHome)).getDrawable()).getCreatedFromResId());
        hideBackground.performClick();
        // The expected background is derived from the weather cached for the current address's
        // coordinates, so the check follows the shown place's icon rather than a fixed resource.
        Location shown = ApplicationModules.getCurrentAddress(main).getGeometry().getLocation();
        String icon = ApplicationModules.getInstance().getWeatherData(main,
                WeatherUtils.getLocationKey(shown.getLat(), shown.getLng())).getCurrently().getIcon();
        assertEquals(BackgroundUtils.getBackgroundResource(icon),
                shadowOf(((ImageView) main.findViewById(R.id.ivHome)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void settingsApplyOnlyOnceSetupIsRemembered() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tgTemperature).performClick();
        // Without KEY_REMEMBER the toggle still clicks but stores nothing, so the key reads back
        // as the empty string.
        assertEquals("", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", main));

        // With it set, SettingActivity starts MainActivity during setup and finishes itself.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", main);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setting.isFinishing());
    }

    @Test
    public void lockScreenOffIsConfirmedAndFollowsTheUnlockBroadcast() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = openRemembered();
        ToggleButton lock = main.findViewById(R.id.tg_lock_screen);
        lock.performClick();
        // Turning the lock screen on asks nothing: the preference and the home icon change right
        // after the click.
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", main));
        ImageView homeLock = main.findViewById(R.id.iv_lock_home);
        assertEquals(R.drawable.ic_lock_home, shadowOf(homeLock.getDrawable()).getCreatedFromResId());

        // The lock screen's own switch turns it off and tells the drawer.
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, main);
        main.sendBroadcast(new Intent("com.weather.today.forecast.channel.unlock"));
        // The idle delivers the broadcast, after which the drawer toggle shows off and a click
        // turns the lock screen on again.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lock.isChecked());
        lock.performClick();
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", main));

        lock.performClick();
        // Turning it off asks first: the negative button leaves both toggle and preference on,
        // while the positive one clears the preference and swaps the home icon.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lock.isChecked());
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", main));

        lock.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", main));
        assertEquals(R.drawable.ic_unlock_home, shadowOf(homeLock.getDrawable()).getCreatedFromResId());

        // The main screen's lock button turns it on again and the drawer follows.
        main.findViewById(R.id.ll_lock_home).performClick();
        assertTrue(lock.isChecked());
    }

    @Test
    public void weatherNewsOffIsConfirmedUnlessOpenedFromTheNews() {
        MainActivity main = openRemembered();
        ToggleButton news = main.findViewById(R.id.tg_daily_weather_news);
        assertTrue(news.isChecked());
        // Turning news off keeps the toggle checked while a MaterialDialog asks; in this dialog
        // the negative action is the one that turns the feature off.
        news.performClick();
        assertTrue(news.isChecked());
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        confirm.getActionButton(DialogAction.NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(news.isChecked());
        assertFalse(WeatherNewsManager.isWeatherNewsSupported(main));

        news.performClick();
        assertTrue(WeatherNewsManager.isWeatherNewsSupported(main));
        // With openSettingsRequested set directly, the off click asks nothing, so the latest
        // dialog is still the earlier confirm.
        main.openSettingsRequested = true;
        news.performClick();
        assertFalse(WeatherNewsManager.isWeatherNewsSupported(main));
        assertEquals(confirm, ShadowDialog.getLatestDialog());
    }
}
