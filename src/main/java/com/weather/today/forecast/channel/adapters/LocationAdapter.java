/*
 * Lists saved addresses in one of two modes. In normal mode a row tap goes to the
 * ItemClickListener and each row shows a delete button. In selection mode a tap toggles the row's
 * formatted address in a selection list that drives the highlight. Deletion goes through
 * showDeleteDialog, which removes either one row by index or every selected address from storage
 * via Preference, then notifies the OnAddressesChangedListener. Selection is keyed by the
 * formatted address string, so rows that share an address are selected together.
 */
package com.weather.today.forecast.channel.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bisoft.live.weather.R;
import com.weather.today.forecast.channel.database.Preference;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.weather.listeners.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends RecyclerView.Adapter {

    private boolean selectionMode = false;
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Holds formatted address strings, not indices. getSelectedAddresses hands out this same list,
     * so callers see later toggles and clears.
     */
    private List<String> selectedAddresses = new ArrayList<>();
    private Context context;
    private ItemClickListener itemClickListener;
    private OnAddressesChangedListener addressChangeListener;

    /**
     * Called after a deletion has been written to storage, so the owner can refresh.
     */
    public static interface OnAddressesChangedListener {
        public void onAddressesChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((LocationViewHolder)holder, position);
    }

    public LocationAdapter(Context context, ArrayList<Address> addresses, boolean selectionMode, ItemClickListener itemClickListener, OnAddressesChangedListener addressChangeListener) {
        this.context = context;
        this.addresses = addresses;
        this.selectionMode = selectionMode;
        this.itemClickListener = itemClickListener;
        this.addressChangeListener = addressChangeListener;
    }

    public List<String> getSelectedAddresses() {
        return selectedAddresses;
    }

    /**
     * Replaces the list reference. From then on the adapter adds to, removes from and clears the
     * caller's own list.
     */
    public void setSelectedAddresses(List<String> selectedAddresses) {
        this.selectedAddresses = selectedAddresses;
    }

    /**
     * Changing mode always empties the selection and rebinds every row, so the delete buttons and
     * highlights match the new mode.
     */
    public void setSelectionMode(boolean mode) {
        selectionMode = mode;
        selectedAddresses.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionEmpty() {
        return selectedAddresses.isEmpty();
    }

    public LocationViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent,
                false);
        return new LocationViewHolder(view);
    }

    public void bindItem(LocationViewHolder holder, final int position) {
        // Recycled rows may still carry the highlight of an earlier address, so the background is
        // reset to transparent before the selected colour is applied.
        holder.itemLayout.setBackgroundColor(Color.parseColor("#00000000"));
        if(selectionMode) {
            //selected addresses are highlighted, deleting single items is hidden
            holder.deleteButton.setVisibility(View.GONE);
            if(selectedAddresses.contains(addresses.get(position).getFormatted_address())) {
                holder.itemLayout.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
        }
        holder.addressText.setText(addresses.get(position).getFormatted_address());

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(position);
            }
        });

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectionMode) {
                    // Toggling works by string, so tapping a row whose address is already selected
                    // removes it from the selection.
                    toggleSelection(addresses.get(position).getFormatted_address());
                } else {
                    // There is no null check on this path, so row taps in normal mode need a
                    // non-null ItemClickListener.
                    itemClickListener.onItemClick(v, position, false);
                }
            }
        });
    }

    private void toggleSelection(String address) {
        if(selectedAddresses.contains(address)) {
            selectedAddresses.remove(address);
        } else {
            selectedAddresses.add(address);
        }
        notifyDataSetChanged();
    }

    /**
     * Only the positive button acts, and cancel does nothing. In selection mode the position is
     * ignored and the whole selection is deleted.
     */
    public void showDeleteDialog(final int position) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.dialog_delete_address);
        alert.setMessage(R.string.dialog_msg_delete_address);
        alert.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(selectionMode) {
                    deleteSelected();
                } else {
                    deleteAddress(position);
                }
            }
        });
        alert.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert.show();
    }

    private void deleteSelected() {
        // Each selected string is removed from storage in turn. The adapter's addresses list and
        // rows are not changed here; only the selection is emptied before the listener is told.
        for (int i = 0; i < selectedAddresses.size(); i++) {
            Preference.removeAddressInDB(context, selectedAddresses.get(i));
        }
        selectedAddresses.clear();
        addressChangeListener.onAddressesChanged();
    }

    /**
     * The same index is removed from the in-memory list and passed to Preference.removeDataBase,
     * so both stay aligned only while storage keeps entries in list order. Any exception, such as
     * an index past the end, is printed, and the remaining steps are skipped.
     */
    private void deleteAddress(int position) {
        try {
            addresses.remove(position);
            Preference.removeDataBase(context, position);
            notifyItemRemoved(position);
            // Rows after the removed one shift up, but their click handlers still hold their old
            // indices, so they are rebound. For example, removing index 1 of 4 rebinds positions 1
            // onward.
            notifyItemRangeChanged(position, addresses.size());
            addressChangeListener.onAddressesChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    /**
     * Declared static, so it keeps no reference to the adapter. bindItem can still read its
     * private fields because the class is nested in the same outer class.
     */
    public static class LocationViewHolder extends RecyclerView.ViewHolder {

        private TextView addressText;
        private ImageView deleteButton;
        private LinearLayout itemLayout;

        public LocationViewHolder(View itemView) {
            super(itemView);

            addressText = itemView.findViewById(R.id.tvInfoLocation);
            deleteButton = itemView.findViewById(R.id.ivDelete);
            itemLayout = itemView.findViewById(R.id.ll_my_location);
        }
    }
}
