package com.weather.today.forecast.channel.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.weather.today.forecast.channel.models.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachKeyKeepsTheTypeItIsWrittenAs() {
        // Unset keys: strings read "" (parsed as false), booleans their default.
        assertFalse(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", context)));
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_FIRST_APP_INSTALLED", context, true));
        assertFalse(PreferenceHelper.isLockScreenEnable(context));
        assertNull(PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {
        }.getType(), context));
        assertEquals("", PreferenceHelper.getRadarType(context));
        assertTrue(PreferenceHelper.getApiKeyFindLocation(context).isEmpty());

        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
        PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", context);
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, context);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(true), context);
        PreferenceHelper.saveIntSPR("POSITION", 3, context);
        PreferenceHelper.setInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 2);
        Settings settings = new Settings();
        settings.isTemperatureF = true;
        PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", context);
        PreferenceHelper.setRadarType(context, "rain");
        PreferenceHelper.saveApiKeyFindLocation(context, "k1");

        assertTrue(PreferenceHelper.isLockScreenEnable(context));
        assertTrue(new PreferenceHelper().getBooleanSPR("KEY_LOCK_SCREEN", context));
        assertTrue(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", context)));
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context));
        assertTrue(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context)));
        assertEquals(3, PreferenceHelper.getIntSPR("POSITION", context));
        assertEquals(2, PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0));
        assertTrue(((Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {
        }.getType(), context)).isTemperatureF);
        assertEquals("rain", PreferenceHelper.getRadarType(context));
        assertEquals("k1", PreferenceHelper.getApiKeyFindLocation(context));
    }

    @Test
    public void interstitialsWaitTheirIntervalAfterBeingShown() {
        assertTrue(PreferenceHelper.canShowAdsGift(context));
        assertTrue(PreferenceHelper.canShowAdsOPA(context));
        long now = System.currentTimeMillis();
        PreferenceHelper.saveTimeShowAdsGift(context, now);
        PreferenceHelper.saveTimeShowAdsOPA(context, now - 3 * 60 * 1000L);
        assertFalse(PreferenceHelper.canShowAdsGift(context));
        assertFalse(PreferenceHelper.canShowAdsOPA(context));
        PreferenceHelper.saveTimeShowAdsGift(context, now - 3 * 60 * 1000L);
        assertTrue(PreferenceHelper.canShowAdsGift(context));
    }
}
