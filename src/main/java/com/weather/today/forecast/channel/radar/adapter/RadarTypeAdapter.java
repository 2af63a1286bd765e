/*
 * Fills a RecyclerView with radar type rows, one per RadarType in the supplied list, all using a
 * single row layout. Each row shows its title and then either the active icon, background and
 * black text or the normal ones with white text. The choice depends on whether its type code
 * matches the selected code, ignoring case. Tapping a row only hands that RadarType to the
 * listener. The adapter never changes its own selection, so the owner must call setSelectedType to
 * move the highlight.
 */
package com.weather.today.forecast.channel.radar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bisoft.live.weather.R;
import com.weather.today.forecast.channel.models.radar.RadarType;
import com.weather.today.forecast.channel.radar.dropmenu.RadarDropMenuListener;

import java.util.List;

public class RadarTypeAdapter extends RecyclerView.Adapter {

    /**
     * The list is stored as given rather than copied, so changes the owner makes to it show up on
     * the next bind.
     */
    private List<RadarType> types;
    private RadarDropMenuListener listener;
    /**
     * A null value matches no row, because equalsIgnoreCase with a null argument returns false.
     */
    private String selectedType;
    private Context context;

    public RadarTypeAdapter(Context context, List<RadarType> types, RadarDropMenuListener listener, String selectedType) {
        this.context = context;
        this.types = types;
        this.listener = listener;
        this.selectedType = selectedType;
    }

    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
        // Every row is rebound, which returns the previously highlighted row to the normal style
        // along with highlighting the new one.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return inflateViewHolder(parent, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast always succeeds because onCreateViewHolder creates only RadarTypeViewHolder
        // instances.
        bindViewHolder((RadarTypeViewHolder) viewHolder, i);
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single row type, so the viewType argument passed to inflateViewHolder is not
        // used.
        return 0;
    }

    public RadarTypeViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row gets matching layout params, but attachToRoot is false
        // because RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_drop, parent, false);
        return new RadarTypeViewHolder(view);
    }

    public void bindViewHolder(RadarTypeViewHolder radarTypeViewHolder, int position) {
        RadarType radarType = types.get(position);
        radarTypeViewHolder.titleView.setText(radarType.title);
        // For example, a selected code of "RADAR" highlights a row whose type is "radar", because
        // case is ignored.
        if (radarType.type.equalsIgnoreCase(selectedType)) {
            radarTypeViewHolder.iconView.setImageResource(radarType.iconActive);
            radarTypeViewHolder.itemContainer.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            radarTypeViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            radarTypeViewHolder.iconView.setImageResource(radarType.icon);
            radarTypeViewHolder.itemContainer.setBackgroundResource(R.drawable.bg_item_drop_radar);
            radarTypeViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.white));

        }

        // The listener is replaced on every bind because holders are reused for other positions.
        // Each listener captures the RadarType at the position being bound.
        radarTypeViewHolder.itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRadarTypeSelected(radarType);
            }
        });
    }

    public class RadarTypeViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        ImageView iconView;
        ViewGroup itemContainer;

        /**
         * The child views are looked up once per holder, not on every bind.
         */
        public RadarTypeViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.tv_type_map_radar);
            this.iconView = itemView.findViewById(R.id.iv_type_map_radar);
            this.itemContainer = itemView.findViewById(R.id.view_type_radar_item);
        }
    }
}
