/*
 * Builds the side drawer of the main screen. It holds navigation rows that close the drawer and
 * then report a position to the host activity, open another screen, send an email or show a
 * dialog, plus toggles for units, time format, lock screen, notifications, weather news and
 * background image. setupViews loads each toggle from stored preferences, or from a stored
 * Settings object, before attaching listeners that write changes back through PreferenceHelper and
 * tell other parts of the app to refresh. The lock screen toggle is also set from outside: by a
 * broadcast, by onLockChanged and by onResume, each guarded with ignoreToggleEvents.
 */
package com.weather.today.forecast.channel.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bisoft.live.weather.R;
import com.google.gson.reflect.TypeToken;
import com.tohsoft.lib.EmailHelper;
import com.weather.today.forecast.channel.AppConfig;
import com.weather.today.forecast.channel.MainActivity;
import com.weather.today.forecast.channel.custom.UnitSettingsDialog;
import com.weather.today.forecast.channel.utils.AppUtils;
import com.weather.today.forecast.channel.utils.NotificationAccess;
import com.weather.today.forecast.channel.utils.NotificationHelper;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.utils.CallHelper;
import com.weather.today.forecast.channel.utils.IntentHelper;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.models.Event;
import com.weather.today.forecast.channel.models.Settings;
import com.weather.today.forecast.channel.news.WeatherNewsManager;
import com.weather.today.forecast.channel.service.ServiceLockScreen;
import com.weather.today.forecast.channel.weather.AdHolder;
import com.weather.today.forecast.channel.weather.listeners.LocationListener;
import com.weather.today.forecast.channel.widget_guide.AppWidgetsGuideActivity;

import java.lang.reflect.Type;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The host activity must implement NavigationDrawerCallbacks, which onAttach checks, and must be a
 * MainActivity, because onCreate casts it. setUp must be called with the drawer layout and toolbar
 * before the drawer is used.
 */
public class NavigationDrawerFragment extends BaseWeatherFragment implements View.OnClickListener, LocationListener {
    /**
     * Static and assigned by setUp, so every instance shares it. closeDrawer and selectItem skip
     * closing while it is null, but the llLocation branch of onClick calls it directly.
     */
    public static DrawerLayout drawerLayout;
    public static View drawerContainer;
    /**
     * Static and created in setUp. onOptionsItemSelected uses it without a null check, so setUp
     * must run before menu items are handled.
     */
    private static ActionBarDrawerToggle drawerToggle;
    private NavigationDrawerCallbacks callbacks;
    /**
     * Defaults to 1, the position the Home row sends; the Location row sends 0. It is kept across
     * recreation through onSaveInstanceState and onCreate.
     */
    private int selectedPosition = 1;
    /**
     * Loaded from default SharedPreferences in onCreate and set to true, and persisted, the first
     * time the drawer opens.
     */
    private boolean navigationLearned;
    /**
     * Decides whether the notification toggles are clickable at setup and whether their handlers
     * act or only show a toast.
     */
    private NotificationAccess notificationChecker;
    /**
     * Set through setListener. The lock screen paths call it without a null check, so it must be
     * set before the lock toggle is used.
     */
    private LocationListener listener;
    private ToggleButton temperatureToggle, timeFormatToggle, lockScreenToggle, notificationToggle,
            ongoingNotificationToggle, weatherNewsToggle, hideBgToggle;
    // Set before changing the lock screen toggle from code so its listener skips that change
    private boolean ignoreToggleEvents = false;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private MainActivity activity;
    private View rootView, fullVersionView;
    private String lockSource;
    private BroadcastReceiver settingsReceiver;

