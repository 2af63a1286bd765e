/*
 * Fills and shows three popups: a summary of current conditions, a detailed view of current
 * conditions, and a detail view for one daily or one hourly forecast entry. Each show method
 * inflates its layout only on its first call and keeps the root and child views in fields, so
 * later calls refill the same views. Each call converts model values to the units stored in
 * preferences, places the cached view in a new Dialog and stretches that dialog to full width.
 * Because one view is reused, it is detached from its previous parent before it becomes dialog
 * content. isFahrenheit and is12HourFormat supply the temperature and clock choices for all three
 * methods.
 */
package com.weather.today.forecast.channel.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bisoft.live.weather.R;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.today.forecast.channel.utils.TimeFormatter;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.models.Precipitation;
import com.weather.today.forecast.channel.models.Pressure;
import com.weather.today.forecast.channel.models.WindSpeed;
import com.weather.today.forecast.channel.models.weather.Currently;
import com.weather.today.forecast.channel.models.weather.DataDay;
import com.weather.today.forecast.channel.models.weather.DataHour;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;

import java.text.DecimalFormat;

public class WeatherDetailDialog {
    /**
     * Root views, one for each popup, inflated lazily. Each stays null until its show method first
     * runs, and all child view fields below are looked up from these roots.
     */
    private View currentlyView;
    private View itemView;
    private View weatherDetailView;
    private TextView dateText;
    private TextView hourText;
    private TextView temperatureText;
    private TextView temperatureUnitText;
    private TextView maxTemperatureText;
    private TextView minTemperatureText;
    private TextView rainProbabilityText;
    private TextView windText;
    private TextView summaryText;
    private ImageView summaryIcon, currentlyCloseIcon;
    /**
     * Looked up from the current-conditions layout but not read again anywhere in this class.
     */
    private View dialogContainer;
    private TextView cloudCoverText, humidityText, apparentTemperatureText, dewPointText, pressureText, precipitationText, chanceOfRainText;
    private TextView sunsetText, sunriseText, moonPhaseText, uvIndexText;
    private ImageView weatherIcon, moonPhaseIcon, detailCloseIcon;

    /**
     * Views of the day/hour item popup. They are filled by showDayOrHourDialog, and because the
     * view is reused, any field a branch does not set keeps the text from the previous call.
     */
    TextView itemTemperatureUnitText;
    TextView itemSummaryText, itemTimeText, itemDateText, itemHumidityText, itemChanceOfRainText, itemPrecipitationText, itemWindText, itemApparentTemperatureText, itemDewPointText, itemCloudCoverText, itemPressureText;
    TextView itemTemperatureText, itemMinTemperatureText, itemMaxTemperatureText, itemWindDirectionText, itemOzoneText, itemDayText, itemUvIndexText, itemSunriseText, itemSunsetText, itemMoonPhaseText;
    ImageView itemWeatherIcon;
    View itemCloseButton;
    LinearLayout itemTemperatureLayout, itemMinMaxTemperatureLayout;

