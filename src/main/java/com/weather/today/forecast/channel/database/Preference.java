package com.weather.today.forecast.channel.database;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.weather.today.forecast.channel.models.Location.Address;

import java.util.ArrayList;

/**
 * The places the user added, in the order they were added. The current location is not among
 * them: ApplicationModules.getAddressList puts it in front.
 */
public class Preference {

    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    /**
     * An empty list when none is saved.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> addresses = (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST,
                new TypeToken<ArrayList<Address>>() {
                }.getType(), context);
        return addresses == null ? new ArrayList<Address>() : addresses;
    }

    private static void saveAddressList(Context context, ArrayList<Address> addresses) {
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }

    public static void addDataBase(Context context, Address address) {
        ArrayList<Address> addresses = getAddressList(context);
        addresses.add(address);
        saveAddressList(context, addresses);
    }

    /**
     * Removes every place with this formatted address.
     */
    public static void removeAddressInDB(Context context, String formattedAddress) {
        ArrayList<Address> addresses = getAddressList(context);
        for (int i = addresses.size() - 1; i >= 0; i--) {
            if (formattedAddress.equals(addresses.get(i).getFormatted_address())) {
                addresses.remove(i);
            }
        }
        saveAddressList(context, addresses);
    }

    public static void removeDataBase(Context context, int position) {
        ArrayList<Address> addresses = getAddressList(context);
        addresses.remove(position);
        saveAddressList(context, addresses);
    }
}
