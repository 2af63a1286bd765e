/*
 * Runs the first-run settings screen: it requests location permission and starts the news service
 * when supported. If settings were confirmed earlier, it forwards to MainActivity and finishes at
 * once. Otherwise the toggles write into a pending Settings object that is saved only when Done is
 * tapped, while the wind speed unit is written at once on each dialog choice. Defaults come from
 * the device clock format, from the system date format matched against known patterns, and from an
 * IP location lookup started in onResume, whose reply in onSuccess preselects Fahrenheit and
 * imperial units by country code.
 */
package com.weather.today.forecast.channel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bisoft.live.weather.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.today.forecast.channel.MainActivity;
import com.weather.today.forecast.channel.network.LocationDetector;
import com.weather.today.forecast.channel.network.RequestType;
import com.weather.today.forecast.channel.utils.AppConstants;
import com.weather.today.forecast.channel.utils.AppUtils;
import com.weather.today.forecast.channel.utils.CountryUnits;
import com.weather.today.forecast.channel.utils.NotificationAccess;
import com.weather.today.forecast.channel.utils.NotificationHelper;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.models.LocationNetwork;
import com.weather.today.forecast.channel.models.Precipitation;
import com.weather.today.forecast.channel.models.Settings;
import com.weather.today.forecast.channel.models.WindSpeed;
import com.weather.today.forecast.channel.news.WeatherNewsManager;
import com.weather.today.forecast.channel.weather.AdHolder;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.List;

public class SettingActivity extends BaseActivity {
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;
    private ToggleButton lockScreenToggle;
    private TextView windSpeedText;
    private View windSpeedLayout;
    private NotificationAccess notificationChecker;
    /**
     * Pending choices from the toggles; nothing in it is persisted until the Done handler runs.
     */
    private Settings settings = new Settings();

