/*
 * The service builds its whole view once in onCreate and owns it until onDestroy. The pager
 * adapter receives this service in its click, page-indicator and page-listener roles, so button
 * taps, unlocking and touch conflicts all call back here. Every exit goes through stopSelf, and
 * onDestroy undoes what onCreate added by unregistering the adapter's receiver and removing the
 * window. When the permission or a saved place is missing, onCreate stops before anything is
 * inflated, and lockView stays null so onDestroy skips that teardown.
 */
package com.weather.today.forecast.channel.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

import com.bisoft.live.weather.R;
import com.weather.today.forecast.channel.adapters.LockScreenPagerAdapter;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;
import com.weather.today.forecast.channel.utils.IntentHelper;
import com.weather.today.forecast.channel.utils.NotificationAccess;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.weather.indicator.CirclePageIndicatorLockScreen;
import com.weather.today.forecast.channel.weather.indicator.PageIndicator;
import com.weather.today.forecast.channel.weather.listeners.ViewClickListener;

import java.util.List;

/**
 * The lock screen itself: an overlay window with the two-page pager for the first saved place's
 * cached weather. Unlocking removes the window and stops the service.
 */
public class LockScreen extends Service implements ViewClickListener, PageIndicator,
        LockScreenPagerAdapter.PageListener {

    private WindowManager windowManager;
    private View lockView;
    private ViewPager viewPager;
    private LockScreenPagerAdapter pagerAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // After a reboot the receiver starts this service alone; the next screen-on needs the keeper.
        startService(new Intent(this, ServiceLockScreen.class));
        List<Address> addressList = ApplicationModules.getAddressList(this);
        // Returning here leaves lockView and pagerAdapter null, which onDestroy relies on.
        if (!WeatherUtils.hasLockScreenPermission(this) || addressList == null || addressList.isEmpty()) {
            stopSelf();
            return;
        }
        // Only the first saved place is shown, whichever others exist.
        Address address = addressList.get(0);
        WeatherEntity weatherEntity = null;
        // A place without geometry gets no weather lookup, so the adapter then receives a null
        // entity.
        if (address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            // The cache key is the coordinates joined by a comma, e.g. lat 21.03 and lng 105.85
            // give "21.03,105.85".
            weatherEntity = ApplicationModules.getInstance().getWeatherData(this,
                    address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng());
        }
        // Inflated with no parent because the view becomes the root of its own window, added at
        // the end.
        lockView = LayoutInflater.from(this).inflate(R.layout.layout_lock_screen, null);
        viewPager = lockView.findViewById(R.id.vp_lock_screen);
        // This service is passed three times, once for each listener role it implements.
        pagerAdapter = new LockScreenPagerAdapter(this, weatherEntity, address.getFormatted_address(), this, this,
                this, new NotificationAccess(this), viewPager);
        viewPager.setAdapter(pagerAdapter);
        ((CirclePageIndicatorLockScreen) lockView.findViewById(R.id.indicator_lock_screen)).setViewPager(viewPager);

        // From Android O apps must use TYPE_APPLICATION_OVERLAY for overlay windows; older
        // versions use TYPE_SYSTEM_ERROR.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        // Fills the screen in both directions, shows over the keyguard and lays out over the
        // status area; TRANSLUCENT lets the layout carry transparency.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, type, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(lockView, params);
    }

    @Override
    public void onItemClick(View view, boolean isClick) {
        // Each button stops the service first, so the overlay is gone before the share sheet,
        // store page or camera opens; other view ids do nothing.
        int id = view.getId();
        if (id == R.id.iv_share_details_lock) {
            unlockScreen();
            IntentHelper.shareApp(this);
        } else if (id == R.id.iv_rate_details_lock) {
            unlockScreen();
            WeatherUtils.rateApp(this);
        } else if (id == R.id.iv_camera_lock) {
            unlockScreen();
            Intent camera = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            // Starting an activity from a service context requires NEW_TASK.
            camera.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(camera);
        }
    }

    @Override
    public void unlockScreen() {
        // Stopping is all unlocking does; the window itself is removed in onDestroy.
        stopSelf();
    }

    @Override
    public void onUnlockBarTouched() {
        // Keeps the pager from taking over a drag that starts on the unlock bar, so the swipe
        // moves the bar instead of the page.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onHourListTouched() {
        // The same for the hour list, so its own scrolling is not turned into a page change.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onDestroy() {
        // Only a fully built screen has a receiver and window to remove; the early exit in
        // onCreate left lockView null.
        if (lockView != null) {
            pagerAdapter.unregisterReceiver();
            windowManager.removeView(lockView);
            lockView = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; returning null means no client can bind.
        return null;
    }
}
