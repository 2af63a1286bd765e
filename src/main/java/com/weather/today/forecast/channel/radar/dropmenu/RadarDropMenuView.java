/*
 * Builds the radar type picker. It inflates the menu layout, loads the available types and the
 * saved selection, and shows them in a two-column grid through RadarTypeAdapter, acting as that
 * adapter's row listener. A tap is accepted only while the network is connected. It then saves the
 * new type, moves the highlight and forwards the type to the RadarTypeListener given at
 * construction. initView must load the types before setup, because setup hands the list and the
 * selection to the adapter.
 */
package com.weather.today.forecast.channel.radar.dropmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bisoft.live.weather.R;
import com.utility.UtilsLib;
import com.weather.today.forecast.channel.base.BaseLayout;
import com.weather.today.forecast.channel.utils.radar.RadarTypeProvider;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.models.radar.RadarType;
import com.weather.today.forecast.channel.radar.RadarTypeListener;
import com.weather.today.forecast.channel.radar.adapter.RadarTypeAdapter;

import java.util.ArrayList;
import java.util.List;

public class RadarDropMenuView extends BaseLayout implements RadarDropMenuListener {

    private View menuView;

    private RecyclerView recyclerView;
    private RadarTypeAdapter adapter;
    /**
     * This same list instance is shared with the adapter. loadRadarTypes refills it in place
     * rather than replacing it.
     */
    private List<RadarType> types = new ArrayList<>();
    private Context context;
    private String selectedType= "";
    private RadarTypeListener listener;

    public RadarDropMenuView(Context context, RadarTypeListener listener) {
        super(context);
        this.listener = listener;
        this.context = context;
        initView();
    }

    public void initView() {
        // The view is inflated without a parent and then added explicitly with addView.
        menuView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
        addView(menuView);
        loadRadarTypes();
        setup();
    }

    private void loadRadarTypes() {
        types.clear();
        types.addAll(RadarTypeProvider.getRadarTypes(this.context));
        selectedType = PreferenceHelper.getRadarType(context);
        // No saved selection yet: default to the first radar type and store it
        if (selectedType.isEmpty()) {
            // This fallback needs the provider to return at least one type, because an empty list
            // throws on get(0).
            selectedType = types.get(0).type;
            PreferenceHelper.setRadarType(context, selectedType);
        }
    }

    @Override
    protected void setup() {
        adapter = new RadarTypeAdapter(context, types, this, selectedType);

        recyclerView = menuView.findViewById(R.id.rv_drop_menu);

        // Two columns means, for example, five types fill three rows with the last row half empty.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);

        DefaultItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        // When offline, the user sees a toast, and nothing is saved, repainted or forwarded.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        selectedType = radarType.type;
        // The new type is saved first, then the grid is repainted, and only then is the outer
        // listener notified.
        PreferenceHelper.setRadarType(context, selectedType);
        adapter.setSelectedType(selectedType);
        listener.onRadarTypeSelected(radarType);
    }
}
