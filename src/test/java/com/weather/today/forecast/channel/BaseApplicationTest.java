package com.weather.today.forecast.channel;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    @Test
    public void theManifestsApplicationQueuesRequestsThatItsTimeoutsCanCancel() {
        assertSame(RuntimeEnvironment.getApplication(), BaseApplication.getInstance());
        StringRequest request = new StringRequest(Request.Method.GET, "http://localhost:1/", null, null);
        BaseApplication.getInstance().addToRequestQueue(request, "GET_WEATHER_DATA");
        BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA");
        assertTrue(request.isCanceled());
    }
}