    /**
     * Shows current temperature, the day's min and max from dataDaily, rain chance and wind. Any
     * exception during filling or showing, including a null summary or null dataDaily, is caught
     * and printed, and no dialog appears.
     */
    public void showCurrentlyDialog(Context context, Currently currently, int position, DataDay dataDaily) {
        if (currentlyView == null) {
            // Inflating with a null root means the layout's own root layout parameters are
            // ignored. Sizing comes instead from the window attributes set after show().
            currentlyView = LayoutInflater.from(context).inflate(R.layout.dialog_detail_currently, null);
            dateText = currentlyView.findViewById(R.id.tvDate);
            hourText = currentlyView.findViewById(R.id.tvHour);
            temperatureText = currentlyView.findViewById(R.id.tvTemperature);
            temperatureUnitText = currentlyView.findViewById(R.id.tvTypeTemperature);
            maxTemperatureText = currentlyView.findViewById(R.id.tvMaxTemperature);
            minTemperatureText = currentlyView.findViewById(R.id.tvMinTemperature);
            rainProbabilityText = currentlyView.findViewById(R.id.tv_rain_probability);
            windText = currentlyView.findViewById(R.id.tvWind);
            summaryText = currentlyView.findViewById(R.id.tvSummary);
            summaryIcon = currentlyView.findViewById(R.id.iv_summary);
            currentlyCloseIcon = currentlyView.findViewById(R.id.iv_close_dialog);
            dialogContainer = currentlyView.findViewById(R.id.rl_dialog_container);
        }

        try {
            // A View can have only one parent, so setContentView would throw if the cached view
            // were still inside the previous dialog's content frame. Clearing that parent's
            // children releases it.
            if (currentlyView.getParent() != null) {
                ((ViewGroup) (currentlyView.getParent())).removeAllViews();
            }

            // The icon comes from the icon code, but any summary containing "Humid" replaces it
            // with the humidity drawable. A null summary throws here and ends the method through
            // the catch.
            int idIcon = WeatherUtils.getIconResource(currently.getIcon());

            String summary = currently.getSummary();
            if (summary.contains("Humid")) {
                idIcon = R.drawable.humidity;
            }

            summaryIcon.setImageResource(idIcon);
            // Time values are in seconds, so they are multiplied by 1000L for milliseconds. The L
            // keeps the product in long arithmetic and avoids int overflow. The first pattern
            // gives abbreviated weekday, a dot, then month/day/year, and the second gives a
            // 24-hour clock.
            dateText.setText(TimeFormatter.formatTime(currently.getTime() * 1000L, position, "EEE.MM/dd/yyyy"));
            hourText.setText(TimeFormatter.formatTime(currently.getTime() * 1000L, position, "HH:mm"));
            summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), context));

            // Temperatures are shown unchanged when Fahrenheit is chosen and run through toCelsius
            // otherwise, so the model values are treated as Fahrenheit. Each value is rounded half
            // up with Math.round.
            if (isFahrenheit(context)) {

                temperatureText.setText(Math.round(currently.getTemperature()) + "");

                minTemperatureText.setText(Math.round(dataDaily.getTemperatureMin()) + "");
                maxTemperatureText.setText(Math.round(dataDaily.getTemperatureMax()) + "");
                temperatureUnitText.setText("F");
            } else {
                boolean belowTen = Math.round(WeatherUtils.toCelsius(currently.getTemperature()))
                        < 10;
                boolean aboveZero = Math.round(WeatherUtils.toCelsius(currently
                        .getTemperature())) > 0;

                if (aboveZero & belowTen) {
                    temperatureText.setText(
                            Math.round(WeatherUtils.toCelsius(currently.getTemperature())) + "");
                } else {
                    temperatureText.setText(
                            Math.round(WeatherUtils.toCelsius(currently.getTemperature())) + "");
                }
                minTemperatureText
                        .setText(Math.round(WeatherUtils.toCelsius(dataDaily.getTemperatureMin())) + "");
                maxTemperatureText
                        .setText(Math.round(WeatherUtils.toCelsius(dataDaily.getTemperatureMax())) + "");

                temperatureUnitText.setText("C");
            }

            // Builds text like "(type) 50%". The probability string "0.5" is parsed, multiplied by
            // 100 and truncated by the int cast. trim strips surrounding spaces.
            StringBuilder precipString = new StringBuilder();
            precipString.append("(").append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType())).append(")");
            try {
                // A null probability is mapped to "0" first, because Float.parseFloat(null) throws
                // NullPointerException, which the catch below would not handle. An unparseable
                // string falls to the catch and shows 0.
                precipString.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                precipString.append(" 0");
            }
            precipString.append("%");
            rainProbabilityText.setText(precipString.toString().trim());

            StringBuilder windString = new StringBuilder();

            // The unit is read again for each branch with default Kmh, so a missing preference
            // gives km. A stored value matching none of Kmh, Ms, Knot or Fts falls to the last
            // branch, which shows the unconverted speed with the distance_mi label.
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                windString.append(String.valueOf(Math.round(WeatherUtils.toKmh(currently.getWindSpeed())))).append(" ").append(context.getString(R.string.distance_km));

            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                windString.append(String.valueOf(Math.round(WeatherUtils.toMs(currently.getWindSpeed())))).append(" ").append(context.getString(R.string.distance_ms));

            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                windString.append(String.valueOf(Math.round(WeatherUtils.toKnots(currently.getWindSpeed())))).append(" ").append(context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                windString.append(String.valueOf(Math.round(WeatherUtils.toFts(currently.getWindSpeed())))).append(" ").append(context.getString(R.string.distance_fts));
            } else {
                windString.append(String.valueOf(Math.round(currently.getWindSpeed()))).append(" ").append(context.getString(R.string.distance_mi));
            }

            // Direction text goes in first and the speed is appended after a space, giving
            // "<direction> <speed> <unit>".
            windText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), context));
            windText.append(" " + windString);
            final Dialog dialog = new Dialog(context);

            // requestWindowFeature must run before setContentView, because Android rejects window
            // features once content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(currentlyView);
            dialog.show();
            // The current window attributes are copied after show() and written back with full
            // width, wrapped height and centered gravity. Only those three fields change.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();

            params.copyFrom(dialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(params);
            // The listener is replaced on every call, so the shared close icon dismisses the
            // dialog created by this call.
            currentlyCloseIcon.setOnClickListener(view -> {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows cloud cover, humidity, dew point, feels-like temperature, precipitation, pressure, UV,
     * rain chance, sunrise and sunset, and moon phase. The sun and moon values come from the first
     * daily entry of weatherEntity. Any exception, such as an empty daily list, a null summary or
     * an unparseable moon phase, is logged and no dialog is shown.
     */
    public void showWeatherDetailDialog(Context context, WeatherEntity weatherEntity, final Currently currently, int position) {
        if (weatherDetailView == null) {
            weatherDetailView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail, null);

            humidityText = weatherDetailView.findViewById(R.id.tvHumidity);
            chanceOfRainText = weatherDetailView.findViewById(R.id.tv_chance_of_rain);
            precipitationText = weatherDetailView.findViewById(R.id.tvPrecipitation);
            apparentTemperatureText = weatherDetailView.findViewById(R.id.tvWillHome);


            sunriseText = weatherDetailView.findViewById(R.id.tvSunrise);
            dewPointText = weatherDetailView.findViewById(R.id.tvDewPoint);
            cloudCoverText = weatherDetailView.findViewById(R.id.tvCloudCover);
            uvIndexText = weatherDetailView.findViewById(R.id.tv_uv_index);
            pressureText = weatherDetailView.findViewById(R.id.tvPressure);
            sunsetText = weatherDetailView.findViewById(R.id.tvSunset);
            moonPhaseText = weatherDetailView.findViewById(R.id.tv_moon_phases);
            weatherIcon = weatherDetailView.findViewById(R.id.ivWeatherHome);
            moonPhaseIcon = weatherDetailView.findViewById(R.id.iv_moon_phases);
            detailCloseIcon = weatherDetailView.findViewById(R.id.iv_close_dialog);
        }

        try {
            // Detaches the reused view from the previous dialog's content frame so it can become
            // content again below.
            if (weatherDetailView.getParent() != null) {
                ((ViewGroup) (weatherDetailView.getParent())).removeAllViews();
            }

            int idIcon = WeatherUtils.getIconResource(currently.getIcon());
            String summary = currently.getSummary();

            if (summary.contains("Humid")) {
                idIcon = R.drawable.humidity;
            }

            // Cloud cover and humidity are fractions. For example, 0.456 × 100 = 45.6 rounds to 46
            // and shows "46%", with no space before the sign.
            cloudCoverText.setText(String.valueOf(Math.round(currently.getCloudCover() * 100)) + "%");
            weatherIcon.setImageResource(idIcon);
            humidityText.setText(String.valueOf(Math.round(currently.getHumidity() * 100)) + "%");

            if (isFahrenheit(context)) {
                dewPointText.setText(String.valueOf(Math.round(currently.getDewPoint())));
                apparentTemperatureText.setText(String.valueOf(Math.round(currently.getApparentTemperature())));
            } else {
                dewPointText.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(currently.getDewPoint()))));
                apparentTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(currently.getApparentTemperature()))));
            }

            // Pattern "#0.######" keeps at least one integer digit and up to six fraction digits
            // and drops trailing zeros: 0.25 shows "0.25" and 0 shows "0". Millimetres are the
            // default, and any other stored value shows the raw intensity with the inch label.
            DecimalFormat precipitationOne = new DecimalFormat("#0.######");

            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                precipitationText.setText(String.valueOf(precipitationOne.format(WeatherUtils.toMm(currently.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                precipitationText.setText(precipitationOne.format(currently.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            // Default unit is mbar. mmHg and inHg values are converted and rounded. hPa and any
            // other value, including mbar, show the rounded raw pressure, with either the hPa or
            // the mbar label.
            if (SharedPreference.getString(context, "PRESSURE_UNIT",
                    Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                pressureText.setText(String.valueOf(Math.round(WeatherUtils.toMmHg(currently.getPressure())))
                        + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                pressureText.setText(
                        String.valueOf(Math.round(WeatherUtils.toInHg(currently.getPressure()))) + " "
                                + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT",
                    Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                pressureText.setText(
                        String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                pressureText
                        .setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            // The shown number is truncated by the int cast (6.7 becomes 6), while the label is
            // chosen from the full double value.
            int uvIndexValue = (int) currently.getUvIndex();
            String uvText = WeatherUtils.getUvLabel(context, currently.getUvIndex());
            uvIndexText.setText(uvIndexValue + " (" + uvText + ")");

            StringBuilder precipString = new StringBuilder();

            // The "(type)" prefix is added only when the precipitation type is not empty. trim
            // then removes the leading space, so the text becomes "50%" instead of " 50%".
            if (!WeatherUtils.isPrecipTypeEmpty(context, currently.getPrecipType())) {
                precipString.append("(").append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType())).append(")");
            }
            try {
                precipString.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                precipString.append(" 0");
            }

            precipString.append("%");
            chanceOfRainText.setText(precipString.toString().trim());
            // A false or missing 12-hour preference gives "HH:mm" (24-hour). Otherwise "hh:mm a"
            // adds an AM/PM marker. get(0) throws on an empty daily list, and the outer catch ends
            // the method.
            if (!is12HourFormat(context)) {
                sunriseText.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, position, "HH:mm"));
                sunsetText.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, position, "HH:mm"));
            } else {
                sunriseText.setText(TimeFormatter.formatTime(
                        weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, position,
                        "hh:mm a"));
                sunsetText.setText(
                        TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, position, "hh:mm a"));
            }

            // The moon phase is stored as a string and parsed twice, once for the name and once
            // for the icon. A null or non-numeric value throws and ends the method without a
            // dialog.
            moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase()), context));
            int idIconMoon = WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase()));
            moonPhaseIcon.setImageResource(idIconMoon);
            // Builds the dialog the same way as showCurrentlyDialog: no title, reused content
            // view, full-width centered window.
            final Dialog dialog = new Dialog(context);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(weatherDetailView);
            dialog.show();
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();

            params.copyFrom(dialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(params);
            detailCloseIcon.setOnClickListener(view -> {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            });
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Fills the item popup from dataDaily when it is non-null, otherwise from dataHourly. If both
     * are null, only the icon is set to the cloudy drawable and every other view keeps the
     * previous call's text. Unlike the other two methods there is no surrounding try, so a null
     * summary, a bad moon phase string or a null timeZone handling failure reaches the caller.
     */
    public void showDayOrHourDialog(Context context, DataDay dataDaily, DataHour dataHourly, int position, String timeZone, String strMoonPhase) {
        if (itemView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail_item, null);

            itemSummaryText = itemView.findViewById(R.id.tv_summary_item);
            itemTimeText = itemView.findViewById(R.id.tvTimeHour);
            itemDateText = itemView.findViewById(R.id.tvDateHourly);
            itemHumidityText = itemView.findViewById(R.id.tvHumidity);
            itemChanceOfRainText = itemView.findViewById(R.id.tv_chance_of_rain);
            itemPrecipitationText = itemView.findViewById(R.id.tvPrecipitation);
            itemWindText = itemView.findViewById(R.id.tvWidSpeed);
            itemApparentTemperatureText = itemView.findViewById(R.id.tvWillChill);

            itemDewPointText = itemView.findViewById(R.id.tvDewPoint);
            itemCloudCoverText = itemView.findViewById(R.id.tvCloudCover);
            itemPressureText = itemView.findViewById(R.id.tvPressure);

            itemWeatherIcon = itemView.findViewById(R.id.ivWeather);
            itemTemperatureText = itemView.findViewById(R.id.tvTemperature);
            itemMinTemperatureText = itemView.findViewById(R.id.tvMinTemperature);
            itemMaxTemperatureText = itemView.findViewById(R.id.tvMaxTemperature);
            itemWindDirectionText = itemView.findViewById(R.id.tvWindDrect);
            itemDayText = itemView.findViewById(R.id.tvDay);
            itemTemperatureUnitText = itemView.findViewById(R.id.tvTypeTemperature);
            itemTemperatureLayout = itemView.findViewById(R.id.llTemperature);
            itemMinMaxTemperatureLayout = itemView.findViewById(R.id.llMinMaxTemperature);
            itemOzoneText = itemView.findViewById(R.id.tv_ozone);
            itemUvIndexText = itemView.findViewById(R.id.tv_uv_index);
            itemSunriseText = itemView.findViewById(R.id.tv_sunrise);
            itemSunsetText = itemView.findViewById(R.id.tv_sunset);
            itemMoonPhaseText = itemView.findViewById(R.id.tv_moon_phases);
            itemCloseButton = itemView.findViewById(R.id.iv_close_dialog);
        }

        // At most five fraction digits here, against six in the detail popup: 0.1234567 shows
        // "0.12346".
        DecimalFormat precipitationFormat = new DecimalFormat("#0.#####");
        int idIcon;

        // Visibility is set both ways in each branch because the view is shared. A daily call
        // after an hourly one must show the sun rows and the min/max block again and hide the
        // single temperature block.
        if (dataDaily != null) {
            // These sunrise and sunset rows are not cached in fields, so they are looked up on
            // every call.
            LinearLayout sunRiseLayout = itemView.findViewById(R.id.ll_sunrise);
            sunRiseLayout.setVisibility(View.VISIBLE);
            LinearLayout sunSetLayout = itemView.findViewById(R.id.ll_sunset);
            sunSetLayout.setVisibility(View.VISIBLE);
            itemDayText.setVisibility(View.VISIBLE);
            itemTemperatureLayout.setVisibility(View.GONE);
            itemMinMaxTemperatureLayout.setVisibility(View.VISIBLE);

            // The daily feels-like value uses the day's apparent maximum. Dew point, max and min
            // follow the same Fahrenheit-or-toCelsius rule as elsewhere.
            if (isFahrenheit(context)) {
                itemApparentTemperatureText.setText(String.valueOf(Math.round(dataDaily.getApparentTemperatureMax())));
                itemDewPointText.setText(String.valueOf(Math.round(dataDaily.getDewPoint())));
                itemMaxTemperatureText.setText(String.valueOf(Math.round(dataDaily.getTemperatureMax())));
                itemMinTemperatureText.setText(String.valueOf(Math.round(dataDaily.getTemperatureMin())));

            } else {
                itemApparentTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(dataDaily.getApparentTemperatureMax()))));
                itemDewPointText.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(dataDaily.getDewPoint()))));

                itemMaxTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(dataDaily.getTemperatureMax()))));
                itemMinTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(dataDaily.getTemperatureMin()))));

            }

            // Same precipitation rule as the detail popup: millimetres by default, inches for any
            // other stored value.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                itemPrecipitationText.setText(String.valueOf(precipitationFormat.format(WeatherUtils.toMm(dataDaily.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                itemPrecipitationText.setText(precipitationFormat.format(dataDaily.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            // Pressure follows the same chain as the detail popup: converted for mmHg and inHg,
            // and rounded raw for hPa and any other value.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.toMmHg(dataDaily.getPressure()))) + " " + context.getString(R.string.unit_mmHg));

            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.toInHg(dataDaily.getPressure()))) + " " + context.getString(R.string.unit_inHg));

            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(dataDaily.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                itemPressureText.setText(String.valueOf(Math.round(dataDaily.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            // Wind speed alone goes in itemWindText. Direction is written separately to
            // itemWindDirectionText below. An unknown unit shows the raw speed with the
            // distance_mi label.
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                itemWindText.setText(Math.round(WeatherUtils.toKmh(dataDaily.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                itemWindText.setText(Math.round(WeatherUtils.toMs(dataDaily.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                itemWindText.setText(Math.round(WeatherUtils.toKnots(dataDaily.getWindSpeed())) + " " + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                itemWindText.setText(Math.round(WeatherUtils.toFts(dataDaily.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
            } else {
                itemWindText.setText(Math.round(dataDaily.getWindSpeed())
                        + " " + context.getString(R.string.distance_mi));
            }

            // The number is truncated while the label uses the unrounded UV value, as in the
            // detail popup.
            int uvIndexValue = (int) dataDaily.getUvIndex();

            String uvText = WeatherUtils.getUvLabel(context, dataDaily.getUvIndex());

            itemUvIndexText.setText(uvIndexValue + " (" + uvText + ")");
            // Cloud cover and humidity here have a space before the sign, e.g. 0.3 shows "30 %".
            itemCloudCoverText.setText(Math.round(dataDaily.getCloudCover() * 100) + " %");

            // The day label is built from the entry time and the passed timeZone and goes in the
            // date view. The day view is cleared but left visible, and the time view shows the
            // date in the pattern TimeFormatter picks for the context.
            String dayText = WeatherUtils.formatDayLabel(dataDaily.getTime(), timeZone, context);
            itemSummaryText.setText(WeatherUtils.translateSummary(dataDaily.getSummary(), context));
            itemDayText.setText("");
            itemDateText.setText(dayText);
            itemTimeText.setText(TimeFormatter.formatTime(dataDaily.getTime() * 1000L, position, TimeFormatter.getDatePattern(context)));
            itemHumidityText.setText(Math.round(dataDaily.getHumidity() * 100) + " %");
            // Hides the single temperature text left from an hourly call. The daily entry shows
            // its values through the min/max block.
            itemTemperatureText.setVisibility(View.GONE);

            if (!is12HourFormat(context)) {
                itemSunriseText.setText(TimeFormatter.formatTime(dataDaily.getSunriseTime() * 1000L, position, "HH:mm"));
                itemSunsetText.setText(TimeFormatter.formatTime(dataDaily.getSunsetTime() * 1000L, position, "HH:mm"));
            } else {
                itemSunriseText.setText(TimeFormatter.formatTime(dataDaily.getSunriseTime() * 1000L, position, "hh:mm a"));
                itemSunsetText.setText(TimeFormatter.formatTime(dataDaily.getSunsetTime() * 1000L, position, "hh:mm a"));
            }

            itemWindDirectionText.setText(WeatherUtils.getWindDirection(dataDaily.getWindBearing(), context));
            // Daily entries carry their own moon phase string. A value Double.parseDouble cannot
            // read throws out of this method.
            itemMoonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(dataDaily.getMoonPhase()), context));

            StringBuilder precipString = new StringBuilder();

            // As in the detail popup, the "(type)" prefix is skipped for an empty type and trim
            // drops the leading space.
            if (!WeatherUtils.isPrecipTypeEmpty(context, dataDaily.getPrecipType())) {
                precipString.append("(").append(WeatherUtils.getPrecipTypeName(context, dataDaily.getPrecipType())).append(")");
            }

            try {
                precipString.append(" ").append((int) (Float.parseFloat(dataDaily.getPrecipProbability() == null ? "0" : dataDaily.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                precipString.append(" 0");
            }

            precipString.append("%");
            itemChanceOfRainText.setText(precipString.toString().trim());
            // Ozone is shown as stored, with no rounding, followed by the Dobson unit string.
            itemOzoneText.setText(dataDaily.getOzone() + " " + context.getString(R.string.unit_dobson));

            idIcon = WeatherUtils.getIconResource(dataDaily.getIcon());
            String summaryDaily = dataDaily.getSummary();

            // Any summary containing "Humid" overrides the icon code with the humidity drawable. A
            // null daily summary throws here.
            if (summaryDaily.contains("Humid")) {
                idIcon = R.drawable.humidity;
            }

        } else if (dataHourly != null) {
            // The hourly branch hides the sun rows and the day label and shows the single
            // temperature block in place of min/max.
            LinearLayout llSunrise = itemView.findViewById(R.id.ll_sunrise);
            llSunrise.setVisibility(View.GONE);

            LinearLayout llSunSet = itemView.findViewById(R.id.ll_sunset);
            llSunSet.setVisibility(View.GONE);
            itemDayText.setVisibility(View.GONE);

            itemTemperatureLayout.setVisibility(View.VISIBLE);
            itemMinMaxTemperatureLayout.setVisibility(View.GONE);

            // Only this branch writes the unit letter. The daily branch leaves it as set by an
            // earlier hourly call, inside a block it hides.
            if (isFahrenheit(context)) {
                itemDewPointText.setText(String.valueOf(Math.round(dataHourly.getDewPoint()))); //F
                itemApparentTemperatureText.setText(String.valueOf(Math.round(dataHourly.getApparentTemperature())));    //F
                itemTemperatureText.setText(String.valueOf(Math.round(dataHourly.getTemperature())));
                itemTemperatureUnitText.setText("F");
            } else {
                itemDewPointText.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(dataHourly.getDewPoint()))));
                itemApparentTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(dataHourly.getApparentTemperature()))));
                itemTemperatureText
                        .setText(String.valueOf(Math.round(WeatherUtils.toCelsius(dataHourly.getTemperature()))));
                itemTemperatureUnitText.setText("C");
            }
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.toMmHg(dataHourly.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherUtils.toInHg(dataHourly.getPressure()))) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(dataHourly.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                itemPressureText.setText(String.valueOf(Math.round(dataHourly.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }


            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                itemPrecipitationText.setText(String.valueOf(precipitationFormat.format(WeatherUtils.toMm(dataHourly.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                itemPrecipitationText.setText(precipitationFormat.format(dataHourly.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                itemWindText.setText(Math.round(WeatherUtils.toKmh(dataHourly.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                itemWindText.setText(Math.round(WeatherUtils.toMs(dataHourly.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                itemWindText.setText(Math.round(WeatherUtils.toKnots(dataHourly.getWindSpeed())) + " " + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                itemWindText.setText(Math.round(WeatherUtils.toFts(dataHourly.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
            } else {
                itemWindText.setText(Math.round(dataHourly.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            }

            int uvIndexValue = (int) dataHourly.getUvIndex();

            String uvText = WeatherUtils.getUvLabel(context, dataHourly.getUvIndex());

            itemUvIndexText.setText(uvIndexValue + " (" + uvText + ")");

            // Hourly entries show the clock time in the chosen 12- or 24-hour format. The date
            // goes in its own view through TimeFormatter.formatDate.
            if (!is12HourFormat(context)) {
                itemTimeText.setText(TimeFormatter.formatTime(dataHourly.getTime() * 1000L, position, "HH:mm"));
            } else {
                itemTimeText.setText(
                        TimeFormatter.formatTime(dataHourly.getTime() * 1000L, position, "hh:mm a"));
            }

            itemSummaryText.setText(WeatherUtils.translateSummary(dataHourly.getSummary(), context));
            itemDateText.setText(TimeFormatter.formatDate(dataHourly.getTime() * 1000L, position, context));
            itemCloudCoverText.setText(String.valueOf(Math.round(dataHourly.getCloudCover() * 100)) + " %");
            itemHumidityText.setText(String.valueOf(Math.round(dataHourly.getHumidity() * 100)) + " %");
            itemWindDirectionText.setText(WeatherUtils.getWindDirection(dataHourly.getWindBearing(), context));
            // Hourly entries take the moon phase from the strMoonPhase argument. A null or
            // non-numeric argument throws out of this method.
            itemMoonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(strMoonPhase), context));

            StringBuilder precipString = new StringBuilder();
            // Unlike the daily branch, the "(type)" prefix is always added here, even for an empty
            // type.
            precipString.append("(").append(WeatherUtils.getPrecipTypeName(context, dataHourly.getPrecipType())).append(")");
            try {
                precipString.append(" ").append((int) (Float.parseFloat(dataHourly.getPrecipProbability() == null ? "0" : dataHourly.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                precipString.append(" 0");
            }
            precipString.append("%");
            itemChanceOfRainText.setText(precipString.toString().trim());
            itemOzoneText.setText(dataHourly.getOzone() + " " + context.getString(R.string.unit_dobson));

            idIcon = WeatherUtils.getIconResource(dataHourly.getIcon());

            String summaryHourly = dataHourly.getSummary();

            if (summaryHourly.contains("Humid")) {
                idIcon = R.drawable.humidity;
            }
        } else {
            // With neither entry given, only this fallback icon changes. All text views keep the
            // previous call's content.
            idIcon = R.drawable.ic_cloudy_max;
        }
        // idIcon is assigned in every branch above, so the icon is always set here before the
        // dialog is built.
        itemWeatherIcon.setImageResource(idIcon);

        // Detaching happens after the views are filled but before setContentView. Any point before
        // that call works, because only setContentView needs the view free of a parent.
        if (itemView.getParent() != null) {
            ((ViewGroup) itemView.getParent()).removeAllViews();
        }

        // No-title feature before content, then full-width centered attributes applied after
        // show(), as in the other two popups.
        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(itemView);
        dialog.show();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(params);

        // Re-bound on each call so the shared close button dismisses the newest dialog. A failure
        // during dismiss is logged, not rethrown.
        itemCloseButton.setOnClickListener(view -> {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        });
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case. A missing or other value
     * gives false, so Celsius is the default.
     */
    public boolean isFahrenheit(Context mContext) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", mContext));
    }

    /**
     * Same parsing as isFahrenheit: only a stored "true" selects the 12-hour "hh:mm a" pattern,
     * and everything else falls back to 24-hour "HH:mm".
     */
    public boolean is12HourFormat(Context mContext) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", mContext));
    }
}
