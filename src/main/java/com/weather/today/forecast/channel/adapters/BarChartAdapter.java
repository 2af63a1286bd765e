package com.weather.today.forecast.channel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bisoft.live.weather.R;
import com.utility.UtilsLib;
import com.weather.today.forecast.channel.models.BarChartItem;

import java.util.ArrayList;

/**
 * One 56dp column per day under the daily list: the day's maximum on top, a bar whose height is
 * the day's range against the widest range of the week, and the minimum below it.
 */
public class BarChartAdapter extends RecyclerView.Adapter<BarChartAdapter.BarViewHolder> {
    private Context context;
    private ArrayList<BarChartItem> items;

    public BarChartAdapter(Context context, ArrayList<BarChartItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public BarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BarViewHolder(LayoutInflater.from(context).inflate(R.layout.item_bar_chart, parent, false));
    }

    @Override
    public void onBindViewHolder(BarViewHolder holder, int position) {
        BarChartItem item = items.get(position);
        holder.maxText.setText(item.max + "°");
        holder.minText.setText(item.min + "°");
        // A week whose days all have the same range draws every bar at full height.
        int fullHeight = UtilsLib.convertDPtoPixel(context, 60);
        int height = item.progressMax == 0 ? fullHeight : fullHeight * item.progress / item.progressMax;
        ViewGroup.LayoutParams params = holder.bar.getLayoutParams();
        params.height = Math.max(height, UtilsLib.convertDPtoPixel(context, 4));
        holder.bar.setLayoutParams(params);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class BarViewHolder extends RecyclerView.ViewHolder {
        TextView maxText;
        TextView minText;
        View bar;

        public BarViewHolder(View itemView) {
            super(itemView);
            maxText = itemView.findViewById(R.id.tv_bar_max);
            minText = itemView.findViewById(R.id.tv_bar_min);
            bar = itemView.findViewById(R.id.view_bar);
        }
    }
}
