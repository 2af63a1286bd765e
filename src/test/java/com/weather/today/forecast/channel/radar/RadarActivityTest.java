/*
 * Starts RadarActivity for a place given in its extras and checks the WebView side: the address
 * loaded from the stored radar type, switching overlays from the drop menu, the map hidden while a
 * page loads, and the result handed back on Back. start builds the intent and runs the full
 * lifecycle, and click idles the main looper after each click so posted handling runs before the
 * checks.
 */
package com.weather.today.forecast.channel.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bisoft.live.weather.R;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.utils.radar.RadarTypeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private RadarActivity start() {
        Intent intent = new Intent(context, RadarActivity.class)
                .putExtra("ADDRESS_NAME", "Hanoi")
                .putExtra("ADDRESS_LAT", 21.03)
                .putExtra("ADDRESS_LNG", 105.85);
        return Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsThePlaceAndSwitchesToTheTypeChosenInTheMenu() {
        // A stored wind type puts overlay=wind and the unit km/h, URL-encoded as km%2Fh, into the
        // first address loaded; the bar shows the place and type names.
        PreferenceHelper.setRadarType(context, RadarTypeUtils.TYPE_WIND);
        RadarActivity activity = start();
        WebView webView = activity.findViewById(R.id.web_view_radar);
        assertEquals("https://radar.app-host.example/en/radar-mobile?lat=21.03&lng=105.85&overlay=wind&metric=km%2Fh",
                shadowOf(webView).getLastLoadedUrl());
        assertEquals("Hanoi", ((TextView) activity.findViewById(R.id.tv_address_radar)).getText().toString());
        assertEquals("Wind", ((TextView) activity.findViewById(R.id.tv_type_radar)).getText().toString());

        click(activity, R.id.btn_drop_menu_radar);
        ViewGroup list = activity.findViewById(R.id.rv_drop_menu);
        // The menu lists four types; the loop clicks the inner view_type_radar_item of the row
        // labelled Rain, not the row itself.
        assertEquals(4, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if ("Rain".equals(((TextView) item.findViewById(R.id.tv_type_map_radar)).getText().toString())) {
                item.findViewById(R.id.view_type_radar_item).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RadarTypeUtils.TYPE_RAIN, PreferenceHelper.getRadarType(context));
        // Choosing a type loads a javascript: URL that sets the overlay on the open map instead of
        // reloading the page, stores the type and hides the menu.
        assertEquals("javascript:W.store.set('overlay', 'rain')", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Rain", ((TextView) activity.findViewById(R.id.tv_type_radar)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.fr_drop_menu_radar).getVisibility());

        click(activity, R.id.btn_back_radar);
        assertTrue(activity.isFinishing());
        // Back finishes with RESULT_OK and hands the address name back.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Hanoi", shadowOf(activity).getResultIntent().getStringExtra("ADDRESS_NAME"));
    }

    @Test
    public void anEmptyStoredTypeOpensTheDefaultType() {
        PreferenceHelper.setRadarType(context, "");
        RadarActivity activity = start();
        WebView webView = activity.findViewById(R.id.web_view_radar);
        // An empty stored type falls back to overlay=radar, with no unit parameter, labelled
        // Radar.
        assertEquals("https://radar.app-host.example/en/radar-mobile?lat=21.03&lng=105.85&overlay=radar",
                shadowOf(webView).getLastLoadedUrl());
        assertEquals("Radar", ((TextView) activity.findViewById(R.id.tv_type_radar)).getText().toString());
    }

    @Test
    public void eachPageLoadShowsTheMapOnceItFinishes() {
        RadarActivity activity = start();
        WebView webView = activity.findViewById(R.id.web_view_radar);
        // The client's callbacks are called directly: page start hides the WebView, page finish
        // shows it once posted work runs, and the second round checks that a reload hides and
        // shows it again.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        for (int i = 0; i < 2; i++) {
            client.onPageStarted(webView, "https://radar.app-host.example/en/radar-mobile", null);
            assertEquals(View.INVISIBLE, webView.getVisibility());
            client.onPageFinished(webView, "https://radar.app-host.example/en/radar-mobile");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, webView.getVisibility());
        }
    }
}
