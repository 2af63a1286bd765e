/*
 * Binds a RecyclerView of hourly forecast cells, one per DataHour, each showing a time, a weather
 * icon and, when available, a precipitation chance. onCreateViewHolder and onBindViewHolder hand
 * off to the public createHourViewHolder and bindHourItem. These inflate item_hourly and fill it
 * using the list, timeOffset and 12-hour flag given to the constructor. A tap on a cell goes to
 * the ViewClickListener, and every touch is reported, with the bound position, to the
 * HourClickListener.
 */
package com.weather.today.forecast.channel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bisoft.live.weather.R;
import com.utility.UtilsLib;
import com.weather.today.forecast.channel.utils.TimeFormatter;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.models.weather.DataHour;
import com.weather.today.forecast.channel.weather.listeners.HourClickListener;
import com.weather.today.forecast.channel.weather.listeners.ViewClickListener;

import java.util.ArrayList;

public class HomeHourlyAdapter extends RecyclerView.Adapter<HomeHourlyAdapter.HourViewHolder> {
    private int timeOffset = 0;
    private ArrayList<DataHour> hours;
    public int selectedIndex = 0;
    private boolean useFahrenheit;
    private boolean use12Hour;
    private ViewClickListener clickListener;
    /**
     * Called on every touch without a null check, so the constructor must receive a non-null
     * listener.
     */
    private HourClickListener touchListener;
    protected Context context;

    @Override
    public HourViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHourViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(HourViewHolder hourViewHolder, int position) {
        bindHourItem(hourViewHolder, position);
    }

    public HomeHourlyAdapter(Context context, ArrayList<DataHour> hours, int timeOffset, boolean useFahrenheit, boolean use12Hour, ViewClickListener listener, HourClickListener hourClickListener) {
        this.context = context;
        this.timeOffset = timeOffset;
        this.hours = hours;
        this.use12Hour = use12Hour;
        this.useFahrenheit = useFahrenheit;
        this.clickListener = listener;
        this.touchListener = hourClickListener;
    }

    @Override
    public int getItemCount() {
        return this.hours.size();
    }

    public HourViewHolder createHourViewHolder(ViewGroup viewGroup, int viewType) {
        return new HourViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_hourly, viewGroup, false));
    }

    public void bindHourItem(HourViewHolder holder, final int position) {
        // getSummary must not be null, since it is lower-cased below. Any summary containing
        // "humid" replaces the icon chosen from hour.getIcon() with the humidity icon.
        DataHour hour = (DataHour) this.hours.get(position);
        int iconRes = WeatherUtils.getIconResource(hour.getIcon());
        if (hour.getSummary().toLowerCase().contains("humid")) {
            iconRes = R.drawable.humidity_min;
        }
        holder.iconView.setImageResource(iconRes);
        try {
            // Rounded rather than truncated: "0.37" gives 37% and "0.996" gives 100%. A null or
            // unparsable probability throws, and the catch then hides the whole rain-chance block
            // instead of showing a value.
            int probability = Math.round(Float.parseFloat(hour.getPrecipProbability()) * 100.0f);
            String percentText = probability + "%";
            holder.rainChanceText.setText(percentText);
            // A null type, and any type other than "snow" (compared case-insensitively), gets the
            // rain icon.
            if (hour.getPrecipType() == null) {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            } else if (hour.getPrecipType().toLowerCase().equals("snow")) {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            holder.rainChanceLayout.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            // Probability not available
            holder.rainChanceLayout.setVisibility(View.GONE);
        }
        // The width depends on the format: 50dp for HH:mm and 70dp for the longer 12-hour text.
        // The cast requires the time view's parent to be a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.timeText.getLayoutParams();
        if (!this.use12Hour) {
            layoutParams.width = UtilsLib.convertDPtoPixel(this.context, 50);
            holder.timeText.setText(TimeFormatter.formatTime(((long) hour.getTime()) * 1000, timeOffset, "HH:mm"));
        } else {
            layoutParams.width = UtilsLib.convertDPtoPixel(this.context, 70);
            // The text is lower-cased and every dot is removed, so a marker such as "P.M." ends up
            // as "pm".
            holder.timeText.setText(TimeFormatter.formatTime(((long) hour.getTime()) * 1000, timeOffset, "hh:mm a").toLowerCase().replaceAll("\\.", ""));
        }
        holder.timeText.setLayoutParams(layoutParams);
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click is forwarded with false as the second argument and without the
                // position; nothing happens if no listener was given.
                if (clickListener != null) {
                    clickListener.onItemClick(view, false);
                }
            }
        });

        holder.rowLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                touchListener.onHourTouch(view, position);
                // Returning false leaves the touch unconsumed, so the click listener above still
                // fires. position is the value captured when the cell was bound.
                return false;
            }
        });
    }

    /**
     * Caches the item_hourly views, looked up once for each inflated cell.
     */
    public class HourViewHolder extends RecyclerView.ViewHolder {
        public TextView rainChanceText;
        public ImageView rainChanceIcon;
        public TextView timeText;
        public ImageView iconView;
        public LinearLayout rainChanceLayout;
        private LinearLayout rowLayout;

        public HourViewHolder(View view) {
            super(view);
            this.timeText = view.findViewById(R.id.tvHourItem);
            this.iconView = view.findViewById(R.id.ivIconHourly);
            this.rainChanceText = view.findViewById(R.id.tvRainChanceValue);
            this.rainChanceIcon = view.findViewById(R.id.ivIconRainChance);
            this.rowLayout = view.findViewById(R.id.ll_hour);
            this.rainChanceLayout = view.findViewById(R.id.llRainChance);
        }
    }
}
