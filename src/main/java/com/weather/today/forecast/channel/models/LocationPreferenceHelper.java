/*
 * Writes and reads an int position through PreferenceHelper under the key "POSITION"; both methods
 * need a Context for the preference store.
 */
package com.weather.today.forecast.channel.models;

import android.content.Context;

import com.weather.today.forecast.channel.database.PreferenceHelper;

public class LocationPreferenceHelper {
    public  void setLocationPosition(int position, Context context) {
        PreferenceHelper.saveIntSPR("POSITION", position, context);
    }

    public  int getLocationPosition(Context context) {
        return PreferenceHelper.getIntSPR("POSITION", context);
    }
}
