/*
 * Binds DataHour entries to hourly forecast cells that show a time, a weather icon, the
 * temperature in the chosen unit and a precipitation chance. RecyclerView reaches bindItem through
 * onCreateViewHolder, inflateViewHolder and onBindViewHolder. The cast holds because
 * inflateViewHolder only returns HourViewHolder. The unit, the 12- or 24-hour choice and the time
 * zone offset are fixed at construction and read on every bind. bindItem wires no click handling
 * to the cells.
 */
package com.weather.today.forecast.channel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bisoft.live.weather.R;
import com.weather.today.forecast.channel.utils.TimeFormatter;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.models.weather.DataHour;
import com.weather.today.forecast.channel.weather.listeners.ForecastClickListener;
import com.weather.today.forecast.channel.weather.listeners.HourClickListener;

import java.util.ArrayList;

public class HourlyAdapter extends RecyclerView.Adapter {

    protected Context context;
    private ArrayList<DataHour> hours;
    /**
     * This is the offset handed to TimeFormatter.formatTime with each time. It defaults to 0, but
     * the constructor always overwrites it.
     */
    private int timeZoneOffset = 0;
    private boolean use12HourFormat;
    private boolean isFahrenheit;
    private ForecastClickListener forecastClickListener;
    private HourClickListener hourClickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((HourViewHolder)holder, position);
    }

    public HourlyAdapter(Context context, ArrayList<DataHour> hours, int timeZoneOffset, boolean isFahrenheit, boolean use12HourFormat,
                         ForecastClickListener forecastClickListener, HourClickListener hourClickListener) {
        this.context = context;
        this.timeZoneOffset = timeZoneOffset;
        this.hours = hours;
        this.use12HourFormat = use12HourFormat;
        this.isFahrenheit = isFahrenheit;
        this.forecastClickListener = forecastClickListener;
        this.hourClickListener = hourClickListener;
    }

    public HourlyAdapter.HourViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hour_view, parent,
                false);

        return new HourViewHolder(view);
    }

    public void bindItem(HourlyAdapter.HourViewHolder holder, final int position) {
        DataHour hour = hours.get(position);
        // The icon depends on both the summary text and the icon code.
        int iconResource = WeatherUtils.getWeatherIcon(hour.getSummary(), hour.getIcon());
        holder.summaryIcon.setImageResource(iconResource);
        // The stored temperature is Fahrenheit; for Celsius it is converted first and then
        // rounded, e.g. 21.4 gives 21.
        if(isFahrenheit) {
            holder.temperatureText.setText(String.valueOf(Math.round(hour.getTemperature())));
        } else {
            holder.temperatureText.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(hour.getTemperature()))));
        }

        // The pattern sets the clock style: "HH:mm" is 24-hour and "hh:mm a" is 12-hour with an
        // AM/PM marker. The hour's time is multiplied by 1000 as a long, treating it as seconds
        // and passing it on as milliseconds.
        if(!use12HourFormat) {
            holder.timeText.setText(TimeFormatter.formatTime(hour.getTime() * 1000L, timeZoneOffset, "HH:mm"));
        } else {
            holder.timeText.setText(TimeFormatter.formatTime(hour.getTime() * 1000L, timeZoneOffset, "hh:mm a"));
        }
        StringBuilder precipSB = new StringBuilder();
        try {
            // Null counts as "0", and an unparseable string also falls back to "0". The int cast
            // truncates, e.g. "0.456" yields 45.6 and shows 45%.
            precipSB.append((int) (Float.parseFloat(hour.getPrecipProbability() == null ? "0" : hour.getPrecipProbability()) * 100));
        } catch (NumberFormatException e) {
            precipSB.append("0");
        }
        precipSB.append("%");

        // The precipitation icon is set from the type even when the percentage has fallen back to
        // 0.
        holder.rainIcon.setImageResource(WeatherUtils.getPrecipIcon(hour.getPrecipType()));
        holder.rainText.setText(precipSB.toString());
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    /**
     * Caches the cell's views, each looked up once when the holder is created.
     */
    public class HourViewHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public TextView temperatureText;
        public ImageView summaryIcon;
        public TextView rainText;
        public ImageView rainIcon;
        private LinearLayout hourContainer;

        public HourViewHolder(View itemView) {
            super(itemView);

            timeText = itemView.findViewById(R.id.tvHourItem);
            temperatureText = itemView.findViewById(R.id.tvTemperature);
            summaryIcon = itemView.findViewById(R.id.iv_hourly_summary);
            rainText = itemView.findViewById(R.id.tv_hourly_rain_probability);
            rainIcon = itemView.findViewById(R.id.iv_hourly_rain_probability);
            hourContainer = itemView.findViewById(R.id.ll_hour);
        }
    }
}
