/*
 * Robolectric test for the widget guide: a four-page ViewPager driven by one next button. The test
 * taps the button three times, checking each time that the label reads "Next" and the pager
 * advances one page. On the last page the label becomes "OK, got it", and one more tap finishes
 * the activity.
 */
package com.weather.today.forecast.channel.widget_guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bisoft.live.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetsGuideActivityTest {

    @Test
    public void nextWalksTheFourStepsAndTheLastButtonCloses() {
        AppWidgetsGuideActivity activity = Robolectric.buildActivity(AppWidgetsGuideActivity.class).setup().get();
        // Lets posted setup work run before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.pager_widget_guide);
        TextView label = activity.findViewById(R.id.tv_next_guide);
        View next = activity.findViewById(R.id.ll_next_page);
        assertEquals(4, pager.getAdapter().getCount());
        // Three taps move from page 0 to page 3. The label is checked before each tap.
        for (int page = 1; page < 4; page++) {
            assertEquals("Next", label.getText().toString());
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
        }
        assertEquals("OK, got it", label.getText().toString());

        // On the last page the tap finishes the activity instead of paging.
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