    {
        // Fires on the unlock action registered in onCreate. It re-reads the lock screen and daily
        // notification flags and mirrors them in their toggles.
        settingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Raised so onLockScreenChanged swallows this change instead of opening the
                // confirm dialog or starting the service. That handler clears the flag itself when
                // it runs, and the reset below covers the case where the state was already equal
                // and no event fired.
                ignoreToggleEvents = true;
                lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
                // The notification handler does not check the flag, so a change here runs
                // onNotificationChanged, which turns the daily notification on or off and saves
                // the same value again.
                notificationToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
                ignoreToggleEvents = false;
            }
        };
    }

    public void setListener(LocationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads every toggle except temperature and time format when the fragment returns to the
        // foreground. Only the lock screen handler honours the guard; the handlers of the other
        // toggles run normally if their state changes.
        ignoreToggleEvents = true;
        notificationToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        // Reflects WeatherNewsManager's current state, not a preference key.
        weatherNewsToggle.setChecked(WeatherNewsManager.isWeatherNewsSupported(getContext()));
        hideBgToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", getActivity()));
        ignoreToggleEvents = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notificationChecker = new NotificationAccess(getContext());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // false when the key has never been written.
        navigationLearned = sp.getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            // Uses the same key that onSaveInstanceState writes.
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }
        // Kept so onDestroy unregisters from the same activity it registered with, and so
        // onCreateView can hand this fragment to it.
        activity = (MainActivity) getActivity();
        // Registered here and unregistered in onDestroy(); the two calls must stay paired, or a second
        // registration or an unregister without a registration fails.
        activity.registerReceiver(settingsReceiver, new IntentFilter("com.weather.today.forecast.channel.unlock"));
        setHasOptionsMenu(true);
        // Paired with the unregister in onDestroy().
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Mirrors the registration in onCreate using the stored activity reference.
        activity.unregisterReceiver(settingsReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Delivered on the main thread. Registration happens in onCreate, before onCreateView inflates
     * the views, so the null check covers events that arrive before weatherNewsToggle exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        if (event == Event.WEATHER_NEWS_STATUS_CHANGED && weatherNewsToggle != null) {
            weatherNewsToggle.setChecked(WeatherNewsManager.isWeatherNewsSupported(getContext()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        setHasOptionsMenu(true);
        // Needs rootView from the line above and notificationChecker from onCreate.
        setupViews();
        // Lets the activity push lock screen changes back into this toggle through
        // onLockChanged.
        activity.setLocationListener(this);
        return rootView;
    }

    public void setupViews() {
        TextView tvVersion = rootView.findViewById(R.id.tv_version);
        // The label becomes the app_version string, a space and the package's versionName. If the
        // lookup throws, the label keeps its layout text.
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);

            String version = pInfo.versionName;
            tvVersion.setText(getResources().getString(R.string.app_version) + " " + version);
        } catch (Exception e) {
            // the version label is left as it is
        }
        LinearLayout llNavigation, llHome, llShare, llRate, llFeedback, llReportProblem,
                llMoreApp, llLocation, llGetFullVersion, llWeatherRadar, llWeatherWidgets, llUnitSettings;

        llNavigation = rootView.findViewById(R.id.llNavigation);
        llHome = rootView.findViewById(R.id.llHome);
        llShare = rootView.findViewById(R.id.llShare);
        llRate = rootView.findViewById(R.id.llRate);
        llFeedback = rootView.findViewById(R.id.llfeedback);
        llReportProblem = rootView.findViewById(R.id.ll_report_problem);
        llMoreApp = rootView.findViewById(R.id.llMoreApp);
        llLocation = rootView.findViewById(R.id.llLocation);
        llGetFullVersion = rootView.findViewById(R.id.ll_get_full_version);
        llWeatherRadar = rootView.findViewById(R.id.llWeatherRadar);
        llWeatherWidgets = rootView.findViewById(R.id.ll_weather_widgets);
        llUnitSettings = rootView.findViewById(R.id.ll_unit_settings);
        fullVersionView = rootView.findViewById(R.id.rl_get_full_version);
        temperatureToggle = rootView.findViewById(R.id.tgTemperature);
        timeFormatToggle = rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle = rootView.findViewById(R.id.tg_lock_screen);
        notificationToggle = rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = rootView.findViewById(R.id.tg_notifi_ongoing);
        weatherNewsToggle = rootView.findViewById(R.id.tg_daily_weather_news);
        hideBgToggle = rootView.findViewById(R.id.tg_hide_bg);
        // The radar row is hidden below API level 19.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            llWeatherRadar.setVisibility(View.GONE);
        }
        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llFeedback.setOnClickListener(this);
        llReportProblem.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llGetFullVersion.setOnClickListener(this);
        llWeatherRadar.setOnClickListener(this);
        llWeatherWidgets.setOnClickListener(this);
        llUnitSettings.setOnClickListener(this);
        // The TypeToken supplies the generic Type that getObjectSPR needs to rebuild a Settings
        // object. A null result means nothing is stored, and the defaults of a new Settings are
        // used.
        Type objectType = new TypeToken<Settings>() {
        }.getType();
        Settings setting = (Settings) preferenceHelper.getObjectSPR("KEY_SETTINGS", objectType, getContext());

        if (setting == null) {
            setting = new Settings();
        }
        // Stored as the text "true" or "false". parseBoolean gives false for null or any other
        // text. The lambdas below capture this value, so it decides whether temperature and time
        // format changes are saved until the views are built again.
        boolean isRemember = Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));
        // Listeners are not attached yet, so these setChecked calls, and those below, run no
        // handlers.
        if (notificationChecker.isEnabled()) {
            notificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            notificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }

        // When KEY_REMEMBER is "true", each toggle comes from its own preference key. Otherwise
        // all five come from the stored Settings object.
        if (isRemember) {

            timeFormatToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            temperatureToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
            notificationToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
            ongoingNotificationToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
            lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        } else {
            timeFormatToggle.setChecked(setting.isTimeFormat12);
            temperatureToggle.setChecked(setting.isTemperatureF);
            notificationToggle.setChecked(setting.isDailyNotification);
            ongoingNotificationToggle.setChecked(setting.isOngoingNotification);
            lockScreenToggle.setChecked(setting.isLockScreen);
        }
        temperatureToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onTemperatureChanged(isRemember, buttonView, isChecked));
        timeFormatToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onTimeFormatOrTemperatureChanged(isRemember, buttonView, isChecked));
        lockScreenToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onLockScreenChanged(buttonView, isChecked));
        notificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onNotificationChanged(buttonView, isChecked));
        ongoingNotificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onOngoingNotificationChanged(buttonView, isChecked));
        hideBgToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onHideBgChanged(buttonView, isChecked));
        weatherNewsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onWeatherNewsChanged(buttonView, isChecked));

        updateFullVersionVisibility();
    }

    /**
     * Saves "true" or "false" only when isRemember was true at setup. Otherwise the toggle moves
     * but nothing is stored, and onPause puts it back to the stored value. Example: isRemember
     * true and toggle checked: "true" is saved, the ongoing notification is re-shown if enabled, a
     * settings-changed notice is sent and onUnitChanged runs.
     */
    private void onTemperatureChanged(boolean isRemember, CompoundButton buttonView, boolean isChecked) {
        if (isRemember) {
            if (isChecked) {
                preferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", getActivity());
            } else {
                preferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", getActivity());
            }
            // The ongoing notification is rebuilt only while its toggle is on, so it shows the new
            // unit.
            if (ongoingNotificationToggle.isChecked()) {
                NotificationHelper.showOngoingNotification(getContext());
            }
            AppUtils.notifySettingsChanged(getContext());
            AdHolder.WeatherUpdater.onUnitChanged();
        }
    }

    /**
     * Handles the time format toggle in the same way, keyed on KEY_FORMAT_TIME_12H. The settings
     * notice and time format updater run before the ongoing notification is rebuilt.
     */
    private void onTimeFormatOrTemperatureChanged(boolean isRemember, CompoundButton buttonView, boolean isChecked) {
        if (isRemember) {
            if (isChecked) {
                preferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
            } else {
                preferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
            }
            AppUtils.notifySettingsChanged(getContext());
            AdHolder.TimeFormatUpdater.onTimeFormatChanged();
            if (ongoingNotificationToggle.isChecked()) {
                NotificationHelper.showOngoingNotification(getContext());
            }
        }
    }

    private void onLockScreenChanged(CompoundButton buttonView, boolean isChecked) {
        // Consumes the flag for exactly one change event, then handles later changes normally.
        if (ignoreToggleEvents) {
            ignoreToggleEvents = false;
            return;
        }
        // Unchecking saves nothing here. The confirm dialog decides whether the lock screen is
        // really turned off.
        if (!isChecked) {
            confirmStopLockScreen();
        } else {
            // With permission, the order is: save true, tell the listener with source
            // LOCK_SETTINGS, then start the service.
            if (WeatherUtils.hasLockScreenPermission(getActivity())) {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                listener.onLockChanged(true, "LOCK_SETTINGS");
                startLockScreen();
            } else {
                // Without permission the toggle stays checked but nothing is saved. The flag is
                // raised so the next change event on this toggle is skipped before the permission
                // request starts.
                ignoreToggleEvents = true;
                WeatherUtils.requestLockScreenPermission(getActivity());
            }

        }
    }

    private void onNotificationChanged(CompoundButton buttonView, boolean isChecked) {
        // When notification access is off, only a toast is shown and the toggle keeps its new
        // state without saving. setupViews also makes this toggle unclickable in that case.
        if (notificationChecker.isEnabled()) {
            if (isChecked) {
                NotificationHelper.enableDailyNotification(getContext());
                // This key is stored as text, while the ongoing flag below uses a boolean
                // preference.
                preferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", getActivity());
            } else {
                NotificationHelper.disableDailyNotification(getContext());
                preferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", getActivity());
            }
        } else {
            Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows or cancels the ongoing notification and saves KEY_NOTIFICATION_ONGOING as a boolean.
     * It does this only with notification access; otherwise it shows the same toast.
     */
    private void onOngoingNotificationChanged(CompoundButton buttonView, boolean isChecked) {
        if (notificationChecker.isEnabled()) {
            if (isChecked) {
                NotificationHelper.showOngoingNotification(getContext());
                preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
            } else {
                NotificationHelper.cancelOngoingNotification(getContext());
                preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());

            }
        } else {
            Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the checked state and asks the background updater to redraw, whichever way the toggle
     * moved.
     */
    private void onHideBgChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            preferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", true, getActivity());
        } else {
            preferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", false, getActivity());
        }
        AdHolder.BackgroundUpdater.onBackgroundChanged();
    }

    private void onWeatherNewsChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Enabling is skipped when news is already on, for example when onMessageEvent or
            // onResume checks the toggle to match the current state.
            if (!WeatherNewsManager.isWeatherNewsSupported(getContext())) {
                WeatherNewsManager.setWeatherNewsEnabled(getContext(), true);
            }
        } else {
            if (WeatherNewsManager.isWeatherNewsSupported(getContext())) {
                // When MainActivity has flagged openSettingsRequested, news is turned off without
                // a dialog and the flag is cleared, so it applies to one change only. The toggle
                // is already unchecked here, so setChecked(false) fires no new event.
                if (((MainActivity) getContext()).openSettingsRequested) {
                    WeatherNewsManager.setWeatherNewsEnabled(getContext(), false);
                    weatherNewsToggle.setChecked(false);
                    ((MainActivity) getContext()).openSettingsRequested = false;
                } else {
                    // Otherwise the user confirms through a dialog, and news stays on until they
                    // choose to turn it off.
                    showTurnOffNewsDialog();
                }
            }
        }
    }

    public void showTurnOffNewsDialog() {
        // Re-checks the toggle before asking. The handler then gets true and does nothing, because
        // news is still supported. Choosing the keep button has no action, so the toggle stays
        // checked.
        weatherNewsToggle.setChecked(true);
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .negativeText(R.string.txt_turn_off)
                .onNegative((dialog, which) -> onTurnOffNewsConfirmed(dialog, which))
                .positiveText(R.string.txt_keep)
                .build()
                .show();
    }

    private void onTurnOffNewsConfirmed(MaterialDialog dialog, DialogAction which) {
        // Turns news off first, then unchecks the toggle to match.
        WeatherNewsManager.setWeatherNewsEnabled(getContext(), false);
        weatherNewsToggle.setChecked(false);
    }


    /**
     * Only hides the full version row; nothing here shows it again.
     */
    public void updateFullVersionVisibility() {
        if (AppConfig.isFullVersion) {
            fullVersionView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a toast, starts ServiceLockScreen, then asks CallHelper for its permission if it is
     * missing. The service is started whether or not that permission is granted.
     */
    private void startLockScreen() {

        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent startIntent = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(startIntent);

        if (!CallHelper.getInstance().hasPermission(getContext())) {
            CallHelper.getInstance().requestPermission(getContext());
        }
    }

    /**
     * Turning off stops the service, saves false and tells the listener. Keeping re-checks the
     * toggle with the guard raised, so the re-check does not enter the lock logic again.
     */
    private void confirmStopLockScreen() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.txt_off_lock_screen);

        builder.setPositiveButton(getContext().getString(R.string.txt_turn_off),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        Intent stopIntent = new Intent(getActivity(), ServiceLockScreen.class);
                        getActivity().stopService(stopIntent);
                        preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                        listener.onLockChanged(false, "LOCK_SETTINGS");
                    }
                });

        builder.setNegativeButton(
                getContext().getString(R.string.txt_keep),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        ignoreToggleEvents = true;
                        lockScreenToggle.setChecked(true);
                    }
                });
        // Not cancellable, so one of the two buttons must be chosen. A dismissal would leave the
        // toggle unchecked while the lock screen stays saved as on.
        builder.setCancelable(false);
        builder.show();
    }

    private void showUnitSettingsDialog() {
        // Any existing fragment tagged "dialog" is removed in the same transaction that later
        // shows the new one, so only one is shown under that tag.
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment fragment = getFragmentManager().findFragmentByTag("dialog");
        if (fragment != null) {
            transaction.remove(fragment);
        }
        transaction.addToBackStack(null);
        // The Handler is created on the calling main thread, and the dialog is shown 500 ms later,
        // after onClick has already asked the drawer to close.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UnitSettingsDialog.newInstance().show(transaction, "dialog");
            }
        }, 500);
    }

    /**
     * A no-op until setUp has stored the drawer layout.
     */
    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerContainer);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llHome:
                // selectItem also closes the drawer when given true, so the drawer is asked to
                // close twice.
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.llLocation:
                closeDrawer();
                // Locks the drawer closed so it cannot be swiped open, then reports position 0 to
                // the activity.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.llShare:
                closeDrawer();
                IntentHelper.shareApp(getActivity());
                break;
            case R.id.llfeedback: {
                closeDrawer();
                // The subject is feedback_mail_sub_str, a space, AdHolder.mailSubjectPrefix and
                // the literal "65". The report branch below builds its subject the same way from
                // report_incorrect_st.
                String subjectToSend = getString(R.string.feedback_mail_sub_str) + " " + AdHolder.mailSubjectPrefix + "65";
                String bodyToSend = getString(R.string.feedback_hint_str);
                EmailHelper.sendEmail(getContext(), AdHolder.mailAddress, subjectToSend, bodyToSend);
                break;
            }
            case R.id.ll_report_problem: {
                closeDrawer();
                String subjectToSend = getString(R.string.report_incorrect_st) + " " + AdHolder.mailSubjectPrefix + "65";
                String bodyToSend = getString(R.string.report_hint_str);
                EmailHelper.sendEmail(getContext(), AdHolder.mailAddress, subjectToSend, bodyToSend);
                break;
            }
            case R.id.llRate:
                closeDrawer();
                WeatherUtils.rateApp(getContext());
                break;
            case R.id.llMoreApp:
                closeDrawer();
                IntentHelper.openMoreApps(getContext());
                break;
            case R.id.ll_get_full_version:
                closeDrawer();
                IntentHelper.openFullVersion(getContext());
                break;
            case R.id.llWeatherRadar:
                closeDrawer();
                // The radar opens only when the context really is a MainActivity; otherwise the
                // row only closes the drawer.
                if (getContext() instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) getContext();
                    mainActivity.openRadar();
                }
                break;
            case R.id.ll_weather_widgets:
                closeDrawer();
                startActivity(new Intent(getContext(), AppWidgetsGuideActivity.class));
                break;
            case R.id.ll_unit_settings:
                closeDrawer();
                showUnitSettingsDialog();
                break;
        }
    }

    /**
     * Finds the drawer container by the given id in the activity and stores it and the layout in
     * static fields. It then installs a drawer toggle that rebuilds the options menu on every open
     * and close.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        drawerContainer = getActivity().findViewById(fragmentId);
        NavigationDrawerFragment.drawerLayout = drawerLayout;
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The drawer can report events after this fragment is detached, when getActivity
                // would be null, so such events are ignored.
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }
                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }


            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }
                // Only the first open writes the learned flag; later opens skip the preference
                // write.
                if (!navigationLearned) {
                    navigationLearned = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity());
                    sp.edit().putBoolean("navigation_drawer_learned", true).apply();
                }
                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }

       };
        drawerLayout.addDrawerListener(drawerToggle);
        // Posted so it runs after the layout's current pass. It hides the drawer indicator icon
        // and then syncs the toggle with the drawer's open or closed state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast with a clearer message when the host activity does not implement the callback
        // interface.
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem stops reporting positions once the fragment is detached.
        callbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle handle the toolbar's home item first. Other items go to the
        // default handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Records the position, closes the drawer when asked to and the layout is known, and reports
     * the position only while a callback is attached.
     */
    public void selectItem(int position, boolean isClosed) {
        selectedPosition = position;
        if (drawerLayout != null && isClosed) {
            drawerLayout.closeDrawer(drawerContainer);
        }
        if (callbacks != null) {
            callbacks.onDrawerItemSelected(position);
        }
    }

    @Override
    public void onLockChanged(boolean isEnabled, String source) {
        // The guard keeps onLockScreenChanged from treating this change as a user action. The
        // lowering afterwards covers the case where the state was already equal and no event
        // fired.
        ignoreToggleEvents = true;
        lockScreenToggle.setChecked(isEnabled);
        ignoreToggleEvents = false;
        lockSource = source;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resets the temperature toggle to the stored key. When saving is off (isRemember false),
        // this undoes an unsaved change; the handler then fires but stores nothing.
        temperatureToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Does the same for the time format toggle, but on stop rather than on pause.
        timeFormatToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
    }

    /**
     * Implemented by the host activity. It receives 1 from the Home row and 0 from the Location
     * row, through selectItem.
     */
    public interface NavigationDrawerCallbacks {
        void onDrawerItemSelected(int position);
    }

}
