/*
 * Shows a dialog where the user picks the temperature scale, 12-hour time, the date format and the
 * wind speed, pressure and precipitation units. Stored values are read into fields that hold the
 * pending choices. The toggles and the single-choice pickers opened from each row change only
 * those fields and the row labels. Nothing is written until Done, when savePreferences stores
 * every value, calls the matching listener, redraws the ongoing notification if it is enabled and
 * then triggers the activity's back handling. Views must be bound before preferences are loaded,
 * because loading writes into them.
 */
package com.weather.today.forecast.channel.custom;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bisoft.live.weather.R;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.today.forecast.channel.AppConfig;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.models.Precipitation;
import com.weather.today.forecast.channel.models.Pressure;
import com.weather.today.forecast.channel.models.WindSpeed;
import com.weather.today.forecast.channel.utils.AdBannerLoader;
import com.weather.today.forecast.channel.utils.AppConstants;
import com.weather.today.forecast.channel.utils.AppUtils;
import com.weather.today.forecast.channel.utils.NotificationHelper;
import com.weather.today.forecast.channel.weather.AdHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class UnitSettingsDialog  extends androidx.fragment.app.DialogFragment implements View.OnClickListener {

    /**
     * Taken from getActivity() in onCreate; used for preference reads, string lookups and unit
     * labels.
     */
    private Context context;
    private View rootView;
    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;

    private View dateRow;
    private View distanceRow;
    private View pressureRow;
    private View precipitationRow;

    private View doneButton;
    /**
     * Pending choices, filled by loadPreferences and changed by the toggles and pickers. They
     * reach storage only through savePreferences, so closing without Done leaves stored values as
     * they were.
     */
    boolean fahrenheit = false;
    boolean twelveHourFormat = false;
    /**
     * Empty or "SYSTEM_DATE_FORMAT" means the device's own format; any other value is a pattern
     * passed to UtilsLib.getDateTime.
     */
    String dateFormat = "";
    String windSpeedUnit = "";
    String pressureUnit = "";
    String precipitationUnit = "";

    private TextView dateFormatText;
    private TextView distanceFormatText;
    private TextView pressureFormatText;
    private TextView precipitationFormatText;
    private TextView precipitationText;

    /**
     * Picker labels, built the first time each picker opens and reused on later openings.
     */
    private List<String> windSpeedOptions;
    private List<String> pressureOptions;
    private List<String> precipitationOptions;

    /**
     * The Bundle is empty; all state comes from preferences when the view is created.
     */
    public static UnitSettingsDialog newInstance() {

        Bundle args = new Bundle();

        UnitSettingsDialog fragment = new UnitSettingsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getActivity() is already attached at this point, so context is set before onCreateView
        // needs it.
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews must run before loadPreferences, which sets the toggles and labels that
        // bindViews looks up.
        rootView = inflater.inflate(R.layout.dialog_unit_settings, container, false);
        bindViews();
        loadPreferences();
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }

    private void bindViews() {
        temperatureToggle = rootView.findViewById(R.id.tg_temperature);
        timeFormatToggle = rootView.findViewById(R.id.tg_time_format);

        dateFormatText = rootView.findViewById(R.id.tv_date_format);
        pressureFormatText = rootView.findViewById(R.id.tv_pressure_format);
        precipitationFormatText = rootView.findViewById(R.id.tv_precipitation_format);
        precipitationText = rootView.findViewById(R.id.tv_precipitation);

        distanceFormatText = rootView.findViewById(R.id.tv_distance_format);
        distanceRow = rootView.findViewById(R.id.rl_distance_format);
        pressureRow = rootView.findViewById(R.id.rl_pressure_format);
        precipitationRow = rootView.findViewById(R.id.rl_precipitation_format);
        dateRow = rootView.findViewById(R.id.rl_date_format);
        doneButton = rootView.findViewById(R.id.btn_done);

        // The four rows and Done share onClick, which dispatches on view id.
        dateRow.setOnClickListener(this);
        distanceRow.setOnClickListener(this);
        pressureRow.setOnClickListener(this);
        precipitationRow.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        // Toggle changes only update the pending fields. setChecked in loadPreferences also fires
        // these listeners, which write back the same values.
        temperatureToggle.setOnCheckedChangeListener((buttonView, isChecked) -> UnitSettingsDialog.this.onFahrenheitChanged(buttonView, isChecked));
        timeFormatToggle.setOnCheckedChangeListener((buttonView, isChecked) -> UnitSettingsDialog.this.onTwelveHourChanged(buttonView, isChecked));

        // replaceAll treats ":" as a regex that matches only itself, so every colon is removed and
        // a label ending in a colon shows without it.
        precipitationText.setText(context.getString(R.string.details_weather_precipitation).replaceAll(":",""));

        // The banner is shown only when ads are enabled and a main banner is already held.
        if (AppConfig.adsEnabled && AdHolder.mainBanner != null) {
            LinearLayout bannerContainer = rootView.findViewById(R.id.ll_banner_dialog);
            AdBannerLoader.show(bannerContainer, AdHolder.mainBanner);
        }

    }

    private void onFahrenheitChanged(CompoundButton buttonView, boolean isChecked) {
        fahrenheit = isChecked;
    }

    private void onTwelveHourChanged(CompoundButton buttonView, boolean isChecked) {
        twelveHourFormat = isChecked;
    }

    private void loadPreferences() {
        // Booleans are stored as text. Boolean.parseBoolean returns false for null or for anything
        // other than "true" in any letter case, so an unset key leaves both toggles off.
        twelveHourFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        fahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        dateFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
        // When nothing is stored, the defaults are Kmh, mbar and mm.
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        pressureUnit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        precipitationUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());

        timeFormatToggle.setChecked(twelveHourFormat);
        temperatureToggle.setChecked(fahrenheit);

        // Both an empty value and the system marker show the system label instead of a sample
        // date.
        if(dateFormat.isEmpty() || dateFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")){
            this.dateFormatText.setText(context.getString(R.string.lbl_system));
        }else {
            this.dateFormatText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        }
        // Stored unit strings go through valueOf, so each must be the name of a constant of its
        // type.
        this.distanceFormatText.setText(AppUtils.getUnitLabel(context, WindSpeed.valueOf(windSpeedUnit)));
        this.pressureFormatText.setText(AppUtils.getUnitLabel(context, Pressure.valueOf(pressureUnit)));
        this.precipitationFormatText.setText(AppUtils.getUnitLabel(context, Precipitation.valueOf(precipitationUnit)));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Copies the current window attributes so only size and placement change: full width,
        // height fitted to content, centered.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getDialog().getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;

        getDialog().getWindow().setAttributes(params);

        // Reloading here replaces any unsaved choices with the stored values whenever onResume() runs.
        loadPreferences();

    }

    private void savePreferences() {
        // Every value is saved whether or not it changed. Each is stored before its listener is
        // called, so a listener that reads it back gets the new value.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(fahrenheit), getActivity());
        AppUtils.notifySettingsChanged(getContext());
        AdHolder.temperatureListener.onSettingChanged();

        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(twelveHourFormat), getActivity());
        AppUtils.notifySettingsChanged(getContext());
        AdHolder.dateTimeListener.onTimeFormatChanged();

        // The ongoing notification is redrawn only when its setting is on. This happens after
        // the temperature and time format are stored.
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity())) {
            NotificationHelper.showOngoingNotification(getActivity());
        }

        // The date format is stored as it is, including the system marker.
        SharedPreference.setString(getActivity(), "DATE_FORMAT", dateFormat);
        AdHolder.dateTimeListener.onSettingChanged();

        SharedPreference.setString(getActivity(), "WIND_SPEED_UNIT", windSpeedUnit);
        AdHolder.windSpeedListener.onSettingChanged();

        SharedPreference.setString(getActivity(), "PRESSURE_UNIT", pressureUnit);
        AdHolder.pressureListener.onSettingChanged();

        SharedPreference.setString(getActivity(), "PRECIPITATION_UNIT", precipitationUnit);
        AdHolder.precipitationListener.onSettingChanged();

        // The exit runs only after all six values are stored and every listener has been called.
        getActivity().onBackPressed();
    }

    private String getSystemDateSample() {
        // Reads the device's date pattern setting; when it is null or empty, the locale's medium
        // date format is used instead.
        String strDateFormat = Settings.System.getString(getContext().getContentResolver(),
                Settings.System.DATE_FORMAT);

        java.text.DateFormat sdf;
        if (TextUtils.isEmpty(strDateFormat)) {
            sdf = DateFormat.getMediumDateFormat(getContext().getApplicationContext());
        } else {
            sdf = new SimpleDateFormat(strDateFormat);
        }
        // DateFormat.format accepts the millisecond count as a Number and formats that instant.
        String formattedDate = sdf.format(System.currentTimeMillis());
        return formattedDate.trim();
    }

    private void showDateFormatDialog() {
        // Item 0 previews today in the system format. Each following item previews today in one
        // listed pattern, followed by the pattern itself.
        List<String> dateFormatList = new ArrayList<>();
        dateFormatList.add(getSystemDateSample() + " ("+getContext().getString(R.string.lbl_system)+")");
        // idx stays 0 when dateFormat is empty, is the system marker or matches no listed pattern.
        // For example, a stored DATE_FORMATS[2] preselects item 3, and if a pattern appears twice
        // the last match wins.
        int idx = 0;
        for (int i = 0; i < AppConstants.DATE_FORMATS.length; i++) {
            dateFormatList.add(UtilsLib.getDateTime(System.currentTimeMillis(), AppConstants.DATE_FORMATS[i]) + " ("+ AppConstants.DATE_FORMATS[i]+")");
        }
        // Position 0 is the system format, so listed formats are offset by one
        for (int i = 0; i < AppConstants.DATE_FORMATS.length; i++) {
            if (dateFormat.equals(AppConstants.DATE_FORMATS[i])) {
                idx = i + 1;
            }
        }

        // The list opens with idx checked and passes the chosen position to onDateFormatSelected;
        // Cancel leaves dateFormat untouched.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_date_format)
                .items(dateFormatList)
                .itemsCallbackSingleChoice(idx, (dialog, itemView, position, text) -> UnitSettingsDialog.this.onDateFormatSelected(dialog, itemView, position, text))
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    private boolean onDateFormatSelected(MaterialDialog dialog, View view, int which, CharSequence text) {
        // Position 0 stores the marker rather than a pattern. loadPreferences shows the marker as
        // the system label, and showDateFormatDialog leaves it at position 0.
        if(which == 0){
            dateFormat = "SYSTEM_DATE_FORMAT";
            dateFormatText.setText(getContext().getString(R.string.lbl_system));
        }else {
            // Other positions shift back by one, so position 3 picks DATE_FORMATS[2].
            dateFormat = AppConstants.DATE_FORMATS[which-1];
            dateFormatText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        }
        // Returning true accepts the choice; the label updates at once, but nothing is saved until
        // Done.
        return true;
    }

    private void showWindSpeedDialog() {
        // Labels come from WindSpeed.getList and are built once for each dialog instance.
        if (windSpeedOptions == null) {
            windSpeedOptions = WindSpeed.getList(context);
        }
        // The preselected row is the unit's position in values(), or 0 if none matches.
        // onWindSpeedSelected maps rows to fixed constants, so the getList order, the values()
        // order and that mapping must agree.
        int idx = 0;
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (windSpeedUnit.equals(WindSpeed.values()[i].toString())) {
                idx = i;
            }
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(windSpeedOptions)
                .itemsCallbackSingleChoice(idx, (dialog, itemView, position, text) -> UnitSettingsDialog.this.onWindSpeedSelected(dialog, itemView, position, text))
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    private boolean onWindSpeedSelected(MaterialDialog dialog, View view, int which, CharSequence text) {
        // Rows 0 to 4 map to Mph, Kmh, Ms, Knot and Fts; any other position leaves the unit
        // unchanged but still returns true.
        if (which == 0) {
            windSpeedUnit = WindSpeed.Mph.toString();
            distanceFormatText.setText(AppUtils.getUnitLabel(context, WindSpeed.Mph));
        } else if (which == 1) {
            windSpeedUnit = WindSpeed.Kmh.toString();
            distanceFormatText.setText(AppUtils.getUnitLabel(context, WindSpeed.Kmh));
        } else if (which == 2) {
            windSpeedUnit = WindSpeed.Ms.toString();
            distanceFormatText.setText(AppUtils.getUnitLabel(context, WindSpeed.Ms));
        } else if (which == 3) {
            windSpeedUnit = WindSpeed.Knot.toString();
            distanceFormatText.setText(AppUtils.getUnitLabel(context, WindSpeed.Knot));
        } else if (which == 4) {
            windSpeedUnit = WindSpeed.Fts.toString();
            distanceFormatText.setText(AppUtils.getUnitLabel(context, WindSpeed.Fts));
        }
        return true;
    }

    private void showPressureDialog() {
        if (pressureOptions == null) {
            pressureOptions = Pressure.getList(context);
        }
        // Same preselection rule as wind speed: the position in Pressure.values() must match the
        // row mapping in onPressureSelected.
        int idx = 0;
        for (int i = 0; i < Pressure.values().length; i++) {
            if (pressureUnit.equals(Pressure.values()[i].toString())) {
                idx = i;
            }
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_pressure_unit)
                .items(pressureOptions)
                .itemsCallbackSingleChoice(idx, (dialog, itemView, position, text) -> UnitSettingsDialog.this.onPressureSelected(dialog, itemView, position, text))
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    private boolean onPressureSelected(MaterialDialog dialog, View view, int which, CharSequence text) {
        // Rows 0 to 3 map to mmHg, inHg, hPa and mbar; other positions change nothing.
        if (which == 0) {
            pressureUnit = Pressure.mmHg.toString();
            pressureFormatText.setText(AppUtils.getUnitLabel(context, Pressure.mmHg));
        } else if (which == 1) {
            pressureUnit = Pressure.inHg.toString();
            pressureFormatText.setText(AppUtils.getUnitLabel(context, Pressure.inHg));

        } else if (which == 2) {
            pressureUnit = Pressure.hPa.toString();
            pressureFormatText.setText(AppUtils.getUnitLabel(context, Pressure.hPa));
        } else if (which == 3) {
            pressureUnit = Pressure.mbar.toString();
            pressureFormatText.setText(AppUtils.getUnitLabel(context, Pressure.mbar));
        }
        return true;
    }

    private void showPrecipitationDialog() {
        if (precipitationOptions == null) {
            precipitationOptions = Precipitation.getList(context);
        }
        // Same preselection rule: the position in Precipitation.values() must match the rows
        // handled by onPrecipitationSelected.
        int idx = 0;
        for (int i = 0; i < Precipitation.values().length; i++) {
            if (precipitationUnit.equals(Precipitation.values()[i].toString())) {
                idx = i;
            }
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_precipitation_unit)
                .items(precipitationOptions)
                .itemsCallbackSingleChoice(idx, (dialog, itemView, position, text) -> UnitSettingsDialog.this.onPrecipitationSelected(dialog, itemView, position, text))
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    private boolean onPrecipitationSelected(MaterialDialog dialog, View view, int which, CharSequence text) {
        // Only rows 0 and 1 are handled, mapping to mm and in.
        if (which == 0) {
            precipitationUnit = Precipitation.mm.toString();
            precipitationFormatText.setText(AppUtils.getUnitLabel(context, Precipitation.mm));
        } else if (which == 1) {
            precipitationUnit = Precipitation.in.toString();
            precipitationFormatText.setText(AppUtils.getUnitLabel(context, Precipitation.in));
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Each row opens its picker, which changes only pending fields; only Done persists them.
        switch (v.getId()) {
            case R.id.rl_date_format:
                showDateFormatDialog();
                break;
            case R.id.rl_distance_format:
                showWindSpeedDialog();
                break;
            case R.id.rl_pressure_format:
                showPressureDialog();
                break;
            case R.id.rl_precipitation_format:
                showPrecipitationDialog();
                break;
            case R.id.btn_done:
                savePreferences();
                break;
            default:
                break;
        }
    }
}
