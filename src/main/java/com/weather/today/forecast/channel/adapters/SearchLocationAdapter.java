/*
 * Feeds address search results to a ListView-style widget and forwards a tap on any row to the
 * ItemClickListener with that row's position. getView reuses recycled row views and keeps their
 * looked-up children in a SearchViewHolder stored as the view's tag, so only new rows are
 * inflated.
 */
package com.weather.today.forecast.channel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bisoft.live.weather.R;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.weather.listeners.ItemClickListener;

import java.util.ArrayList;

public class SearchLocationAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Address> addresses;
    private ItemClickListener itemClickListener;

    public SearchLocationAdapter(Context context, ArrayList<Address> addresses, ItemClickListener itemClickListener) {
        this.context = context;
        this.addresses = addresses;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the list order does.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SearchViewHolder viewHolder;
        // A null convertView means no recycled row is available, so one is inflated and its holder
        // is stored in the tag. Otherwise the tag written here is read back.
        if (convertView == null) {
            viewHolder = new SearchViewHolder();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated with no parent, so the root's layout parameters from the XML are not
            // applied.
            convertView = inflater.inflate(R.layout.item_search_location, null);
            viewHolder.addressText = convertView.findViewById(R.id.tv_info_location_search);
            viewHolder.container = (LinearLayout) convertView
                    .findViewById(R.id.ll_item_search);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SearchViewHolder) convertView.getTag();
        }

        Address address = addresses.get(position);
        viewHolder.addressText.setText(address.getFormatted_address());

        // A fresh listener is set on every call, so a reused row reports its current position
        // rather than the one it showed before.
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(v, position, false);
            }
        });
        return convertView;
    }

    public class SearchViewHolder{
        TextView addressText;
        LinearLayout container;
    }
}
