/*
 * Binds DataDay entries to forecast rows. When an ItemClickListener is given, the day label
 * becomes an underlined, tappable label that reports the row index. onCreateViewHolder hands off
 * to inflateViewHolder, and onBindViewHolder hands off to bindItem with a cast that holds because
 * only DayViewHolder is ever created. The unit flag, time zone and listeners are set once in the
 * constructor, and no setter changes them afterwards.
 */
package com.weather.today.forecast.channel.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bisoft.live.weather.R;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.models.weather.DataDay;
import com.weather.today.forecast.channel.weather.listeners.ForecastClickListener;
import com.weather.today.forecast.channel.weather.listeners.ItemClickListener;

import java.util.ArrayList;

/**
 * Rows with a day label, icon, min/max temperatures and precipitation percentage. Temperatures are
 * stored in Fahrenheit and converted to Celsius when isFahrenheit is false.
 */
public class DayAdapter extends RecyclerView.Adapter {

    protected Context context;
    private ArrayList<DataDay> days;
    private String timeZone;
    private boolean isFahrenheit;
    private ForecastClickListener dayClickListener;
    private ItemClickListener clickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((DayViewHolder) holder, position);
    }

    public DayAdapter(Context context, ArrayList<DataDay> days, String timeZone, boolean isFahrenheit,
                      ForecastClickListener dayClickListener, ItemClickListener clickListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.isFahrenheit = isFahrenheit;
        this.dayClickListener = dayClickListener;
        this.clickListener = clickListener;
    }

    public DayAdapter.DayViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day, parent,
                false);

        return new DayViewHolder(view);
    }

    public void bindItem(DayViewHolder holder, final int position) {
        final DataDay day = days.get(position);
        // The label comes from WeatherUtils.formatDayLabel, which receives the getTime() value
        // unscaled together with the context.
        String time = WeatherUtils.formatDayLabel(day.getTime(), timeZone, context);
        if(clickListener != null) {
            //clickable day labels are underlined
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.dayText.setText(Html.fromHtml("<u>" + time + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.dayText.setText(Html.fromHtml("<u>" + time + "</u>"));
            }
        } else {
            holder.dayText.setText(time);
        }
        // The icon is chosen from both the summary text and the icon code, not from the code
        // alone.
        int iconResource = WeatherUtils.getWeatherIcon(day.getSummary(), day.getIcon());
        holder.weatherIcon.setImageResource(iconResource);

        // Each label shows the temperature rounded to a whole degree in the chosen unit, e.g. a
        // maximum of 71.6 °F shows 72. In Celsius mode the value is converted first and rounded
        // after.
        long maxFah = Math.round(day.getTemperatureMax());
        long minFah = Math.round(day.getTemperatureMin());
        long maxCel = Math.round(WeatherUtils.toCelsius(day.getTemperatureMax()));
        long minCel = Math.round(WeatherUtils.toCelsius(day.getTemperatureMin()));

        if(isFahrenheit) {
            if(maxFah < 10 && maxFah >= 0) {
                holder.minTempText.setText("" + Math.round(day.getTemperatureMin()));
            } else {
                holder.minTempText.setText("" + Math.round(day.getTemperatureMin()));
            }
            if(minFah < 10 && minFah >= 0) {
                holder.maxTempText.setText("" + Math.round(day.getTemperatureMax()));
            } else {
                holder.maxTempText.setText("" + Math.round(day.getTemperatureMax()));
            }
        } else {
            if(maxCel < 10 && maxCel >= 0) {
                holder.maxTempText.setText("" + Math.round(WeatherUtils.toCelsius(day.getTemperatureMax())));
            } else {
                holder.maxTempText.setText("" + Math.round(WeatherUtils.toCelsius(day.getTemperatureMax())));
            }
            if(minCel < 10 && minCel >= 0) {
                holder.minTempText.setText("" + Math.round(WeatherUtils.toCelsius(day.getTemperatureMin())));
            } else {
                holder.minTempText.setText("" + Math.round(WeatherUtils.toCelsius(day.getTemperatureMin())));
            }
        }

        // The icon comes from the precipitation type alone, so it is set even when the percentage
        // below falls back to 0.
        holder.rainIcon.setImageResource(WeatherUtils.getPrecipIcon(day.getPrecipType()));
        StringBuilder precipSB = new StringBuilder();
        // A null probability counts as "0", and an unparseable one yields "0%". The fraction is
        // scaled by 100 and intValue truncates, e.g. "0.456" gives 45.6 and shows 45%, where
        // DailyAdapter rounds to 46%.
        try {
            Float percent = Float.parseFloat(day.getPrecipProbability() == null ? "0" : day.getPrecipProbability()) * 100;
            precipSB.append(percent.intValue());
        } catch (NumberFormatException ex) {
            precipSB.append("0");
        }
        precipSB.append("%");
        holder.rainPercentText.setText(precipSB.toString());

        // The tap handler is attached under the same condition as the underline. The bound
        // position is captured in the lambda.
        if(clickListener != null) {
            holder.dayText.setOnClickListener((v) -> onItemClicked(position, v));
        }
    }

    // click handler for the day label
    private void onItemClicked(int position, View v) {
        if(clickListener != null) {
            // Forwards the tapped view and row index with false as the third argument, the same
            // call the other adapters make.
            clickListener.onItemClick(v, position, false);
        }
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    /**
     * Looks up the row's views once per holder, so each bind reuses them instead of searching the
     * layout.
     */
    public class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public ImageView weatherIcon;
        public TextView minTempText;
        public TextView maxTempText;
        public TextView rainPercentText;
        public ImageView rainIcon;
        public RelativeLayout container;

        public DayViewHolder(View itemView) {
            super(itemView);

            dayText = itemView.findViewById(R.id.tvDayItem);
            minTempText = itemView.findViewById(R.id.tvMinTemperature);
            maxTempText = itemView.findViewById(R.id.tvMaxTemperature);
            rainPercentText = itemView.findViewById(R.id.tv_rain_probability);
            rainIcon = itemView.findViewById(R.id.iv_rain_probability);
            weatherIcon = itemView.findViewById(R.id.ivIconDay);
            container = itemView.findViewById(R.id.rl_day);
        }
    }
}
