/*
 * Covers the places screens: finding the current location by IP, adding a searched place and
 * opening its page, deleting places, refusing a duplicate, and the rule for the back key.
 * Activities are built one at a time with Robolectric. The hand-off between them is replayed by
 * reading the started intent and its request code, then passing the finished activity's result
 * back with receiveResult. Opening the app and waiting come from DrawerSettingsTest, and saved
 * places and search caches are written straight through Preference and ApplicationModules before a
 * screen opens.
 */
package com.weather.today.forecast.channel.activities;

import static com.weather.today.forecast.channel.fragments.DrawerSettingsTest.openApp;
import static com.weather.today.forecast.channel.fragments.DrawerSettingsTest.pageText;
import static com.weather.today.forecast.channel.fragments.DrawerSettingsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bisoft.live.weather.R;
import com.weather.today.forecast.channel.MainActivity;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.database.Preference;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.search.SearchAddress;
import com.weather.today.forecast.channel.models.search.SearchAddressEntity;
import com.weather.today.forecast.channel.utils.WeatherUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIns() {
        // All tests in the class share these servers.
        StubServers.start();
    }

    @AfterClass
    public static void stopStandIns() {
        StubServers.stop();
    }

    private static void idle() {
        // Runs only the messages already due on the main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the places list at this position (laid out first). */
    private static View row(MyLocationActivity places, int position) {
        RecyclerView list = places.findViewById(R.id.rv_my_location);
        // A RecyclerView creates row views only during layout, so the list is measured and laid
        // out at 480×800 px before the holder is looked up. For a position outside what fits, the
        // holder is null and .itemView throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int rowCount(MyLocationActivity places) {
        return ((RecyclerView) places.findViewById(R.id.rv_my_location)).getAdapter().getItemCount();
    }

    private static void confirmDelete() {
        // Presses the positive button of the most recent dialog, then idles so the deletion
        // reaches the list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void back(Activity activity) {
        // Calls onKeyDown directly, so only the activity's own handling of the back key runs.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private void savePlace(String name) {
        // The place is saved with a name only and no geometry.
        Preference.addDataBase(context, new Address(name, false));
    }

    @Test
    public void currentLocationIsFoundByIp() {
        // The IP lookup answered New York; its latitude is checked against 40.7128 to within
        // 0.001.
        MainActivity main = openApp().get();
        Address current = ApplicationModules.getCurrentAddress(main);
        assertTrue(current.getFormatted_address().startsWith("New York"));
        assertEquals(40.7128, current.getGeometry().getLocation().getLat(), 0.001);
        assertEquals(current.getFormatted_address(), ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void searchedPlaceIsAddedAndOpensItsPage() {
        ActivityController<MainActivity> controller = openApp();
        MainActivity main = controller.get();
        // drawerFragment is a static field of MainActivity and is reached directly.
        MainActivity.drawerFragment.getView().findViewById(R.id.llLocation).performClick();
        idle();
        ShadowActivity.IntentForResult myPlaces = shadowOf(main).getNextStartedActivityForResult();
        // Pausing and stopping main models it going to the background while the places screen is
        // on top. Restart and resume below bring it back in the same order.
        controller.pause().stop();
        // 110 is the request code main uses to open the places list; 115 below is the code the
        // places screen uses for a search.
        assertEquals(110, myPlaces.requestCode);
        MyLocationActivity places = Robolectric.buildActivity(MyLocationActivity.class, myPlaces.intent).setup().get();

        places.findViewById(R.id.ll_add_location).performClick();
        ShadowActivity.IntentForResult search = shadowOf(places).getNextStartedActivityForResult();
        assertEquals(115, search.requestCode);
        SearchLocationActivity searching = Robolectric.buildActivity(SearchLocationActivity.class, search.intent).setup().get();
        // Nothing saved or famous matches, so the typed name goes to the geocoding stand-in.
        ((EditText) searching.findViewById(R.id.et_search_location)).setText("Denver");
        ListView results = searching.findViewById(R.id.lv_search_location);
        // waitFor pumps until the list holds exactly one entry, the answer for Denver; the
        // progress bar is hidden by then.
        assertTrue(waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1));
        assertEquals(View.GONE, searching.findViewById(R.id.progressBar).getVisibility());
        // The row view is created from the adapter rather than taken from the list, because the
        // list has not been laid out. Clicking it picks the place and finishes the search screen.
        results.getAdapter().getView(0, null, results).findViewById(R.id.ll_item_search).performClick();
        assertTrue(searching.isFinishing());
        // The search screen's result code and data reach the places screen as the answer to the
        // original intent.
        shadowOf(places).receiveResult(search.intent, shadowOf(searching).getResultCode(), shadowOf(searching).getResultIntent());
        idle();
        assertEquals(1, rowCount(places));
        // The saved name comes from the geocoding answer, not from the typed text.
        assertEquals("Denver, CO, United States", Preference.getAddressList(places).get(0).getFormatted_address());

        // Clicking the row finishes the places screen with a result. Main is restarted and given
        // that result before resume, the order in which Android delivers a result to a returning
        // activity.
        row(places, 0).performClick();
        controller.restart();
        shadowOf(main).receiveResult(myPlaces.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        controller.resume();
        // Page 1 is the current location, page 2 the place just added.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        // and that page loads the place's weather under its name, with no swipe.
        assertTrue(waitFor(() -> !pageText(main, R.id.tvTemperature).isEmpty()));
        assertEquals("Denver, CO, United States", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void placesAreDeletedOneOrSeveralAfterConfirmation() {
        // With KEY_CURRENT_LOCATION on, the rows list only the three saved places, at positions 0
        // to 2.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        savePlace("Paris, France");
        savePlace("Berlin, Germany");
        savePlace("Madrid, Spain");
        MyLocationActivity places = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        // Deletes Paris at position 0 through its own icon; nothing is removed until
        // confirmDelete.
        row(places, 0).findViewById(R.id.ivDelete).performClick();
        confirmDelete();
        assertEquals(2, rowCount(places));
        assertEquals("Berlin, Germany", Preference.getAddressList(context).get(0).getFormatted_address());

        // Edit mode shows the delete-selected icon and turns row clicks into selection. Row 1 is
        // Madrid now that Paris is gone, so deleting it leaves Berlin.
        places.findViewById(R.id.iv_edit_location).performClick();
        View deleteSelected = places.findViewById(R.id.iv_delete_location);
        assertEquals(View.VISIBLE, deleteSelected.getVisibility());
        row(places, 1).performClick();
        deleteSelected.performClick();
        confirmDelete();
        assertEquals(1, rowCount(places));
        assertEquals("Berlin, Germany", ((TextView) row(places, 0).findViewById(R.id.tvInfoLocation)).getText().toString());
        // The stored list agrees with the rows on screen.
        assertEquals(1, Preference.getAddressList(context).size());
    }

    @Test
    public void aPlaceAlreadySavedIsNotAddedTwice() {
        // The place is saved in capitals, so the check below passes only if the duplicate test
        // ignores case.
        savePlace("DENVER, CO, UNITED STATES");
        SearchAddress searched = new SearchAddress();
        // The cache entry is keyed with the same buildSearchKey used for the typed text, so typing
        // "Denver" finds it without a network answer.
        searched.key = WeatherUtils.buildSearchKey("Denver");
        SearchAddressEntity entity = new SearchAddressEntity();
        entity.address_name = "Denver, CO, United States";
        searched.results = Collections.singletonList(entity);
        ApplicationModules.getInstance().saveAddressSearched(context, searched);

        SearchLocationActivity searching = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
        ((EditText) searching.findViewById(R.id.et_search_location)).setText("Denver");
        ListView results = searching.findViewById(R.id.lv_search_location);
        // The earlier search answers from the cache, under the recent-search title.
        assertTrue(waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1));
        assertEquals(View.VISIBLE, searching.findViewById(R.id.tv_recent_address_searched).getVisibility());
        results.getAdapter().getView(0, null, results).findViewById(R.id.ll_item_search).performClick();
        assertTrue(searching.isFinishing());
        // An existing place ends the search with RESULT_CANCELED, so the caller has nothing to add
        // and the stored list stays at one.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(searching).getResultCode());
        assertEquals(1, Preference.getAddressList(context).size());
    }

    @Test
    public void backIsRefusedWithNoPlaceAndNoCurrentLocation() {
        // Nothing is saved in this test and KEY_CURRENT_LOCATION is not set, so there is no page
        // to go back to.
        MyLocationActivity places = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        back(places);
        assertFalse(places.isFinishing());
        assertEquals(places.getString(R.string.txt_detele_back), ShadowToast.getTextOfLatestToast());

        // Turning on current location gives the app a page, so back now finishes with RESULT_OK
        // and the KEY_ADDRESS_LIST_BE_CHANGED extra.
        places.findViewById(R.id.tg_current_location).performClick();
        back(places);
        assertTrue(places.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(places).getResultCode());
        assertTrue(shadowOf(places).getResultIntent().hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
    }
}
