/*
 * Feeds an AdapterView (through BaseAdapter) with weather detail rows, showing either hourly or
 * daily data depending on the type string given to the constructor. The constructor stores both
 * lists and the display flags and builds each field label once. getCount and getItem pick a list
 * by comparing type with AdHolder.DAILY. getView then inflates or recycles a row and fills it from
 * the DataHour or DataDay at that position. It formats values using the Fahrenheit and 12-hour
 * flags and the unit preferences, which it reads from SharedPreference on every bind. Tapping a
 * row's detail view opens one lazily created WeatherDetailDialog for that entry, and setMoonPhase
 * supplies the phase that hourly rows display.
 */
package com.weather.today.forecast.channel.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bisoft.live.weather.R;
import com.utility.SharedPreference;
import com.weather.today.forecast.channel.utils.TimeFormatter;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.fragments.WeatherDetailDialog;
import com.weather.today.forecast.channel.models.Precipitation;
import com.weather.today.forecast.channel.models.Pressure;
import com.weather.today.forecast.channel.models.weather.DataDay;
import com.weather.today.forecast.channel.models.weather.DataHour;
import com.weather.today.forecast.channel.weather.AdHolder;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class DetailsAdapter extends BaseAdapter {
    /**
     * Untyped lists: getView casts elements of hourList to DataHour and elements of dayList to
     * DataDay, so any other element type throws ClassCastException when its row is bound or
     * tapped.
     */
    private ArrayList<Object> hourList;
    private ArrayList<Object> dayList;
    /**
     * Compared with AdHolder.DAILY and AdHolder.HOURLY to choose both the list and the branch in
     * getView; getCount and getItem treat any value other than DAILY as hourly.
     */
    private String type;
    private Context context;
    private boolean isFahrenheit;
    private boolean is12Hour;
    /**
     * Created on the first tap and reused for every later tap from any row of this adapter.
     */
    private WeatherDetailDialog fragUtilsWeather;
    /**
     * Passed to TimeFormatter for hourly times, for every row's date and to the dialog; timeZone
     * is used instead by WeatherUtils.formatDayLabel for the daily date label.
     */
    private int timeOffset = 0;
    /**
     * Read only by hourly rows and the dialog, since daily rows take the phase from their own
     * DataDay. It must parse as a double, because getView calls Double.parseDouble on it outside
     * any try.
     */
    private String currentMoonPhase = "0";
    private String timeZone = "";
    /**
     * Each label is filled in the constructor from a string resource with its colons turned into
     * spaces, so a value can be appended to it directly.
     */
    private String cloudCoverLabel = "";
    private String precipitationLabel = "";
    private String windChillLabel = "";
    private String moonPhaseLabel = "";
    private String windSpeedLabel = "";
    private String humidityLabel = "";
    private String dewPointLabel = "";
    private String pressureLabel = "";
    private String uvIndexLabel = "";
    private String windDirectionLabel = "";

    /**
     * Holds the child views of one inflated row. It is stored as the row's tag, so a recycled row
     * reuses these references instead of calling findViewById again.
     */
    public class DetailsViewHolder {
        View blurView;
        View detailItemLayout;
        View detailItemView;
        ImageView backgroundImage;
        ViewGroup rootLayout;
        TextView cloudCoverText;
        TextView dateText;
        TextView dayText;
        TextView dewPointText;
        TextView humidityText;
        TextView maxTemperatureText;
        TextView minTemperatureText;
        TextView moonPhaseText;
        TextView ozoneText;
        TextView precipitationText;
        TextView pressureText;
        TextView rainChanceText;
        ImageView rainChanceIcon;
        TextView summaryText;
        TextView temperatureText;
        LinearLayout temperatureLayout;
        LinearLayout minMaxTemperatureLayout;
        TextView timeText;
        TextView typeTemperatureText;
        TextView uvIndexText;
        ImageView weatherIcon;
        ImageView weatherDayIcon;
        TextView windChillText;
        TextView windDirectionText;
        TextView windSpeedText;
    }

    public DetailsAdapter(Context context, ArrayList<Object> hourList, ArrayList<Object> dayList, String timeZone, int timeOffset, String type, boolean isFahrenheit, boolean is12Hour) {
        this.context = context;
        this.hourList = hourList;
        this.dayList = dayList;
        this.timeOffset = timeOffset;
        this.timeZone = timeZone;
        this.type = type;
        this.isFahrenheit = isFahrenheit;
        this.is12Hour = is12Hour;
        // Example: a resource text "Cloud cover:" becomes "Cloud cover ", so a row later reads
        // "Cloud cover 46%". Every colon in the text is replaced, not only a trailing one.
        this.cloudCoverLabel = this.context.getString(R.string.lbl_cloud_cover).replace(":", " ");
        this.precipitationLabel = this.context.getString(R.string.details_weather_precipitation).replace(":", " ");
        this.windChillLabel = this.context.getString(R.string.details_weather_wind_chill).replace(":", " ");
        this.moonPhaseLabel = this.context.getString(R.string.lbl_moon_phases).replace(":", " ");
        this.windSpeedLabel = this.context.getString(R.string.details_weather_wind_speed).replace(":", " ");
        this.humidityLabel = this.context.getString(R.string.details_weather_humidity).replace(":", " ");
        this.dewPointLabel = this.context.getString(R.string.details_weather_dew_point).replace(":", " ");
        this.pressureLabel = this.context.getString(R.string.details_weather_pressure).replace(":", " ");
        this.uvIndexLabel = this.context.getString(R.string.uv_index_str).replace(":", " ");
        this.windDirectionLabel = this.context.getString(R.string.details_weather_wind_direct).replace(":", " ");
    }

    /**
     * Only stores the value; rows already on screen keep their old moon phase text until getView
     * runs for them again.
     */
    public void setMoonPhase(String phase) {
        this.currentMoonPhase = phase;
    }

    @Override
    public int getCount() {
        return this.type.equals(AdHolder.DAILY) ? this.dayList.size() : this.hourList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.type.equals(AdHolder.DAILY) ? this.dayList.get(position) : this.hourList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports type 0, so getView always takes the inflate-or-recycle path, and
        // a recycled view always carries a DetailsViewHolder tag.
        return 0;
    }

    @Override
    @SuppressLint({"SetTextI18n"})
    public View getView(final int position, View view, ViewGroup viewGroup) {
        DetailsViewHolder detailsViewHolder;
        int typeItem = getItemViewType(position);
        if (typeItem != 1) {
            // A null view means no row is available for reuse. The layout is inflated with attach
            // set to false because the AdapterView adds the returned view itself.
            if (view == null) {
                DetailsViewHolder viewHolder = new DetailsViewHolder();
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_list_details_wethear, viewGroup, false);
                viewHolder.timeText = view.findViewById(R.id.tvTimeHour);
                viewHolder.dateText = view.findViewById(R.id.tvDateHourly);
                viewHolder.humidityText = view.findViewById(R.id.tvHumidity);
                viewHolder.rainChanceText = view.findViewById(R.id.tvRainChanceValueDetail);
                viewHolder.rainChanceIcon = view.findViewById(R.id.ivIconRainChanceDetail);
                viewHolder.precipitationText = view.findViewById(R.id.tvPrecipitation);
                viewHolder.windSpeedText = view.findViewById(R.id.tvWidSpeed);
                viewHolder.windChillText = view.findViewById(R.id.tvWillChill);
                viewHolder.dewPointText = view.findViewById(R.id.tvDewPoint);
                viewHolder.cloudCoverText = view.findViewById(R.id.tvCloudCover);
                viewHolder.ozoneText = view.findViewById(R.id.tv_ozone);
                viewHolder.pressureText = view.findViewById(R.id.tvPressure);
                viewHolder.weatherIcon = view.findViewById(R.id.ivWeather);
                viewHolder.weatherDayIcon = view.findViewById(R.id.ivWeatherDay);
                viewHolder.temperatureText = view.findViewById(R.id.tvTemperature);
                viewHolder.minTemperatureText = view.findViewById(R.id.tvMinTemperature);
                viewHolder.maxTemperatureText = view.findViewById(R.id.tvMaxTemperature);
                viewHolder.windDirectionText = view.findViewById(R.id.tvWindDrect);
                viewHolder.dayText = view.findViewById(R.id.tvDay);
                viewHolder.summaryText = view.findViewById(R.id.tv_summary_item);
                viewHolder.typeTemperatureText = view.findViewById(R.id.tvTypeTemperature);
                viewHolder.temperatureLayout = view.findViewById(R.id.llTemperature);
                viewHolder.minMaxTemperatureLayout = view.findViewById(R.id.llMinMaxTemperature);
                viewHolder.uvIndexText = view.findViewById(R.id.tv_uv_index);
                viewHolder.moonPhaseText = view.findViewById(R.id.tv_moon_phases);
                viewHolder.backgroundImage = view.findViewById(R.id.img_background);
                viewHolder.blurView = view.findViewById(R.id.img_blur);
                viewHolder.detailItemLayout = view.findViewById(R.id.ll_detail_weather_item);
                viewHolder.detailItemView = view.findViewById(R.id.tv_detail_weather_item);
                view.setTag(viewHolder);
                detailsViewHolder = viewHolder;
            } else {
                detailsViewHolder = (DetailsViewHolder) view.getTag();
            }
            // Reset on every bind because a recycled row may have been used for any earlier
            // position.
            detailsViewHolder.blurView.setVisibility(View.GONE);
            detailsViewHolder.dateText.setVisibility(View.VISIBLE);
            // "#0.###" prints at least one integer digit and at most three decimals, dropping
            // trailing zeros: 2.0 shows "2", 0.25 shows "0.25" and 0.00041 shows "0".
            DecimalFormat decimalFormat = new DecimalFormat("#0.###");
            // The listener is replaced on each bind so that it captures this row's position, and
            // it reads the list only at tap time. When type is HOURLY or DAILY, exactly one of
            // dataDay and dataHour reaches the dialog non-null.
            detailsViewHolder.detailItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DataDay dataDay = null;
                    DataHour dataHour = null;
                    if (fragUtilsWeather == null) {
                        fragUtilsWeather = new WeatherDetailDialog();
                    }
                    if (type.equals(AdHolder.HOURLY)) {
                        dataHour = (DataHour) hourList.get(position);
                    } else if (type.equals(AdHolder.DAILY)) {
                        dataDay = (DataDay) dayList.get(position);
                    }
                    fragUtilsWeather.showDayOrHourDialog(context, dataDay, dataHour, timeOffset, timeZone, currentMoonPhase);
                }
            });
            // sb starts with the wind-direction label and gets the direction appended in a branch
            // below. precipValue and moonPhase collect text the same way, and all three are
            // written to their views after both branches.
            StringBuilder sb = new StringBuilder();
            sb.append(windDirectionLabel);
            StringBuilder precipValue = new StringBuilder();
            StringBuilder moonPhase = new StringBuilder();
            if (type.equals(AdHolder.HOURLY)) {
                DataHour dataHour = (DataHour) hourList.get(position);
                detailsViewHolder.dayText.setVisibility(View.GONE);
                detailsViewHolder.temperatureLayout.setVisibility(View.VISIBLE);
                detailsViewHolder.minMaxTemperatureLayout.setVisibility(View.GONE);
                // Any precipitation type that WeatherUtils.isRain rejects gets the snow icon, not
                // only snow itself.
                if (!WeatherUtils.isRain(context, dataHour.getPrecipType())) {
                    detailsViewHolder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
                } else {
                    detailsViewHolder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
                }
                try {
                    // A null probability is parsed as "0". The fraction is scaled and then
                    // truncated rather than rounded: "0.5" gives 50 and "0.999" gives 99.
                    // Unparsable text appends " 0", which the trim at the end of getView turns
                    // into "0%".
                    float probability = Float.parseFloat(dataHour.getPrecipProbability() == null ? "0" : dataHour.getPrecipProbability());
                    int precipProbability = (int) (probability * 100.0f);

                    precipValue.append(precipProbability);
                } catch (NumberFormatException e) {
                    precipValue.append(" 0");
                }
                precipValue.append("%");
                // Only hourly rows set this two-line limit on the summary.
                detailsViewHolder.summaryText.setMaxLines(2);
                detailsViewHolder.summaryText.setText(WeatherUtils.translateSummary(dataHour.getSummary(), context));
                // In Fahrenheit mode the stored values are rounded and shown as they are;
                // otherwise each value goes through WeatherUtils.toCelsius before rounding. The
                // unit letter goes into its own view.
                if (isFahrenheit) {
                    detailsViewHolder.dewPointText.setText(dewPointLabel + Math.round(dataHour.getDewPoint()));
                    detailsViewHolder.temperatureText.setText(Math.round(dataHour.getTemperature()) + "");
                    detailsViewHolder.typeTemperatureText.setText("F");
                    detailsViewHolder.windChillText.setText(windChillLabel + Math.round(dataHour.getApparentTemperature()));
                } else {
                    detailsViewHolder.dewPointText.setText(dewPointLabel + Math.round(WeatherUtils.toCelsius(dataHour.getDewPoint())));
                    detailsViewHolder.temperatureText.setText(Math.round(WeatherUtils.toCelsius(dataHour.getTemperature())) + "");
                    detailsViewHolder.typeTemperatureText.setText("C");
                    detailsViewHolder.windChillText.setText(windChillLabel + Math.round(WeatherUtils.toCelsius(dataHour.getApparentTemperature())));
                }
                // PRECIPITATION_UNIT defaults to mm. Only an exact mm match converts the intensity
                // through WeatherUtils.toMm; any other stored value shows the raw intensity with
                // the inch unit.
                if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                    detailsViewHolder.precipitationText.setText(precipitationLabel + decimalFormat.format(WeatherUtils.toMm(dataHour.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm));
                } else {
                    detailsViewHolder.precipitationText.setText(precipitationLabel + decimalFormat.format(dataHour.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
                }
                detailsViewHolder.windSpeedText.setText(windSpeedLabel + WeatherUtils.formatWindSpeed(context, dataHour.getWindSpeed()));
                // PRESSURE_UNIT is read up to three times, with mbar as the default. The mmHg and
                // inHg settings convert the value first, while hPa and any unrecognised setting
                // show the same rounded raw number with only a different unit label.
                if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                    detailsViewHolder.pressureText.setText(pressureLabel + Math.round(WeatherUtils.toMmHg(dataHour.getPressure())) + " " + context.getString(R.string.unit_mmHg));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                    detailsViewHolder.pressureText.setText(pressureLabel + Math.round(WeatherUtils.toInHg(dataHour.getPressure())) + " " + context.getString(R.string.unit_inHg));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                    detailsViewHolder.pressureText.setText(pressureLabel + Math.round(dataHour.getPressure()) + " " + context.getString(R.string.unit_hPa));
                } else {
                    detailsViewHolder.pressureText.setText(pressureLabel + Math.round(dataHour.getPressure()) + " " + context.getString(R.string.unit_mbar));
                }
                // The int cast drops any fraction, so 5.8 shows as 5.
                int uvIndex = (int) dataHour.getUvIndex();
                detailsViewHolder.uvIndexText.setText(uvIndexLabel + (uvIndex + ""));
                // The time is cast to long before being multiplied by 1000, so the product is
                // formed in long arithmetic; the 12-hour flag only chooses the pattern string.
                if (!is12Hour) {
                    detailsViewHolder.timeText.setText(TimeFormatter.formatTime(((long) dataHour.getTime()) * 1000, timeOffset, "HH:mm"));
                } else {
                    detailsViewHolder.timeText.setText(TimeFormatter.formatTime(((long) dataHour.getTime()) * 1000, timeOffset, "hh:mm a"));
                }
                detailsViewHolder.dateText.setText(TimeFormatter.formatDate(((long) dataHour.getTime()) * 1000, (this.timeOffset), this.context));
                // Cloud cover and humidity are fractions that are scaled to a percentage and
                // rounded: 0.456 shows as 46%.
                detailsViewHolder.cloudCoverText.setText(cloudCoverLabel + Math.round(dataHour.getCloudCover() * 100.0d) + "%");
                detailsViewHolder.humidityText.setText(humidityLabel + Math.round(dataHour.getHumidity() * 100.0d) + "%");
                detailsViewHolder.ozoneText.setText(dataHour.getOzone() + " " + context.getString(R.string.unit_dobson));
                int iconRes = WeatherUtils.getWeatherIcon(dataHour.getSummary(), dataHour.getIcon());
                sb.append(WeatherUtils.getWindDirection(dataHour.getWindBearing(), context));
                // Hourly rows use the adapter-wide phase set through setMoonPhase, not a per-hour
                // value.
                moonPhase.append(WeatherUtils.getMoonPhaseName(Double.parseDouble(currentMoonPhase), context));
                // Hourly rows set weatherIcon and hide weatherDayIcon; daily rows do the reverse.
                detailsViewHolder.weatherIcon.setImageResource(iconRes);
                detailsViewHolder.weatherDayIcon.setVisibility(View.GONE);
            }
            // Checked separately from the hourly branch, so a type equal to neither constant
            // leaves the row's data views untouched.
            if (type.equals(AdHolder.DAILY)) {
                DataDay dataDay = (DataDay) dayList.get(position);
                detailsViewHolder.dayText.setVisibility(View.VISIBLE);
                detailsViewHolder.temperatureLayout.setVisibility(View.GONE);
                detailsViewHolder.minMaxTemperatureLayout.setVisibility(View.VISIBLE);
                if (!WeatherUtils.isRain(context, dataDay.getPrecipType())) {
                    detailsViewHolder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
                } else {
                    detailsViewHolder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
                }
                try {
                    // Same null default, truncation and " 0" fallback as in the hourly branch.
                    float probability = Float.parseFloat(dataDay.getPrecipProbability() == null ? "0" : dataDay.getPrecipProbability());
                    int precipProbability = (int) (probability * 100.0f);
                    precipValue.append(precipProbability);
                } catch (NumberFormatException e) {
                    precipValue.append(" 0");
                }
                precipValue.append("%");
                detailsViewHolder.summaryText.setText(WeatherUtils.translateSummary(dataDay.getSummary(), context));
                // Daily rows fill the min and max views, and the wind-chill line uses the day's
                // maximum apparent temperature.
                if (isFahrenheit) {
                    detailsViewHolder.windChillText.setText(windChillLabel + Math.round(dataDay.getApparentTemperatureMax()));
                    detailsViewHolder.dewPointText.setText(dewPointLabel + Math.round(dataDay.getDewPoint()));
                    detailsViewHolder.maxTemperatureText.setText(Math.round(dataDay.getTemperatureMax()) + "");
                    detailsViewHolder.minTemperatureText.setText(Math.round(dataDay.getTemperatureMin()) + "");
                } else {
                    detailsViewHolder.windChillText.setText(windChillLabel + Math.round(WeatherUtils.toCelsius(dataDay.getApparentTemperatureMax())));
                    detailsViewHolder.dewPointText.setText(dewPointLabel + Math.round(WeatherUtils.toCelsius(dataDay.getDewPoint())));
                    detailsViewHolder.maxTemperatureText.setText(Math.round(WeatherUtils.toCelsius(dataDay.getTemperatureMax())) + "");
                    detailsViewHolder.minTemperatureText.setText(Math.round(WeatherUtils.toCelsius(dataDay.getTemperatureMin())) + "");
                }
                if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                    detailsViewHolder.precipitationText.setText(precipitationLabel + decimalFormat.format(WeatherUtils.toMm(dataDay.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm));
                } else {
                    detailsViewHolder.precipitationText.setText(precipitationLabel + decimalFormat.format(dataDay.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
                }
                detailsViewHolder.windSpeedText.setText(windSpeedLabel + WeatherUtils.formatWindSpeed(context, dataDay.getWindSpeed()));
                if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                    detailsViewHolder.pressureText.setText(pressureLabel + Math.round(WeatherUtils.toMmHg(dataDay.getPressure())) + " " + context.getString(R.string.unit_mmHg));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                    detailsViewHolder.pressureText.setText(pressureLabel + Math.round(WeatherUtils.toInHg(dataDay.getPressure())) + " " + context.getString(R.string.unit_inHg));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                    detailsViewHolder.pressureText.setText(pressureLabel + Math.round(dataDay.getPressure()) + " " + context.getString(R.string.unit_hPa));
                } else {
                    detailsViewHolder.pressureText.setText(pressureLabel + Math.round(dataDay.getPressure()) + " " + context.getString(R.string.unit_mbar));
                }
                int uvIndex = (int) dataDay.getUvIndex();
                detailsViewHolder.uvIndexText.setText(uvIndexLabel + (uvIndex + ""));
                detailsViewHolder.cloudCoverText.setText(cloudCoverLabel + Math.round(dataDay.getCloudCover() * 100.0d) + "%");
                // The date view gets the WeatherUtils.formatDayLabel text, built with timeZone,
                // and the time view gets the TimeFormatter date, built with timeOffset. dayText is
                // made visible above but is cleared and hidden here.
                String formattedDate = WeatherUtils.formatDayLabel(dataDay.getTime(), this.timeZone, this.context);
                detailsViewHolder.dayText.setText("");
                detailsViewHolder.dayText.setVisibility(View.GONE);
                detailsViewHolder.dateText.setText(formattedDate);
                detailsViewHolder.timeText.setText(TimeFormatter.formatDate(dataDay.getTime() * 1000L, (this.timeOffset), this.context));
                detailsViewHolder.humidityText.setText(humidityLabel + Math.round(dataDay.getHumidity() * 100.0d) + "%");
                detailsViewHolder.temperatureText.setVisibility(View.GONE);
                detailsViewHolder.ozoneText.setText(dataDay.getOzone() + " " + context.getString(R.string.unit_dobson));
                int iconRes = WeatherUtils.getWeatherIcon(dataDay.getSummary(), dataDay.getIcon());
                sb.append(WeatherUtils.getWindDirection(dataDay.getWindBearing(), context));
                // Unlike hourly rows, the phase comes from this day's own data. It must be a
                // numeric string, because Double.parseDouble is called here without a try.
                moonPhase.append(WeatherUtils.getMoonPhaseName(Double.parseDouble(dataDay.getMoonPhase()), context));
                detailsViewHolder.weatherDayIcon.setImageResource(iconRes);
                detailsViewHolder.weatherIcon.setVisibility(View.GONE);
            }
            // trim strips only the ends of the text, such as a leading space from the " 0"
            // fallback or a trailing space from a label's replaced colon.
            detailsViewHolder.windDirectionText.setText(sb.toString().trim());
            detailsViewHolder.rainChanceText.setText(precipValue.toString().trim());
            detailsViewHolder.moonPhaseText.setText(moonPhaseLabel + moonPhase.toString().trim());
        } else {
            if (view == null) {
                detailsViewHolder = new DetailsViewHolder();
            } else {
                detailsViewHolder = (DetailsViewHolder) view.getTag();
            }
            detailsViewHolder.rootLayout.setBackgroundDrawable(null);
        }
        return view;
    }
}
