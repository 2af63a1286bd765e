/*
 * Binds a list of DataDay entries to compact rows that show a weekday abbreviation, a weather icon
 * and a precipitation chance, and forwards row taps to an ItemClickListener. RecyclerView calls
 * onCreateViewHolder, which hands off to inflateViewHolder. It then calls onBindViewHolder, which
 * casts the holder and hands off to bindItem. The cast holds because inflateViewHolder only
 * returns DailyViewHolder. The list, time zone and listener are set once in the constructor, and
 * getItemCount reads the list size on each call.
 */
package com.weather.today.forecast.channel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bisoft.live.weather.R;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.models.weather.DataDay;
import com.weather.today.forecast.channel.weather.listeners.ItemClickListener;

import java.util.ArrayList;

public class DailyAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<DataDay> days;
    private String timeZone;
    private ItemClickListener itemClickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((DailyViewHolder)holder, position);
    }

    public DailyAdapter(Context context, ArrayList<DataDay> days, String timeZone, ItemClickListener itemClickListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.itemClickListener = itemClickListener;
    }

    public DailyAdapter.DailyViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_daily, parent,
                false);
        return new DailyViewHolder(view);
    }

    public void bindItem(DailyViewHolder holder, final int position) {
        DataDay day = days.get(position);
        // getTime() is multiplied by 1000 as a long, so the value is treated as seconds and passed
        // on as milliseconds without int overflow. "EEE" is the short weekday pattern.
        String dayText = WeatherUtils.formatTime(day.getTime() * 1000l, timeZone, "EEE");
        holder.dayText.setText(dayText);
        holder.iconView.setImageResource(WeatherUtils.getIconResource(day.getIcon()));
        try {
            // A null probability counts as "0". A string that fails to parse throws, and the catch
            // below hides the whole rain block rather than show a value. The fraction is scaled
            // and rounded, e.g. "0.456" gives 45.6 and shows 46%.
            float chance = Float.parseFloat(day.getPrecipProbability() == null ? "0" : day.getPrecipProbability());
            holder.percentText.setText(Math.round(chance * 100) + "%");
            // Only a type equal to "snow", ignoring case, picks the snow icon. Null or any other
            // type falls back to the rain icon.
            if(day.getPrecipType() != null && day.getPrecipType().toLowerCase().equals("snow")) {
                holder.rainIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            holder.rainLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            holder.rainLayout.setVisibility(View.GONE);
        }

        // position is captured when the row is bound, so a tap reports the index the row had at
        // its last bind. With a null listener the tap does nothing.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemClickListener != null) {
                    itemClickListener.onItemClick(v, position, false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    /**
     * Looks up the row's views once when the holder is created, so each bind reuses them.
     */
    public class DailyViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public ImageView iconView;
        public RelativeLayout container;
        public TextView percentText;
        public ImageView rainIcon;
        public LinearLayout rainLayout;


        public DailyViewHolder(View itemView) {
            super(itemView);

            dayText = itemView.findViewById(R.id.tv_day_of_week);
            iconView = itemView.findViewById(R.id.iv_summary);
            container = itemView.findViewById(R.id.rl_day_of_week);
            percentText = itemView.findViewById(R.id.tvRainChanceValue);
            rainIcon =  itemView.findViewById(R.id.ivIconRainChance);
            rainLayout = itemView.findViewById(R.id.llRainChance);
        }
    }
}