    /**
     * Starts the news screen service only when WeatherNewsManager reports support; any exception
     * is printed and setup continues.
     */
    private void startNewsIfEnabled() {
        try {
            if (WeatherNewsManager.isWeatherNewsSupported(SettingActivity.this)) {
                WeatherNewsManager.startScreenService(SettingActivity.this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        DebugLog.loge(UtilsLib.getInfoDevices(this));
        try {
            // A failure in the permission check or request is ignored so the screen still opens.
            if (!RuntimePermissions.checkAccessLocationPermission(getContext())) {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        } catch (Exception ignore) {
        }
        // The flag defaults to true. On the first launch the news shown date is recorded once, and
        // the flag is then turned off for later launches.
        if (preferenceHelper.getBooleanSPR("KEY_FIRST_APP_INSTALLED", getContext(), true)) {
            WeatherNewsManager.saveWeatherNewsShownDate(getContext());
            preferenceHelper.saveBooleanSPR("KEY_FIRST_APP_INSTALLED", false, getContext());
        }
        // Runs before the remembered check, so the news service is started on every launch,
        // including ones that go straight to MainActivity.
        startNewsIfEnabled();
        // When settings were confirmed earlier, MainActivity has already been started and this
        // activity finished, so no views are bound.
        if (openMainIfRemembered()) {
            return;
        }
        final TextView tvDone = findViewById(R.id.tvDone);
        notificationChecker = new NotificationAccess(getContext());
        temperatureToggle = findViewById(R.id.tgTemperature_setting);
        timeFormatToggle = findViewById(R.id.tg_format_time_setting);
        lockScreenToggle = findViewById(R.id.tgLock_settings);
        windSpeedText = findViewById(R.id.tv_wind_speed_format);
        windSpeedLayout = findViewById(R.id.rl_wind_speed_format);
        final ToggleButton tgNotifi = findViewById(R.id.tgNotifi_settings);
        final ToggleButton tgNotifi_second = findViewById(R.id.tg_notifi_second_settings);
        // Runs before the listeners are attached, which is why detectTimeFormat writes to settings
        // directly as well as checking the toggle.
        detectTimeFormat();
        detectDateFormat();
        // The label shows the stored unit, or Kmh when nothing is stored.
        final WindSpeed windSpeed = WindSpeed.valueOf(SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()));
        windSpeedText.setText(AppUtils.getUnitLabel(getContext(), windSpeed));

        assert temperatureToggle != null;
        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isTemperatureF = isChecked;
            }
        });

        assert timeFormatToggle != null;
        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isTimeFormat12 = isChecked;
            }
        });
        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the toggle on asks for the lock screen permission when it is missing.
                // onActivityResult unchecks the toggle again if request code 1102 returns without
                // that permission.
                if (isChecked) {
                    if (!WeatherUtils.hasLockScreenPermission(SettingActivity.this)) {
                        WeatherUtils.requestLockScreenPermission(SettingActivity.this);
                    }
                }
                settings.isLockScreen = isChecked;
            }
        });
        tgNotifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isDailyNotification = isChecked;
            }
        });
        tgNotifi_second.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isOngoingNotification = isChecked;
            }
        });

        // Without notification access the two notification toggles cannot be tapped, but their
        // current values are still saved on Done.
        if (notificationChecker.isEnabled()) {
            tgNotifi.setClickable(true);
            tgNotifi_second.setClickable(true);
        } else {
            tgNotifi.setClickable(false);
            tgNotifi_second.setClickable(false);
        }
        windSpeedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWindSpeedDialog();
            }
        });
        assert tvDone != null;
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity is started first, then every preference write and finish happen
                // inside this click handler.
                Intent intent = new Intent(getContext(), MainActivity.class);
                startActivity(intent);
                overridePendingTransition(R.animator.slidein_left, R.animator.slideout_left);
                preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getContext());
                // KEY_REMEMBER holding the string true is what makes openMainIfRemembered skip
                // this screen on later launches. getCurrent() returns the activity last created or
                // resumed, normally this one.
                preferenceHelper.saveStringSPR("KEY_REMEMBER", "true", getCurrent());
                preferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getContext());
                // These keys store booleans as the strings true or false, while others use boolean
                // storage.
                preferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", settings.isTimeFormat12 + "", getCurrent());
                preferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", settings.isTemperatureF + "", getCurrent());
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, getContext());
                preferenceHelper.saveStringSPR("KEY_NOTIFICATION", settings.isDailyNotification + "", getContext());
                preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", settings.isOngoingNotification, getContext());
                preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContext());

                // Daily and ongoing notifications are applied only with notification access;
                // without it, each of the two checks shows the same toast.
                if (notificationChecker.isEnabled()) {
                    if (settings.isDailyNotification) {
                        NotificationHelper.enableDailyNotification(getContext());
                    } else {
                        NotificationHelper.disableDailyNotification(getContext());
                    }
                } else {
                    Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
                if (notificationChecker.isEnabled()) {
                    if (settings.isOngoingNotification) {
                        NotificationHelper.showOngoingNotification(getContext());
                    } else {
                        NotificationHelper.cancelOngoingNotification(getContext());
                    }
                } else {
                    Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
                AdHolder.cachedAds.reset();
                AdHolder.preloadedAds.reset();
                AdHolder.pendingAds.clear();
                finish();
            }
        });
    }

    /**
     * Only ever switches to 12-hour; when the trimmed time has no inner space, the toggle and
     * settings stay as they are. Example: 9:41 AM contains a space and sets 12-hour, while 21:41
     * does not.
     */
    public void detectTimeFormat() {
        try {
            String defaultTimeFormat = DateFormat.getTimeFormat(getApplicationContext()).format(System.currentTimeMillis()).trim();
            // A space in the formatted time means an AM/PM marker, i.e. a 12-hour clock
            if (defaultTimeFormat.contains(" ")) {
                settings.isTimeFormat12 = true;
                timeFormatToggle.setChecked(true);
            }
            DebugLog.loge("defaultTimeFormat: " + defaultTimeFormat);
        } catch (Exception ex) {
            // Formatting errors are logged and the time format is left unchanged.
            DebugLog.loge(ex);
        }

    }

    /**
     * Preselects the stored unit, Kmh when none is stored. Positions follow WindSpeed.values()
     * order, and the last matching index wins.
     */
    private void showWindSpeedDialog() {
        final List<String> windSpeeds = WindSpeed.getList(getContext());
        String unit = SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        // pos stays 0, the first list entry, when the stored string matches no constant.
        int pos = 0;
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (unit.equals(WindSpeed.values()[i].toString())) {
                pos = i;
            }
        }
        // The dialog lists the WindSpeed.getList entries and hands the chosen position to
        // onWindSpeedSelected.
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(windSpeeds)
                .itemsCallbackSingleChoice(pos, (fDialog, itemView, position, CtText) -> onWindSpeedSelected(fDialog, itemView, position, CtText))
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    /**
     * Positions map to a fixed order, 0 Mph, 1 Kmh, 2 Ms, 3 Knot, 4 Fts, set here apart from
     * WindSpeed.values(); any other position changes nothing. The unit is stored immediately
     * rather than through settings, so it holds even if Done is never tapped. Example: position 3
     * stores Knot and relabels the row.
     */
    private boolean onWindSpeedSelected(MaterialDialog fDialog, View itemView, int position, CharSequence CtText) {
        if (position == 0) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
            windSpeedText.setText(AppUtils.getUnitLabel(getContext(), WindSpeed.Mph));
        } else if (position == 1) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
            windSpeedText.setText(AppUtils.getUnitLabel(getContext(), WindSpeed.Kmh));
        } else if (position == 2) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
            windSpeedText.setText(AppUtils.getUnitLabel(getContext(), WindSpeed.Ms));
        } else if (position == 3) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Knot.toString());
            windSpeedText.setText(AppUtils.getUnitLabel(getContext(), WindSpeed.Knot));
        } else if (position == 4) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Fts.toString());
            windSpeedText.setText(AppUtils.getUnitLabel(getContext(), WindSpeed.Fts));
        }
        // Returning true tells the dialog to accept the selection.
        return true;
    }

    public void detectDateFormat() {
        try {
            // Uses the system date pattern when one is set; an empty or missing pattern falls back
            // to the locale's medium date format.
            String pattern = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.DATE_FORMAT);
            java.text.DateFormat df = TextUtils.isEmpty(pattern) ? DateFormat.getMediumDateFormat(getApplicationContext()) : new SimpleDateFormat(pattern);
            // The field order is only logged and does not affect the result.
            char[] chars = DateFormat.getDateFormatOrder(getApplicationContext());
            DebugLog.loge("chars:\n" + chars.toString());
            for (int i = 0; i < chars.length; i++) {
                DebugLog.loge("chars:\n" + chars[i]);
            }
            // Today's date in the system format is the reference text that each known pattern must
            // reproduce.
            String defaultDateFormat = df.format(System.currentTimeMillis()).trim();
            DebugLog.loge("currentTime: " + defaultDateFormat);
            // Store the first known pattern that formats today like the system does
            for (int i = 0; i < AppConstants.DATE_FORMATS.length; i++) {
                // Only today's rendering is compared. Patterns that give identical text today,
                // such as when day and month share a number, tie, and the earlier entry in
                // DATE_FORMATS wins.
                String currentTime = UtilsLib.getDateTime(System.currentTimeMillis(), AppConstants.DATE_FORMATS[i]).trim();
                // When no entry matches, nothing is written and DATE_FORMAT keeps its earlier
                // value.
                if (currentTime.equals(defaultDateFormat)) {
                    SharedPreference.setString(SettingActivity.this, "DATE_FORMAT", AppConstants.DATE_FORMATS[i]);
                    DebugLog.loge("Date pattern: " + AppConstants.DATE_FORMATS[i]);
                    break;
                }
            }
        } catch (Exception ex) {
            // Errors such as an invalid system pattern are logged, and the stored format is left
            // unchanged.
            DebugLog.loge(ex);
        }
    }

    /**
     * Returns true after starting MainActivity and finishing, or false after preparing first-run
     * data. Boolean.parseBoolean gives false for a missing value or for any text other than true,
     * ignoring case.
     */
    public boolean openMainIfRemembered() {
        String remember = preferenceHelper.getStringKey("KEY_REMEMBER", this);
        boolean tempRemember = Boolean.parseBoolean(remember);
        if (tempRemember) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP clears activities above an existing MainActivity in its task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // A widget launch passes its location key on to MainActivity and marks that the start
            // came from a widget.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                intent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                intent.putExtra("KEY_HAS_WIDGET", true);
            }
            // The no-animation flag together with overridePendingTransition(0, 0) makes the switch
            // to MainActivity show no transition.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        } else {
            WeatherUtils.prepareFirstRun(getContext());
        }
        return tempRemember;
    }

    @Override
    public void onSuccess(RequestType requestCode, String response, String url) {
        super.onSuccess(requestCode, response, url);
        // Only the IP location reply is handled, and only when its text contains country_code;
        // other request types reach just the empty base method.
        if (requestCode.equals(RequestType.CURRENT_LOCATION_IP) && response.contains("country_code")) {
            try {
                Gson gson = new Gson();
                JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
                Type listType = new TypeToken<LocationNetwork>() {
                }.getType();
                // The already parsed JsonObject is mapped onto LocationNetwork through a
                // TypeToken.
                LocationNetwork locationNetwork = gson.fromJson((jsonObject), listType);
                String country_code = locationNetwork.country_code;
                // Preselect units from the country of the IP location
                for (int i = 0; i < CountryUnits.FAHRENHEIT_COUNTRIES.length; i++) {
                    if (CountryUnits.FAHRENHEIT_COUNTRIES[i].equals(country_code)) {
                        // Checking the toggle also fires its listener, which writes the same
                        // value. Units are only ever switched on here, never back. Example: a
                        // country listed in both arrays gets Fahrenheit, mph and inches.
                        settings.isTemperatureF = true;
                        temperatureToggle.setChecked(true);
                        break;
                    }
                }
                for (int i = 0; i < CountryUnits.IMPERIAL_COUNTRIES.length; i++) {
                    if (CountryUnits.IMPERIAL_COUNTRIES[i].equals(country_code)) {
                        // Wind and precipitation units are stored immediately, unlike the
                        // temperature, which waits for Done.
                        SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
                        SharedPreference.setString(getContext(), "PRECIPITATION_UNIT", Precipitation.in.toString());
                        windSpeedText.setText(AppUtils.getUnitLabel(getContext(), WindSpeed.Mph));
                        break;
                    }
                }

            } catch (Exception ex) {
                // Malformed JSON is logged and leaves the current choices unchanged.
                DebugLog.loge(ex);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts a lookup on every resume with this activity as listener, so its result reaches
        // onSuccess. Because finish() in onCreate skips onResume, no lookup starts when the screen
        // forwards straight to MainActivity.
        new LocationDetector(this).detectLocation(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On a 1102 result the toggle is unchecked if the lock screen permission is still missing,
        // and its listener then clears settings.isLockScreen too.
        if (requestCode == 1102) {
            if (!WeatherUtils.hasLockScreenPermission(SettingActivity.this)) {
                lockScreenToggle.setChecked(false);
            }
        }
        // The superclass then forwards the result to every fragment.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected synchronized void finishOnce() {
        // The guarded finish runs first, then finish() is called again whether or not the guard
        // returned early.
        super.finishOnce();
        finish();
    }
}
