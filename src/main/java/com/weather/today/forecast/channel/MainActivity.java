/*
 * Runs the home screen: a swipeable pager of saved weather locations with an ad entry kept last, a
 * navigation drawer, a lock-screen toggle and an exit flow. onCreate registers four broadcast
 * receivers, builds the views, shows a splash and starts ad loading. The splash ends when the
 * open-app interstitial closes, when that ad cannot be shown, or after a 4.5 s timeout, and only
 * then does checkLocationAndLoad ask for permission, GPS or IP location. Each path that refills
 * the shared addressList passes it through ensureAdEntry before setupPager or notifyDataSetChanged
 * sees it. Results from the location, settings, permission and radar screens return through
 * request codes in onActivityResult, and back presses go through handleBack, which pops stacked
 * screens, closes the drawer or starts the exit sequence.
 */
package com.weather.today.forecast.channel;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.bisoft.live.weather.R;
import com.google.gson.JsonObject;
import com.google.android.gms.ads.InterstitialAd;
import com.tohsoft.lib.ExitHelper;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.UtilsLib;
import com.weather.today.forecast.channel.activities.BaseActivity;
import com.weather.today.forecast.channel.adapters.LocationPagerAdapter;
import com.weather.today.forecast.channel.activities.MyLocationActivity;
import com.weather.today.forecast.channel.network.LocationDetector;
import com.weather.today.forecast.channel.network.RequestType;
import com.weather.today.forecast.channel.custom.CustomViewPager;
import com.weather.today.forecast.channel.utils.AddressStore;
import com.weather.today.forecast.channel.utils.AdBannerLoader;
import com.weather.today.forecast.channel.utils.CallHelper;
import com.weather.today.forecast.channel.utils.NotificationHelper;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.database.Preference;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.fragments.DailyForecastFragment;
import com.weather.today.forecast.channel.fragments.HourlyDayFragment;
import com.weather.today.forecast.channel.fragments.HourlyForecastFragment;
import com.weather.today.forecast.channel.fragments.NavigationDrawerFragment;
import com.weather.today.forecast.channel.models.FamousCity;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.Location.Geometry;
import com.weather.today.forecast.channel.models.Location.Location;
import com.weather.today.forecast.channel.models.LocationNetwork;
import com.weather.today.forecast.channel.radar.RadarActivity;
import com.weather.today.forecast.channel.service.LocationService;
import com.weather.today.forecast.channel.service.NotificationService;
import com.weather.today.forecast.channel.service.ServiceLockScreen;
import com.weather.today.forecast.channel.weather.AdHolder;
import com.weather.today.forecast.channel.weather.customview.PageChangeListener;
import com.weather.today.forecast.channel.weather.listeners.ClickListener;
import com.weather.today.forecast.channel.weather.listeners.LocationListener;
import com.weather.today.forecast.channel.weather.indicator.CirclePageIndicator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback,
        NavigationDrawerFragment.NavigationDrawerCallbacks, LocationListener {
    /**
     * Static reference assigned in onCreate and returned by getInstance.
     */
    public static MainActivity instance;
    public static NavigationDrawerFragment drawerFragment;
    /**
     * Fallback splash duration in milliseconds: showSplash posts hideSplashIfNotShown after it, so
     * the splash ends then unless the open-app interstitial has already set adsShown.
     */
    private static int splashDelayMs = 4500;
    public HourlyDayFragment fragmentF;
    public DailyForecastFragment fragmentE;
    public HourlyForecastFragment fragmentC;
    @BindView(R.id.progress_loading)
    FrameLayout mProgressLoading;
    private PageChangeListener pageChangeListener;
    /**
     * Monitor for the onPostExecute blocks of both background tasks that rebuild addressList;
     * being a static String, every MainActivity instance locks the same object.
     */
    private static String syncLock = "syncUpdateUI";
    private TextView titleView;
    private Toolbar toolbar;
    private LinearLayout titleLayout;
    private LinearLayout locationLayout;
    private ImageView backgroundImage;
    private ImageView locationImage;
    private LocationPagerAdapter pagerAdapter;
    private CustomViewPager pager;
    private CirclePageIndicator pageIndicator;
    private RelativeLayout optionHomeLayout;
    /**
     * List handed to LocationPagerAdapter and PageChangeListener in setupPager; it is cleared and
     * refilled in place and never reassigned, so the object passed to them stays the same.
     */
    private ArrayList<Address> addressList = new ArrayList<>();
    private String titleText;
    private ProgressDialog progressDialog;
    private boolean currentLocationEnabled;
    /**
     * True once the splash has been handled: set by hideSplash and when the open-app ad starts
     * showing, cleared by showSplash. While false, the timeout or a final ad failure may still end
     * the splash, and a late-loading ad may still be shown.
     */
    private boolean adsShown;
    private InterstitialAd openAppAd;
    private boolean lockScreenEnabled = false;
    /**
     * Copy of the KEY_FIRT_SETTINGS preference read in onCreate; while true, checkLocationAndLoad
     * offers the GPS settings dialog once and then clears both this field and the stored value.
     */
    private boolean firstSettingsFlag = false;
    /**
     * Set by scheduleOpenSettingsCheck when the launch intent carries OPEN_APP_SETTINGS;
     * openSettingsIfRequested then calls goBack, which opens the drawer when no screen is stacked.
     */
    public boolean openSettingsRequested = false;
    private androidx.appcompat.app.AlertDialog exitDialog;
    public volatile boolean stoppedFlag = false;
    private volatile boolean pendingAdShow = false;
    private volatile boolean restartFlag = false;

    /**
     * Reloads the saved address list from the database off the main thread and refreshes the pager
     * on the main thread; addressReceiver starts it and cancels any run still in progress first.
     */
    private class AddressLoadTask extends AsyncTask<String, Void, Boolean> {

        private List<Address> addressListFromDB;

        @Override
        protected void onPreExecute() {
            // Any progress dialog still up from a GPS or IP lookup is closed before the reload
            // begins.
            dismissProgressDialog();
        }

        protected Boolean doInBackground(final String... args) {
            addressListFromDB = ApplicationModules.getAddressList(getContext());
            return true;
        }

        protected void onProgressUpdate(Void... values) {
        }

        protected void onPostExecute(Boolean result) {
            synchronized (syncLock) {
                // The shared list changes here, on the thread the pager reads it on.
                addressList.clear();
                addressList.addAll(addressListFromDB);
                ensureAdEntry(addressList);
                if (pagerAdapter == null) {
                    setupPager();
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
                // Moves to page 1 only when the user asked for their location and there are at
                // least two entries, e.g. one address plus the ad entry; unlike
                // LocationLookupTask, this path leaves locationRequestedFlag set.
                if (pager != null && addressList.size() >= 2 && locationRequestedFlag) {
                    pager.setCurrentItem(1);
                }
                // Page 1 is told to update whether or not the step above moved to it, so it shows
                // the reloaded data even when it was already the current page.
                if (pager.getCurrentItem() == 1) {
                    pagerAdapter.updateFragment(1);
                }
            }
        }
    }

    /**
     * Set by a tap on the location icon; cleared when the low-accuracy or network dialog is
     * cancelled, when location permission is denied, and by LocationLookupTask after it jumps to
     * page 1. While set, the GPS dialog's cancel button falls back to IP location.
     */
    private boolean locationRequestedFlag = false;
    private int firstCounter = 0;
    private int secondCounter = 0;
    private androidx.appcompat.app.AlertDialog alertDialog;

    /**
     * Returns the activity stored by onCreate; when none has been stored yet it constructs one,
     * stores it and returns it.
     */
    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    /**
     * True when the launch intent carries KEY_HAS_WIDGET; pager rebuilds then select the page
     * named by widgetLocation. A tap on the location icon clears it so the location result is not
     * redirected to the widget's page.
     */
    private boolean hasWidgetFlag = false;

    private LocationDetector ipLocator;
    private String widgetLocation;

    /**
     * Listener told about lock-screen changes; it is used directly in onLockClick,
     * onLockOffConfirmed and the 1102 result, so setLocationListener must have been called before
     * those run.
     */
    private LocationListener lockListener;
    private TextView lockTextView;
    private ImageView lockImage;
    private LinearLayout lockHomeLayout;
    private ImageView giftImage;
    /**
     * Last background chosen through setBackgroundImage; 0 means none, in which case
     * setSearchBackground(false) falls back to bg1.
     */
    private int savedBackgroundRes;

    /**
     * Counts returns from stacked screens in handleBack; showInterstitialEvery3 uses it to space
     * out interstitials.
     */
    private int interstitialCounter = 0;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private boolean adsEnabled = false;
    /**
     * Phase of the open-app interstitial: -1 before any load, 0 while loading or loaded but not
     * shown, 1 shown at launch, 2 shown on exit. onAdClosed uses it to choose between ending the
     * splash and opening the exit confirmation.
     */
    private int openAppAdState = -1;
    /**
     * Cleared in onDestroy so IP-location callbacks arriving afterwards are ignored by onError and
     * onSuccess.
     */
    private volatile boolean activeFlag = true;
    private ConnectivityManager connectivityManager;
    private volatile boolean adShownFlag = false;
    private volatile boolean spareFlag = false;

    public void setLocationListener(LocationListener listener) {
        lockListener = listener;
    }

    private Handler handler = new Handler();
    /**
     * Set when connectivity changes while the activity is not visible; onResume then replays the
     * online handling through reloadAddressesOnNetwork.
     */
    boolean networkLost = false;

    /**
     * When back online it dismisses the network dialog and either starts IP location
     * (current-location option on but no current address stored) or reloads the list from the
     * database; when offline it only closes progress and shows a toast.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registering for CONNECTIVITY_ACTION delivers the last sticky broadcast at once;
            // skipping it keeps the registration in onCreate from triggering a reload.
            if (isInitialStickyBroadcast()) {
                return;
            }
            boolean hasNetwork = false;
            try {
                hasNetwork = UtilsLib.isNetworkConnect(MainActivity.this);
            } catch (Exception ignored) {
            }
            try {
                // While hidden, the change is only recorded; exceptions from the handling below
                // are swallowed so a receiver failure does not propagate.
                if (!BaseApplication.isActivityVisible()) {
                    networkLost = true;
                    return;
                }
                if (hasNetwork) {
                    networkLost = false;
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }

                    boolean useLocation = preferenceHelper
                            .getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
                    boolean noCurrentAddress = ApplicationModules
                            .getCurrentAddress(getContext()) == null;
                    if (noCurrentAddress && useLocation) {
                        requestIpLocation(true);
                    } else {
                        ArrayList<Address> addresses = new ArrayList<>(
                                ApplicationModules.getAddressList(getContext()));
                        setAddresses(addresses);
                    }
                } else {
                    dismissProgressDialog();
                    Toast.makeText(getContext(), getContext().getString(R.string.network_not_found),
                            Toast.LENGTH_LONG).show();
                }
            } catch (Exception ignored) {
            }
        }
    };
    /**
     * Each ad counter tracks which unit id its loader is on: 0 the primary, 1 and 2 the retries;
     * it resets to 0 on success or after the third failure.
     */
    private int bannerRetryCount = 0;
    private int pageAdRetryCount = 0;
    private int dialogAdRetryCount = 0;
    int giftRetryCount;
    private int unusedRetryCount = 0;
    private int openAppRetryCount = 0;
    Handler titleHandler;

    /**
     * Posted by scrollTitle 3 s after a title change to turn the truncated title into a marquee; 1
     * - 2 evaluates to -1, which TextView treats as repeating indefinitely.
     */
    Runnable titleMarqueeRunnable = new Runnable() {

        @Override
        public void run() {
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleView.setMarqueeRepeatLimit(1 - 2);
            titleView.setSingleLine(true);
            titleView.setFocusable(true);
        }
    };

    /**
     * Polls every 100 ms, after handleBack has shown the library exit dialog, until that dialog
     * reports confirmation; then it resets the confirmation, stops polling, drops the runnable and
     * handler references and finishes the activity.
     */
    private Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            if (!ExitHelper.isExitConfirmed()) {
                handler.postDelayed(this, 100);
            } else {
                ExitHelper.setExitConfirmed(false);
                handler.removeCallbacks(MainActivity.this.exitRunnable);
                MainActivity.this.exitRunnable = null;
                handler = null;
                finish();
            }
        }
    };

    /**
     * Without a DETECT_LOCATION extra it reloads addresses from the database in a fresh
     * AddressLoadTask, cancelling one still running; with the extra it asks for IP location
     * instead.
     */
    private BroadcastReceiver addressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getExtras() == null
                    || !intent.getExtras().containsKey("DETECT_LOCATION")) {
                if (addressTask != null) {
                    addressTask.cancel(true);
                    addressTask = null;
                }
                addressTask = new AddressLoadTask();
                addressTask.execute("");
            } else {
                requestIpLocation(true);
            }
        }
    };
    /**
     * Only records the locale change; onRestoreInstanceState acts on the flag by relaunching the
     * activity.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            restartFlag = true;
        }
    };
    private AddressLoadTask addressTask;
    /**
     * Brings the home lock icon in line with the stored KEY_LOCK_SCREEN value and refreshes the
     * drawer by calling its onResume directly.
     */
    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean lockEnabled = preferenceHelper
                    .getBooleanSPR("KEY_LOCK_SCREEN", context);
            if (lockEnabled) {
                lockImage.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockImage.setImageResource(R.drawable.ic_unlock_home);
            }
            if (drawerFragment != null) {
                drawerFragment.onResume();
            }
        }
    };
    private LocationLookupTask ipLookupTask;

    /**
     * Order matters: views and receivers are set up first, then the splash and the ad posts. The
     * runnables posted with 0 delay run after onCreate returns, so showSplash has already cleared
     * adsShown when the open-app ad load starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Passing null means the base class restores no saved state, so fragments start fresh
        // after a recreation.
        super.onCreate(null);
        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);
        // Handle uncaught crash exception errors
        UtilsLib.preventCrashError(this);
        // Init IP location detector
        ipLocator = new LocationDetector(this);
        hasWidgetFlag = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        firstSettingsFlag = preferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);

        // Each of these four receivers is unregistered in onDestroy; adding or removing one here
        // needs the matching change there, since unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(addressReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(lockReceiver, new IntentFilter("com.weather.today.forecast.channel.unlock"));
        initViews();
        // Network state at launch decides whether any ad is requested; the field is not set
        // anywhere else.
        adsEnabled = UtilsLib.isNetworkConnect(this);
        // When this branch is skipped, or the device was offline, nothing calls hideSplash early,
        // so the splash ends through the 4.5 s timeout in showSplash.
        if (AppConfig.adsEnabled && !AppConfig.debug) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adsEnabled) {
                        loadOpenAppInterstitial(getString(R.string.interstitial_open_app_retry_0));
                    }
                }
            }, 0);
        }
        showSplash();
        loadFamousCities();
        instance = this;
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        WeatherUtils.loadBackground(MainActivity.this, R.drawable.bg1, backgroundImage);
        scheduleClearOldData();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // load admob ads
                if (adsEnabled) {
                    loadAds();
                }
            }
        }, 0);


    }

    /**
     * Runs from hideSplash once the splash ends. With a network and location permission it either
     * offers the GPS settings dialog (first run with GPS off) or starts LocationService; without
     * permission it requests it. The lock-screen service and the settings check run whether or not
     * there is a network.
     */
    private void checkLocationAndLoad() {
        if (UtilsLib.isNetworkConnect(MainActivity.this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                // Location setting is off: open setting dialog for user on first run
                if (!isGpsEnabled() && firstSettingsFlag) {
                    firstSettingsFlag = false;
                    preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                } else {
                    startLocationService();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }
        updateLockScreenService();
        scheduleOpenSettingsCheck();
        initPlaceholder();
    }

    public void scheduleOpenSettingsCheck() {
        if (getIntent().getExtras() != null && getIntent().getExtras()
                .containsKey("OPEN_APP_SETTINGS")) {
            openSettingsRequested = true;
        }
        // The check runs 200 ms later on the main thread rather than inline.
        new Handler().postDelayed(this::openSettingsIfRequested, 200);
    }

    private void openSettingsIfRequested() {
        if (openSettingsRequested) {
            goBack();
        }
    }

    public void onExitRequested() {
        showExitConfirm();
    }

    private void scheduleClearOldData() {
        new Handler().postDelayed(this::clearOldHourlyData, 0);
    }

    private void clearOldHourlyData() {
        ApplicationModules.getInstance().clearOldDataOfHourlyWeather(getContext());
    }

    /**
     * Enqueues LocationService work and returns true in every case; beforehand it shows the
     * low-accuracy warning when GPS is on but the mode is not high accuracy, e.g. device-only
     * mode.
     */
    public boolean startLocationService() {
        if (!isLocationEnabled() && isGpsEnabled()) {
            showLowAccuracyDialog();
        }
        Intent requestLocationIntent = new Intent(this, LocationService.class);
        LocationService.enqueueLocationWork(this, requestLocationIntent);
        return true;
    }

    /**
     * On KitKat and later, true only for LOCATION_MODE_HIGH_ACCURACY; battery-saving and
     * sensors-only modes give false, and an unreadable setting leaves the mode at 0, which is
     * LOCATION_MODE_OFF. Older releases count any allowed provider as enabled.
     */
    public boolean isLocationEnabled() {
        boolean enabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(getContext().getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            enabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF)
                    && (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        } else {
            enabled = !TextUtils.isEmpty(Settings.Secure.getString(getContext().getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        }
        return enabled;
    }

    /**
     * Non-cancelable prompt: Cancel drops the pending location request and closes progress;
     * Settings opens location settings with request code 116, whose result retries GPS or falls
     * back to IP.
     */
    private void showLowAccuracyDialog() {
        com.afollestad.materialdialogs.MaterialDialog.Builder mdBuilder = new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext());
        mdBuilder.content(R.string.lbl_alert_gps_low_accuracy_mode).cancelable(false)
                .negativeText(R.string.button_cancel).onNegative((dialog, which) ->
                onLowAccuracyCancel(dialog, which))
                .positiveText(R.string.settings).onPositive((dialog, which) ->
                onLowAccuracySettings(dialog, which))
                .build().show();
    }

    private void onLowAccuracyCancel(com.afollestad.materialdialogs.MaterialDialog dialog,
                                     com.afollestad.materialdialogs.DialogAction which) {
        locationRequestedFlag = false;
        dismissProgressDialog();
    }

    private void onLowAccuracySettings(com.afollestad.materialdialogs.MaterialDialog dialog,
                                       com.afollestad.materialdialogs.DialogAction which) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, 116);
    }

    private long lastResumeTime = 0;

    /**
     * isActivityVisible is read before activityResumed below, so the branch sees whether the
     * activity was paused before this resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (lastResumeTime == 0) {
            lastResumeTime = System.currentTimeMillis();
        }
        if (!BaseApplication.isActivityVisible()) {
            if (networkLost) {
                reloadAddressesOnNetwork();
            }
            long diff = System.currentTimeMillis() - lastResumeTime;
            // Refreshes the current page at most once a minute: lastResumeTime moves only when a
            // refresh happens. Example: stamp at 0 s; resume at 40 s gives 40 000 ms and is
            // skipped; resume at 90 s gives 90 000 ms > 60 000, refreshes and stamps 90 s.
            if (diff > DateUtils.MINUTE_IN_MILLIS && pagerAdapter != null) {
                lastResumeTime = System.currentTimeMillis();
                pagerAdapter.setFragmentAddress(pager.getCurrentItem());
            }
        }
        BaseApplication.activityResumed();

    }

    /**
     * Same online handling as networkReceiver, replayed on resume after a change was seen while
     * hidden; networkLost is cleared only when a network is found, so an offline resume leaves it
     * set for the next one.
     */
    private void reloadAddressesOnNetwork() {
        boolean hasNetwork = false;
        try {
            hasNetwork = UtilsLib.isNetworkConnect(MainActivity.this);
        } catch (Exception ignored) {
        }
        if (hasNetwork) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            boolean useLocation = preferenceHelper
                    .getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
            boolean noCurrentAddress = ApplicationModules
                    .getCurrentAddress(getContext()) == null;
            if (noCurrentAddress && useLocation) {
                requestIpLocation(true);
            } else {
                ArrayList<Address> addresses = new ArrayList<>(
                        ApplicationModules.getAddressList(getContext()));
                setAddresses(addresses);
            }
            networkLost = false;
        } else {
            dismissProgressDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with activityResumed in onResume; networkReceiver and onResume read the
        // visibility these calls maintain.
        BaseApplication.activityPaused();

    }

    @Override
    protected void onStop() {
        stoppedFlag = true;
        WeatherUtils.setWindowState(this, false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        activeFlag = false;
        unregisterReceiver(addressReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(networkReceiver);
        unregisterReceiver(lockReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so the notification service is started again each time the
        // activity becomes visible while its preference is on.
        startNotificationService();

    }

    /**
     * Khởi tạo service để get thông tin về notification
     */
    public void startNotificationService() {
        // The notification is prepared before the service starts, and neither happens while
        // KEY_NOTIFICATION_ONGOING is off.
        if (preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            NotificationHelper.prepareNotification(this);
            Intent notificationServiceIntent = new Intent(this, NotificationService.class);
            startService(notificationServiceIntent);
        }
    }

    /**
     * Acts only after localeReceiver saw a change; the new-task and clear-task flags drop the
     * current task so the activity is created anew under the new locale, and this instance
     * finishes.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restart the activity after a locale change
        if (restartFlag) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    private void loadAds() {
        if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
            new Thread(this::loadAllAds).run();
        }
    }

    private void loadAllAds() {
        loadBannerAd(getString(R.string.banner_id_main));
        loadBannerDialogAd(getString(R.string.banner_medium_ad_dialog_retry_0));
        loadBannerPageAd(getString(R.string.banner_medium_ad_page_retry_0));
        loadGiftInterstitial(getString(R.string.inter_gift_retry0));
    }

    /**
     * Loads the main banner into AdHolder.mainBanner. On failure it hides and detaches the view,
     * then retries with the next unit id: count 0→1 loads retry_1, 1→2 loads retry_2, and a third
     * failure resets the count to 0 and stops. On success it shows the banner and refreshes the
     * pages.
     */
    private void loadBannerAd(final String adsId) {
        if (AppConfig.adsEnabled) {
            AdHolder.mainBanner = AdBannerLoader.loadBanner(getContext(), adsId,
                    new com.google.android.gms.ads.AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            if (AdHolder.mainBanner != null) {
                                AdHolder.mainBanner.setVisibility(View.GONE);
                            }
                            DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAds: "
                                    + bannerRetryCount + "\n---");
                            if (bannerRetryCount < 2) {
                                // The failed view is removed from its parent before the retry
                                // replaces AdHolder.mainBanner, so it does not stay in the layout.
                                if (AdHolder.mainBanner != null
                                        && AdHolder.mainBanner.getParent() != null) {
                                    ((ViewGroup) AdHolder.mainBanner.getParent())
                                            .removeView(AdHolder.mainBanner);
                                }
                                bannerRetryCount++;
                                if (bannerRetryCount == 1) {
                                    loadBannerAd(getString(R.string.banner_id_main_retry_1));
                                } else if (bannerRetryCount == 2) {
                                    loadBannerAd(getString(R.string.banner_id_main_retry_2));
                                }
                            } else {
                                bannerRetryCount = 0;
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            bannerRetryCount = 0;
                            if (AdHolder.mainBanner != null) {
                                AdHolder.mainBanner.setVisibility(View.VISIBLE);
                            }
                            // Pages and open stacked fragments are refreshed so they can place the
                            // newly loaded banner.
                            refreshPages();
                        }
                    });
        }
    }

    /**
     * Same three-id retry chain as loadBannerAd for the medium banner that showExitConfirm places
     * in the exit dialog; this one also returns early when offline or when ads are off.
     */
    private void loadBannerDialogAd(final String adsId) {
        if (!AppConfig.adsEnabled || !UtilsLib.isNetworkConnect(getContext())) {
            return;
        }
        AdHolder.dialogBanner = AdBannerLoader.loadMediumBanner(getContext(), adsId,
                new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        if (AdHolder.dialogBanner != null) {
                            AdHolder.dialogBanner.setVisibility(View.GONE);
                        }
                        DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerDialogQuitApp: "
                                + dialogAdRetryCount
                                + "\n---");
                        if (dialogAdRetryCount < 2) {
                            if (AdHolder.dialogBanner != null
                                    && AdHolder.dialogBanner.getParent() != null) {
                                ((ViewGroup) AdHolder.dialogBanner.getParent())
                                        .removeView(AdHolder.dialogBanner);
                            }
                            dialogAdRetryCount++;
                            if (dialogAdRetryCount == 1) {
                                loadBannerDialogAd(getString(R.string.banner_medium_ad_dialog_retry_1));
                            } else if (dialogAdRetryCount == 2) {
                                loadBannerDialogAd(getString(R.string.banner_medium_ad_dialog_retry_2));
                            }
                        } else {
                            dialogAdRetryCount = 0;
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        dialogAdRetryCount = 0;
                        if (AdHolder.dialogBanner != null) {
                            AdHolder.dialogBanner.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Same retry chain for the medium banner stored in AdHolder.pageBanner; success only makes the
     * view visible and does not refresh the pages.
     */
    private void loadBannerPageAd(final String adsId) {
        if (!AppConfig.adsEnabled || !UtilsLib.isNetworkConnect(getContext())) {
            return;
        }
        AdHolder.pageBanner = AdBannerLoader.loadMediumBanner(getContext(), adsId,
                new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        if (AdHolder.pageBanner != null) {
                            AdHolder.pageBanner.setVisibility(View.GONE);
                        }
                        DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAdsPage: "
                                + pageAdRetryCount
                                + "\n---");
                        if (pageAdRetryCount < 2) {
                            if (AdHolder.pageBanner != null
                                    && AdHolder.pageBanner.getParent() != null) {
                                ((ViewGroup) AdHolder.pageBanner.getParent())
                                        .removeView(AdHolder.pageBanner);
                            }
                            pageAdRetryCount++;
                            if (pageAdRetryCount == 1) {
                                loadBannerPageAd(getString(R.string.banner_medium_ad_page_retry_1));
                            } else if (pageAdRetryCount == 2) {
                                loadBannerPageAd(getString(R.string.banner_medium_ad_page_retry_2));
                            }
                        } else {
                            pageAdRetryCount = 0;
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        pageAdRetryCount = 0;
                        if (AdHolder.pageBanner != null) {
                            AdHolder.pageBanner.setVisibility(View.VISIBLE);
                        }

                    }
                });
    }

    /**
     * Gift interstitial behind the gift icon. The icon is hidden at the start of each attempt and
     * shown only once an ad has loaded; loading stops early while canShowAdsGift refuses, based on
     * the time saved in onAdOpened. After the third failed id the ad is dropped and the icon stays
     * hidden.
     */
    private void loadGiftInterstitial(final String adsId) {
        giftImage.setVisibility(View.GONE);
        if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
            if (!PreferenceHelper.canShowAdsGift(getContext())) {
                DebugLog.loge("RETURN when previous show Gift less than 2 minutes");
                return;
            }
            AdHolder.giftInterstitial = AdBannerLoader.loadInterstitial(getContext(), adsId,
                    new com.google.android.gms.ads.AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadInterstitialGift: "
                                    + giftRetryCount
                                    + "\n---");
                            if (giftRetryCount < 2) {
                                giftRetryCount++;
                                if (giftRetryCount == 1) {
                                    loadGiftInterstitial(getString(R.string.inter_gift_retry1));
                                } else if (giftRetryCount == 2) {
                                    loadGiftInterstitial(getString(R.string.inter_gift_retry2));
                                }
                            } else {
                                AdHolder.giftInterstitial = null;
                                giftRetryCount = 0;
                                giftImage.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                            // The open time is what canShowAdsGift checks before the next load.
                            PreferenceHelper.saveTimeShowAdsGift(getContext(), System.currentTimeMillis());
                        }

                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                        }

                        @Override
                        public void onAdLoaded() {
                            giftImage.setVisibility(View.VISIBLE);
                            super.onAdLoaded();
                        }
                    });
        }
    }

    /**
     * Shows the gift ad only when online and fully loaded; the icon is hidden since the loaded ad
     * has now been used.
     */
    public void showGiftInterstitial() {
        if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
            if (AdHolder.giftInterstitial != null && AdHolder.giftInterstitial.isLoaded()) {
                AdHolder.giftInterstitial.show();
                giftImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Open-app interstitial that covers the splash. If canShowAdsOPA refuses (time saved in
     * onAdOpened), the splash ends at once. Otherwise the state goes to 0 and loading starts;
     * failures walk the same three-id chain and, after the last one, end the splash unless it
     * already ended.
     */
    private void loadOpenAppInterstitial(final String adsId) {
        if (AppConfig.adsEnabled) {
            // The ads SDK is initialized and muted on every attempt, retries included.
            com.google.android.gms.ads.MobileAds.initialize(this);
            com.google.android.gms.ads.MobileAds.setAppMuted(true);
            if (!PreferenceHelper.canShowAdsOPA(getContext())) {
                DebugLog.loge("RETURN when previous show OPA less than 10 minutes");
                hideSplash();
                return;
            }
            openAppAdState = 0;
            openAppAd = AdBannerLoader.loadInterstitial(getContext(), adsId, new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadInterstitialOPA: "
                            + openAppRetryCount
                            + "\n---");
                    if (openAppRetryCount < 2) {
                        openAppRetryCount++;
                        if (openAppRetryCount == 1) {
                            loadOpenAppInterstitial(getString(R.string.interstitial_open_app_retry_1));
                        } else if (openAppRetryCount == 2) {
                            loadOpenAppInterstitial(getString(R.string.interstitial_open_app_retry_2));
                        }
                    } else {
                        openAppAd = null;
                        openAppRetryCount = 0;
                        if (!adsShown) {
                            hideSplash();
                        }
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    PreferenceHelper.saveTimeShowAdsOPA(getContext(), System.currentTimeMillis());
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Shown only if the splash has not yet ended; if the timeout won, the loaded
                    // ad stays in openAppAd with state 0, and handleBack and
                    // showInterstitialEvery3 can use it later.
                    if (!adsShown) {
                        adsShown = true;
                        openAppAdState = 1;
                        openAppAd.show();
                        adShownFlag = true;
                    }
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    openAppAd = null;
                    // State 1 means this was the launch ad, so closing it reveals the home screen;
                    // state 2 means it was shown on back press, so the exit confirmation follows.
                    if (openAppAdState == 1) {
                        hideSplash();
                    } else if (openAppAdState == 2) {
                        onExitRequested();
                    }
                }
            });
        } else {
            hideSplash();
        }
    }

    /**
     * Called when the main banner loads: reloads the current page and asks any stacked fragments
     * still referenced to show their banners.
     */
    private void refreshPages() {
        if (pagerAdapter != null && pager != null) {
            pagerAdapter.reloadFragment(pager.getCurrentItem());
        }
        if (fragmentE != null) {
            fragmentE.showBanner();
        }
        if (fragmentF != null) {
            fragmentF.showBanner();
        }
        if (fragmentC != null) {
            fragmentC.updateBanners();
        }
    }

    private View splashView;

    /**
     * Ends the splash and starts the location work; setting adsShown first keeps the timeout and
     * later ad callbacks from ending it again.
     */
    private void hideSplash() {
        adsShown = true;
        splashView.setVisibility(View.GONE);
        mProgressLoading.setVisibility(View.GONE);
        checkLocationAndLoad();
    }

    /**
     * Clearing adsShown lets the ad callbacks and the timeout compete to end the splash; the
     * timeout fires after splashDelayMs.
     */
    private void showSplash() {
        splashView.setVisibility(View.VISIBLE);
        mProgressLoading.setVisibility(View.VISIBLE);
        adsShown = false;
        new Handler().postDelayed(this::hideSplashIfNotShown, splashDelayMs);
    }

    private void hideSplashIfNotShown() {
        if (!adsShown) {
            hideSplash();
        }
    }

    /**
     * Checks only the GPS provider; network-based location alone counts as off here.
     */
    public boolean isGpsEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Non-cancelable dialog. Settings dismisses it and opens location settings with request code
     * 116. Cancel falls back to IP location when the user tapped the location icon, otherwise it
     * still enqueues LocationService work.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        builder.setPositiveButton(R.string.button_settings,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Launch settings, allowing user to make a change
                        dialog.dismiss();
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 116);
                    }
                });
        builder.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (locationRequestedFlag) {
                            requestIpLocation(true);
                        } else {
                            Intent requestLocationIntent = new Intent(MainActivity.this, LocationService.class);
                            LocationService.enqueueLocationWork(MainActivity.this, requestLocationIntent);
                        }
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Request code 1004 carries the location permission result: granted with GPS off shows the GPS
     * dialog and clears the stored first-settings value (the field keeps its value); granted with
     * GPS on starts LocationService; denied falls back to IP location. Code 1010 only warns about
     * a denied phone-state permission when a rationale may be shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case 1004:
                boolean granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (granted) {
                    if (!isGpsEnabled()) {
                        showGpsSettingsDialog();
                        preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    } else {
                        startLocationService();
                    }
                } else {
                    // Location permission denied: fall back to IP location
                    locationRequestedFlag = false;
                    requestIpLocation(true);
                }

                break;
            case 1010:
                granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!granted && androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_PHONE_STATE)) {
                    UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
                }
        }
    }

    /**
     * Returns false when a network is connected; otherwise opens Wi-Fi settings with request code
     * 115, whose result re-runs the location logic.
     */
    public boolean openWifiSettingsIfOffline() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return false;
        }
        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 115);
        return true;
    }

    /**
     * Starts or stops the lock-screen service to match KEY_LOCK_SCREEN each time it is called.
     */
    private void updateLockScreenService() {
        if (preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this)) {
            startLockScreenService();
        } else {
            stopLockScreenService();
        }
    }

    private void startLockScreenService() {
        Intent intent = new Intent(this, ServiceLockScreen.class);
        startService(intent);
        // CallHelper registration happens on the next main-loop pass and only when not already
        // registered, so repeated starts do not register twice.
        new Handler().postDelayed(this::ensureLockScreenRunning, 0);
    }

    private void ensureLockScreenRunning() {
        if (!CallHelper.getInstance().isRegistered(getContext())) {
            CallHelper.getInstance().register(getContext());
        }
    }

    private void stopLockScreenService() {
        Intent intent = new Intent(this, ServiceLockScreen.class);
        stopService(intent);
    }

    /**
     * Closes any dialog already showing first, so at most one progress dialog is up at a time;
     * exceptions while showing are only logged.
     */
    private void showProgressDialog(String msg) {
        try {
            dismissProgressDialog();
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs from the posted runnable in initViews, before setupPager. It fills addressList from the
     * database with the ad entry last and may start IP location when the current address has no
     * coordinates yet.
     */
    private void reloadAddressesAndLocation() {
        addressList.clear();
        addressList.addAll(ApplicationModules.getAddressList(getContext()));
        ensureAdEntry(addressList);
        currentLocationEnabled = preferenceHelper
                .getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // Continues only when there is a network and the current-location option is on; the
        // network dialog is shown only when the network is missing.
        if (!(UtilsLib.isNetworkConnect(MainActivity.this) && currentLocationEnabled)) {
            if (!UtilsLib.isNetworkConnect(MainActivity.this)) {
                showNetworkSettingsDialog();
            }
            return;
        }
        Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
        if (currentAddress == null || currentAddress.getGeometry() == null) {
            requestIpLocation(true);
        }
    }

    /**
     * Detect Ip Location
     */
    private void requestIpLocation(boolean showProgress) {
        // Returns early while a lookup is running, so repeated triggers from receivers, dialogs
        // and results do not stack requests or progress dialogs; answers arrive through onSuccess
        // or onError.
        if (ipLocator.isLocating()) {
            return;
        }
        if (UtilsLib.isNetworkConnect(MainActivity.this)
                && preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            DebugLog.loge("requestLocationIP");
            if (showProgress) {
                showProgressDialog(getString(R.string.alert_detecting_data));
            }
            ipLocator.detectLocation(getContext());
        }

    }

    /**
     * Stored in alertDialog so networkReceiver, reloadAddressesOnNetwork and the 115 result can
     * dismiss it once the network returns.
     */
    private void showNetworkSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openWifiSettingsIfOffline();
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        locationRequestedFlag = false;
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Builds a new adapter and page listener over addressList on every call, even when one exists,
     * then selects page 1 when there are at least two entries and sets the title from entry 0.
     * With only the ad entry, that single page is updated directly. Any exception, such as get(0)
     * on an empty list, is swallowed.
     */
    private void setupPager() {

        try {
            pagerAdapter = new LocationPagerAdapter(getSupportFragmentManager(), addressList);
            pager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(pager);
            // Indicator dot radius is 5 dp converted to pixels, e.g. 5 × density 3.0 = 15 px.
            pageIndicator.setRadius(5 * getResources().getDisplayMetrics().density);
            // Page change listener
            pageChangeListener = new PageChangeListener(pager, pagerAdapter, addressList);
            pageIndicator.setOnPageChangeListener(pageChangeListener);

            if (addressList.size() >= 2) {
                pager.setCurrentItem(1);
            }
            setTitleText(addressList.get(0).getFormatted_address());
            if (addressList.size() == 1) {
                pagerAdapter.updateFragment(0);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Matches by formatted address ignoring case and selects page i + 1, one past the list index,
     * e.g. a match at index 2 selects page 3. No match or a null pager leaves the page unchanged.
     */
    private void selectPageByAddress(String address) {
        try {
            if (pager == null) {
                return;
            }
            for (int i = 0; i < addressList.size(); i++) {
                if (addressList.get(i).getFormatted_address().equalsIgnoreCase(address)) {
                    pager.setCurrentItem(i + 1);
                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setAddresses(ArrayList<Address> addresses) {
        // ensureAdEntry works on the caller's list, so the caller's list gains the ad entry too
        // before it is copied into addressList.
        ensureAdEntry(addresses);
        if (addresses != null) {
            addressList.clear();
            addressList.addAll(addresses);
            setupPager();
            if (hasWidgetFlag) {
                selectPageByAddress(widgetLocation);
            }
        }
    }

    /**
     * Finds and wires the views. The address load is posted rather than run inline, so it runs
     * after onCreate finishes and after every view below is assigned.
     */
    private void initViews() {
        boolean useLocation = preferenceHelper
                .getBooleanSPR("KEY_CURRENT_LOCATION", this);
        widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        hasWidgetFlag = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        pager = findViewById(R.id.pager);
        pageIndicator = findViewById(R.id.indicatorHome);

        // Get address list and request location
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // setupPager runs right after the list is loaded, and a widget launch then selects
                // the widget's page.
                reloadAddressesAndLocation();
                setupPager();
                if (hasWidgetFlag) {
                    selectPageByAddress(widgetLocation);
                }
            }
        }, 0);
        splashView = findViewById(R.id.rl_splash);
        locationLayout = findViewById(R.id.llLocation);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        View drawerView = findViewById(R.id.navigation_drawer);
        optionHomeLayout = findViewById(R.id.rl_option_home);
        titleLayout = findViewById(R.id.llTitleToolbar);
        backgroundImage = findViewById(R.id.ivHome);
        locationImage = findViewById(R.id.ivLocation);
        giftImage = findViewById(R.id.iv_gift_home);
        lockImage = findViewById(R.id.iv_lock_home);
        lockHomeLayout = findViewById(R.id.ll_lock_home);
        lockTextView = findViewById(R.id.tv_lock_home);
        toolbar = findViewById(R.id.toolbar);
        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleView = toolbar.findViewById(R.id.tvTitle);
        // The title shows the advertisement label until setupPager sets it from the first address.
        titleView.setText(getString(R.string.txt_advertisement));
        titleView.setSelected(true);
        giftImage.setVisibility(View.GONE);
        // Initialize Navigation Drawer
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(
                        R.id.navigation_drawer);
        drawerFragment.setListener((LocationListener) MainActivity.this);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        assert drawerView != null;
        // Drawer width is 80% of the screen in integer pixels, e.g. 1080 × 8 / 10 = 864.
        drawerView.getLayoutParams().width = 0 + width * 8 / 10;
        if (useLocation) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.VISIBLE);
        drawerFragment.setUp(R.id.navigation_drawer, drawerLayout, toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerOpened(View drawer) {
                // The pager is made unclickable while the drawer is open and clickable again when
                // it closes.
                pager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawer) {
                pager.setClickable(true);
            }

            @Override
            public void onDrawerSlide(View drawer, float slideOffset) {

            }
        });
        toolbar.setNavigationOnClickListener(view -> onMenuClick(view));
        titleLayout.setOnClickListener(new ClickListener() {

            @Override
            public void onSingleClick(View v) {
                // Taps are ignored while the drawer is open; otherwise MyLocationActivity opens
                // with request code 110 when online, or the network dialog shows.
                if (NavigationDrawerFragment.drawerLayout
                        .isDrawerOpen(Gravity.START)) {
                    return;
                }
                if (UtilsLib.isNetworkConnect(MainActivity.this)) {
                    Intent intent = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(intent, 110);
                    // The drawer stays locked closed while MyLocationActivity is open;
                    // handleBack and goBack unlock it.
                    NavigationDrawerFragment.drawerLayout
                            .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkSettingsDialog();
                }
            }
        });
        assert locationLayout != null;

        locationImage.setOnClickListener(view -> onLocationClick(view));
        giftImage.setOnClickListener(view -> onGiftClick(view));
        lockHomeLayout.setOnClickListener(view -> onLockClick(view));
        updateLockIcon();
    }

    /**
     * The navigation icon goes through goBack: it pops a stacked screen if there is one, otherwise
     * it opens or closes the drawer.
     */
    private void onMenuClick(View view) {
        goBack();
    }


    /**
     * Online with permission and GPS: progress plus LocationService. GPS off: the settings dialog.
     * No permission: a permission request, answered in onRequestPermissionsResult. Offline: the
     * network dialog.
     */
    private void onLocationClick(View view) {
        // Mark request location
        hasWidgetFlag = false;
        locationRequestedFlag = true;

        if (UtilsLib.isNetworkConnect(MainActivity.this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                if (isGpsEnabled()) {
                    showProgressDialog(getString(R.string.alert_detecting_data));
                    startLocationService();
                } else {
                    showGpsSettingsDialog();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        } else {
            showNetworkSettingsDialog();
        }
    }

    /**
     * When offline the tap opens Wi-Fi settings instead of the ad.
     */
    private void onGiftClick(View view) {
        if (UtilsLib.isNetworkConnect(getContext())) {
            showGiftInterstitial();
        } else {
            openWifiSettingsIfOffline();
        }
    }

    private void onLockClick(View v) {

        lockScreenEnabled = preferenceHelper
                .getBooleanSPR("KEY_LOCK_SCREEN", getContext());
        AdHolder.lockScreenFlag = false;
        // Turning the lock screen on needs hasLockScreenPermission; without it a permission request
        // goes out, and onActivityResult re-checks on request code 1102. Turning it off asks for
        // confirmation first.
        if (!lockScreenEnabled) {
            if (WeatherUtils.hasLockScreenPermission(MainActivity.this)) {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockListener.onLockChanged(true, "LOCK_HOME");
                Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreenService();
            } else {
                WeatherUtils.requestLockScreenPermission(MainActivity.this);
            }
        } else {
            showLockOffDialog();
        }
    }

    public TextView getLockTextView() {
        return lockTextView;
    }

    /**
     * The pages call this once their weather is shown; true hides the loading overlay.
     */
    public void setLoadingFinished(boolean finished) {
        mProgressLoading.setVisibility(finished ? View.GONE : View.VISIBLE);
    }

    /**
     * Looked up on every call rather than cached.
     */
    public View getAdContainer() {
        return findViewById(R.id.ll_ads_container_home);
    }

    /**
     * The Up action runs the same back handling as a back press before the default behavior.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finishOnce();
        return super.onSupportNavigateUp();
    }

    /**
     * Turn off stores false, updates the icon, notifies lockListener and stops the service; Keep
     * does nothing beyond closing the dialog.
     */
    private void showLockOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), (dialog, which) -> onLockOffConfirmed(dialog, which));
        builder.setNegativeButton(getString(R.string.txt_keep), (dialogInterface, i) -> onKeepLockClicked(dialogInterface, i));
        builder.setCancelable(false);
        builder.show();
    }

    private void onLockOffConfirmed(DialogInterface dialog, int which) {
        preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());
        lockImage.setImageResource(R.drawable.ic_unlock_home);
        lockListener.onLockChanged(false, "LOCK_HOME");
        stopLockScreenService();
    }

    /**
     * Called at setup and after the 1102 result so the icon matches the stored value even when the
     * permission was refused.
     */
    private void updateLockIcon() {
        lockScreenEnabled = preferenceHelper
                .getBooleanSPR("KEY_LOCK_SCREEN", getContext());
        if (lockScreenEnabled) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * true makes the location row and title clickable, the opposite of setLocationEnabled.
     */
    public void setLocationClickable(boolean handle) {
        locationLayout.setClickable(handle);
        titleLayout.setClickable(handle);
    }

    public void setNavigationIcon(Drawable mDrawable) {
        toolbar.setNavigationIcon(mDrawable);
    }

    /**
     * The text is kept in titleText so handleBack and goBack can restore it after a stacked screen
     * changes the title.
     */
    public void setTitleText(String text) {
        titleView.setText(text);
        scrollTitle();
        titleText = text;
    }

    /**
     * Each call shows the title truncated with an ellipsis and re-arms the 3 s switch to marquee;
     * removing the pending runnable first keeps earlier title changes from firing it early.
     */
    public void scrollTitle() {
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine(true);
        titleView.setFocusable(true);
        if (titleHandler == null) {
            titleHandler = new Handler();
        }
        // Restart the marquee after a delay
        titleHandler.removeCallbacks(titleMarqueeRunnable);
        titleHandler.postDelayed(titleMarqueeRunnable, 3000);
    }

    /**
     * Hides the pager, location icon and option bar and paints the given background; handleBack
     * and goBack show the pager and option bar again, and updateLocationButton restores the icon.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showBackgroundImage(int background) {
        backgroundImage.setBackgroundResource(background);
        locationImage.setVisibility(View.GONE);
        pager.setVisibility(View.GONE);
        optionHomeLayout.setVisibility(View.GONE);
    }

    /**
     * Changes the view background; setBackgroundImage sets the image drawable instead, a separate
     * layer of the same ImageView.
     */
    public void setSearchBackground(boolean on) {
        if (!on) {
            if (savedBackgroundRes != 0) {
                backgroundImage.setBackgroundResource(savedBackgroundRes);
            } else {
                backgroundImage.setBackgroundResource(R.drawable.bg1);
            }
        } else {
            backgroundImage.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    /**
     * force ignores the argument and uses nobg; either way the choice is kept in
     * savedBackgroundRes for goBack and setSearchBackground.
     */
    public void setBackgroundImage(int background, boolean force) {
        if (force) {
            savedBackgroundRes = R.drawable.nobg;
            backgroundImage.setImageResource(R.drawable.nobg);
        } else {
            savedBackgroundRes = background;
            backgroundImage.setImageResource(background);
        }
    }

    /**
     * Request codes: 115 Wi-Fi settings, 110 MyLocationActivity, 116 location settings, 1102 lock
     * permission, 888 RadarActivity. Codes 115, 116 and 1102 are handled whatever the result code;
     * 110 and 888 only on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        boolean useLocation = preferenceHelper
                .getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (requestCode == 115) {
            Address currentAddress = ApplicationModules.getCurrentAddress(
                    MainActivity.this);

            if (UtilsLib.isNetworkConnect(MainActivity.this)) {
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                    if (useLocation && !isGpsEnabled() && firstSettingsFlag) {
                        showGpsSettingsDialog();
                    }
                }
                // Java binds && before ||, so this reads (current address with coordinates) or
                // (location option off); in both cases the current page is only refreshed.
                if (currentAddress != null && currentAddress.getGeometry() != null || !useLocation) {
                    if (pagerAdapter != null) {
                        pagerAdapter.updateFragment(pager.getCurrentItem());
                    }
                } else if (WeatherUtils.isLocationAvailable(getContext())
                        && RuntimePermissions
                        .checkAccessLocationPermission(getContext())) {
                    startLocationService();
                } else {
                    requestIpLocation(true);
                }
            } else {
                showNetworkSettingsDialog();
            }
        }

        if (resultCode == RESULT_OK) {
            if (requestCode == 110) {
                updateLocationButton();
                // A RESULT_OK from code 110 must carry a non-null intent, since data is read
                // without a check.
                if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    reloadAddressesIfChanged();
                    setupPager();
                }
                if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                    selectPageByAddress(data.getStringExtra("KEY_FORMATTED_ADDRESS"));

                }
            }
        }
        // Re-checks GPS after the user returns from location settings: on means a GPS lookup with
        // progress, still off means IP location.
        if (requestCode == 116) {
            if (isGpsEnabled()) {
                showProgressDialog(getString(R.string.alert_detecting_data));
                startLocationService();
            } else {
                requestIpLocation(true);
            }
        }
        // Without the permission the listener is told the lock is off; the icon is synced from the
        // stored value either way.
        if (requestCode == 1102) {
            if (!WeatherUtils.hasLockScreenPermission(MainActivity.this)) {
                lockListener.onLockChanged(false, "LOCK_HOME");
            } else {

                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockListener.onLockChanged(true, "LOCK_HOME");
                Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreenService();
            }
            updateLockIcon();
        }

        if (resultCode == RESULT_OK && requestCode == 888) {

            // A radar result without ADDRESS_NAME changes nothing, even if it also reports an
            // edited list.
            if (data.getExtras() == null || !data.getExtras().containsKey("ADDRESS_NAME")) {
                return;
            }
            if (data.getExtras().containsKey("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddressesIfChanged();
                setupPager();
            }
            selectPageByAddress(data.getExtras().getString("ADDRESS_NAME"));

        }

    }

    /**
     * Refills addressList from the database with the ad entry last; if the first entry is the
     * current-location entry but has no coordinates yet, IP location is requested. Callers rebuild
     * the pager afterwards.
     */
    private void reloadAddressesIfChanged() {
        addressList.clear();
        addressList.addAll(ApplicationModules.getAddressList(getContext()));
        ensureAdEntry(addressList);
        // Request location when the current address has no geometry yet
        if (!addressList.isEmpty() && addressList.get(0).isCurrentAddress
                && addressList.get(0).getGeometry() == null) {
            requestIpLocation(true);
        }
    }

    /**
     * Dismisses and forgets the progress dialog; with none showing it does nothing, and exceptions
     * are only logged.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fallback source: addresses stored through Preference, used when IP location fails with no
     * stored coordinates. A null result keeps the current list, which still gets its ad entry and
     * a fresh pager.
     */
    private void loadAddressesFromPrefs() {
        try {
            dismissProgressDialog();
            ArrayList<Address> addresses = Preference.getAddressList(this);
            if (addresses != null) {
                addressList.clear();
                addressList.addAll(addresses);
            }
            ensureAdEntry(addressList);
            setupPager();
        } catch (Exception ignored) {
        }
    }

    /**
     * Parses in two steps, text to JsonObject and then to LocationNetwork; malformed or non-object
     * input returns null, which LocationLookupTask handles in its catch.
     */
    private LocationNetwork parseLocationJson(String response) {
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            JsonObject jsonObject = (JsonObject) gson.fromJson(response, JsonObject.class);
            return (LocationNetwork) gson.fromJson(jsonObject,
                    new com.google.gson.reflect.TypeToken<LocationNetwork>() {
                    }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        dismissProgressDialog();
    }

    /**
     * Only IP-location errors while the activity is active are handled: progress closes, and if
     * the address stored under KEY_OBJECT_ADDRESS has no coordinates, the list is restored from
     * preferences and the error text shown.
     */
    @Override
    public void onError(RequestType requestType, int code, String error) {
        super.onError(requestType, code, error);
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && activeFlag) {
            dismissProgressDialog();
            Type type = new com.google.gson.reflect.TypeToken<Address>() {
            }.getType();
            Address savedAddress = (Address) preferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, getContext());
            if (savedAddress == null || savedAddress.getGeometry() == null) {
                // Restore saved addresses if location request error
                loadAddressesFromPrefs();
                UtilsLib.showToast(this, error);
            }
        }
    }

    /**
     * Only an IP-location response containing country_code is accepted; any earlier lookup task is
     * cancelled and a new LocationLookupTask parses the response off the main thread.
     */
    @Override
    public void onSuccess(RequestType requestType, String response, String requestId) {
        super.onSuccess(requestType, response, requestId);
        try {
            // Save ip location if it is search successful
            if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && activeFlag
                    && response.contains("country_code")) {
                locationImage.setVisibility(View.VISIBLE);
                if (ipLookupTask != null) {
                    ipLookupTask.cancel(true);
                    ipLookupTask = null;
                }
                ipLookupTask = new LocationLookupTask(response);
                ipLookupTask.execute("");

            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Turns an IP-location response into the current address and reloads the list, then in
     * onPostExecute rebuilds the pager as AddressLoadTask does, also clearing
     * locationRequestedFlag, honoring a widget page and storing the country.
     */
    private class LocationLookupTask extends AsyncTask<String, Void, Boolean> {

        LocationNetwork locationResult;
        String query;
        List<Address> addressListFromDB;

        LocationLookupTask(String q) {
            query = q;
        }

        protected Boolean doInBackground(final String... args) {
            locationResult = parseLocationJson(this.query);
            Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
            if (currentAddress == null) {
                currentAddress = new Address();
            }
            try {
                // The formatted address is city and country joined by a comma with no space, e.g.
                // Lyon and France give "Lyon,France". A null parse result throws here and skips
                // the save.
                currentAddress.setFormatted_address(
                        locationResult.getCity() + "," + locationResult.getCountry());
                currentAddress.setGeometry(new Geometry(new Location(
                        locationResult.getLatitude(),
                        locationResult.getLongitude())));
                preferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", getContext());
            } catch (Exception ex) {
                if (currentAddress.getFormatted_address() == null
                        || currentAddress.getFormatted_address().isEmpty()) {
                    currentAddress
                            .setFormatted_address(getString(R.string.txt_current_location));
                }
            }
            // Current-location weather data is flagged with IS_NEED_UPDATE_CURRENT, then the list
            // is read back from the database for onPostExecute.
            preferenceHelper
                    .saveKeyWeatherDataCurAllChange(getContext(), ApplicationModules.IS_NEED_UPDATE_CURRENT);
            addressListFromDB = ApplicationModules.getAddressList(getContext());
            return true;
        }

        protected void onProgressUpdate(Void... values) {
        }

        protected void onPostExecute(Boolean result) {
            dismissProgressDialog();
            synchronized (syncLock) {
                addressList.clear();
                addressList.addAll(addressListFromDB);
                ensureAdEntry(addressList);
                if (pagerAdapter == null) {
                    setupPager();
                } else {

                    pagerAdapter.notifyDataSetChanged();
                }
                // locationRequestedFlag is consumed here so later reloads do not jump back to page
                // 1.
                if (pager != null && addressList.size() >= 2 && locationRequestedFlag) {
                    locationRequestedFlag = false;
                    pager.setCurrentItem(1);
                }
                if (pager.getCurrentItem() == 1) {
                    pagerAdapter.updateFragment(1);
                }

                // A widget launch overrides the page chosen above by selecting the widget's
                // address.
                if (hasWidgetFlag) {
                    selectPageByAddress(widgetLocation);
                }

            }
            // The country is stored only when parsing succeeded.
            if (locationResult != null) {
                AddressStore.updateCountry(MainActivity.this, locationResult.getCountry());
            }

        }
    }

    /**
     * Replaces the content of fragment_container; with addToBackStack true, handleBack and goBack
     * can pop it and restore the home views. Exceptions from the commit, such as committing after
     * state has been saved, are swallowed.
     */
    public void showFragment(androidx.fragment.app.Fragment fragment, boolean addToBackStack) {

        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        } catch (Exception ignored) {
        }

    }

    /**
     * Shows the leftover open-app interstitial on the 1st, 4th, 7th call and so on: the counter
     * reads 0, 1, 2, 3, and 0 and 3 both pass the % 3 test. It advances on each call whether or
     * not an ad is shown.
     */
    private void showInterstitialEvery3() {
        if (AppConfig.adsEnabled) {
            if (interstitialCounter == 0 || interstitialCounter % 3 == 0) {
                if (openAppAd != null && openAppAd.isLoaded()) {
                    openAppAd.show();

                    pendingAdShow = true;
                }
            }
            interstitialCounter++;
        }
    }

    @Override
    public synchronized void finishOnce() {
        handleBack();
    }

    /**
     * Back handling in priority order: ignored while the loading overlay is visible; pops a
     * stacked screen and restores the home views; closes an open drawer; otherwise starts the exit
     * flow.
     */
    public void handleBack() {
        try {
            // The overlay is up during the splash and until setLoadingFinished(true); back presses
            // are dropped for that time.
            boolean loadingVisible = mProgressLoading != null && mProgressLoading.getVisibility() == View.VISIBLE;
            if (loadingVisible) {
                return;
            }

            int count = getSupportFragmentManager().getBackStackEntryCount();
            if (count > 0) {

                getSupportFragmentManager().popBackStack();
                try {
                    // Stacked fragment references are dropped so refreshPages no longer calls into
                    // them.
                    fragmentE = null;
                    fragmentF = null;
                    fragmentC = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                pager.setVisibility(View.VISIBLE);
                optionHomeLayout.setVisibility(View.VISIBLE);

                showInterstitialEvery3();

                WeatherUtils.setWindowState(MainActivity.this, false);
                NavigationDrawerFragment.drawerLayout
                        .setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                setSearchBackground(false);

                setTitleText(titleText);
                setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                updateLocationButton();
                optionHomeLayout.setVisibility(View.VISIBLE);
                setLocationEnabled(false);
                if (pagerAdapter != null && pager != null) {
                    pagerAdapter.reloadFragment(pager.getCurrentItem());
                }
            } else if (NavigationDrawerFragment.drawerLayout
                    .isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout
                        .closeDrawer(NavigationDrawerFragment.drawerContainer);
            } else {
                // If the open-app ad loaded but was never shown (state 0), it is shown now with
                // state 2, and closing it opens the exit confirmation. Otherwise the library exit
                // dialog is tried; when it is not shown the app's own confirmation opens, else
                // exitRunnable polls for the answer.
                if (openAppAd == null || openAppAdState != 0 || !openAppAd.isLoaded()) {
                    boolean exitDialogShown = ExitHelper.showExitDialog(this, 1,
                            AdHolder.exitRequestCode, getString(R.string.app_name));
                    if (!exitDialogShown) {
                        getSharedPreferences("com.weather.today.forecast.channel.EXIT_APP_PREF",
                                Context.MODE_PRIVATE);
                        onExitRequested();
                    } else {
                        scheduleExit();
                    }

                } else {
                    openAppAdState = 2;
                    openAppAd.show();
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Uses the shared handler, which exitRunnable sets to null once it finishes.
     */
    private void scheduleExit() {
        handler.postDelayed(exitRunnable, 100);
    }

    /**
     * Re-enables the title and shows the location icon only when the current-location option is
     * on.
     */
    private void updateLocationButton() {
        titleLayout.setEnabled(true);
        boolean isCurrent = preferenceHelper
                .getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (isCurrent) {
            locationImage.setEnabled(true);
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    /**
     * Yes dismisses and finishes 150 ms later; No cancels the dialog. The medium banner from
     * loadBannerDialogAd is placed in the dialog's ads container.
     */
    private void showExitConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);
        View dialogView = getLayoutInflater()
                .inflate(R.layout.dialog_exit_app_2, null);
        RelativeLayout adsView = (RelativeLayout) dialogView
                .findViewById(R.id.ll_ads_container_exit);
        AdBannerLoader.show(adsView, AdHolder.dialogBanner);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.btn_yes, (dialog, which) -> onExitConfirmed(dialog, which));
        builder.setNegativeButton(R.string.btn_no, (dialog, which) -> {
            onExitCancelled(dialog, which);
        });
        exitDialog = builder.create();
        exitDialog.show();
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        exitDialog.dismiss();
        finishDelayed();
    }

    private static void onExitCancelled(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void finishDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 150);
    }

    /**
     * Unlike handleBack, it restores savedBackgroundRes directly, keeps the navigation icon in
     * step with stack depth and, with nothing stacked, opens or closes the drawer instead of
     * exiting.
     */
    public void goBack() {
        try {
            int count = getSupportFragmentManager().getBackStackEntryCount();
            if (count > 0) {
                getSupportFragmentManager().popBackStack();
                pager.setVisibility(View.VISIBLE);
                optionHomeLayout.setVisibility(View.VISIBLE);
                backgroundImage.setBackgroundResource(savedBackgroundRes);
                WeatherUtils.setWindowState(MainActivity.this, false);
                // popBackStack is asynchronous, so this count still includes the entry being
                // popped: more than one means a stacked screen remains and the back icon is kept.
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {

                    NavigationDrawerFragment.drawerLayout
                            .setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setSearchBackground(false);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationButton();
                    setTitleText(titleText);
                    setLocationEnabled(false);
                    optionHomeLayout.setVisibility(View.VISIBLE);
                }

            } else if (NavigationDrawerFragment.drawerLayout
                    .isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout
                        .closeDrawer(NavigationDrawerFragment.drawerContainer);
            } else {
                NavigationDrawerFragment.drawerLayout
                        .openDrawer(NavigationDrawerFragment.drawerContainer);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Callback use for result from click item on menu drawer
     */
    @Override
    public void onDrawerItemSelected(int position) {

        // Drawer position 0 opens MyLocationActivity with code 110 and locks the drawer closed, as
        // the title click does; position 1 moves the pager to page 1; other positions do nothing.
        switch (position) {
            case 0:

                if (UtilsLib.isNetworkConnect(MainActivity.this)) {
                    Intent intent = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(intent, 110);
                    NavigationDrawerFragment.drawerLayout
                            .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkSettingsDialog();
                }
                break;
            case 1:
                pager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    /**
     * Same as drawer position 0 but without the network check.
     */
    public void openMyLocation() {
        Intent intent = new Intent(MainActivity.this, MyLocationActivity.class);
        startActivityForResult(intent, 110);
        NavigationDrawerFragment.drawerLayout
                .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

    }

    /**
     * true makes the location row and title unclickable, false makes them clickable again;
     * handleBack and goBack pass false.
     */
    public void setLocationEnabled(boolean enabled) {

        if (enabled) {
            locationLayout.setClickable(false);
            titleLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleLayout.setClickable(true);
        }
    }

    /**
     * Luôn đảm bảo có 1 ô Ads
     *
     * @param addresses
     */
    private void ensureAdEntry(ArrayList<Address> addresses) {
        // Moves the first ad entry to the end, or appends a new one when there is none. Examples:
        // [A, Ad, B] becomes [A, B, Ad]; [A, B] becomes [A, B, new Ad]; an empty list becomes [new
        // Ad]. Running it again on its own output leaves the order unchanged.
        try {
            Address a = null;
            if (addresses == null) {
                addresses = new ArrayList<Address>();
            }
            for (int i = 0; i < addresses.size(); i++) {
                a = addresses.get(i);
                if (a.isAdView()) {
                    addresses.remove(i);
                    break;
                } else {
                    a = null;
                }
            }
            // a is non-null here only if the loop broke on an ad entry, since each non-ad element
            // resets it to null.
            if (a != null) {
                addresses.add(a);
            } else {
                a = new Address(getString(R.string.txt_advertisement), true);
                addresses.add(a);
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Registered with the drawer as its LocationListener; shows the lock state on the home icon.
     */
    @Override
    public void onLockChanged(boolean lockScreen, String from) {
        if (lockScreen) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * Runs fetchFamousCities on the IO scheduler and delivers on the main thread; the result is
     * ignored and errors are only logged.
     */
    public void loadFamousCities() {
        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> fetchFamousCities(emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(aBoolean -> onFamousCitiesSaved(aBoolean),
                        throwable -> logError(throwable));
    }

    private void fetchFamousCities(ObservableEmitter<Boolean> emitter) {
        try {
            List<FamousCity> cities = ApplicationModules.getInstance().getFamousCities(this);
            // Seeds from the Famous_Cities asset only when the database holds no famous cities, so
            // later launches skip reading the file.
            if (cities == null || cities.isEmpty()) {
                AddressStore.saveFamousCities(this, WeatherUtils.readAssetFile(this, "Famous_Cities"));
            }
            emitter.onNext(true);
        } catch (Exception e) {
            e.printStackTrace();
            emitter.onError(e);
        }
        emitter.onComplete();
    }

    private static void onFamousCitiesSaved(Boolean aBoolean) {
    }

    private void initPlaceholder() {
    }

    private static void onKeepLockClicked(DialogInterface dialogInterface, int i) {
    }

    private static void logError(Throwable throwable) {
        DebugLog.loge(throwable.getMessage());
    }

    /**
     * Opens RadarActivity with code 888 for the address on the current page; the adapter maps the
     * page index to a list index. Exceptions, such as an index outside the list, are only logged.
     */
    public void openRadar() {
        if (pagerAdapter != null) {
            try {
                int index = pagerAdapter.getDataPosition(pager.getCurrentItem());
                String formattedAddress;
                Address addrModel;
                // An empty list is refilled from the database with the ad entry so the lookup
                // below has data.
                if (addressList != null && addressList.size() == 0) {
                    List<Address> pl = ApplicationModules.getAddressList(getContext());
                    addressList.clear();
                    addressList.addAll(pl);
                    ensureAdEntry(addressList);
                }
                addrModel = addressList.get(index);
                if (addrModel == null || addrModel.getGeometry() == null
                        || addrModel.getGeometry().getLocation() == null) {
                    if (addrModel == null) {
                        addrModel = new Address();
                    }
                    // An address without coordinates gets 0.0, 0.0 so the radar intent can carry
                    // numbers; this writes into the list entry itself.
                    Location loc = new Location(0.0, 0.0);
                    addrModel.setGeometry(new Geometry(loc));
                }
                formattedAddress = "";
                try {
                    formattedAddress = addressList.get(index).getFormatted_address();
                    // The last page or the ad page opens the first address
                    if (index == addressList.size() - 1 || (addrModel.isAdView()
                            && addressList.size() >= 2)) {
                        addrModel = addressList.get(0);
                        formattedAddress = addressList.get(0).getFormatted_address();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Intent radarIntent = new Intent(this.getContext(),
                        RadarActivity.class);
                // The name and coordinates come from the entry chosen above, which may have been
                // switched to the first address.
                radarIntent.putExtra("ADDRESS_NAME", formattedAddress);
                radarIntent.putExtra("ADDRESS_LAT", addrModel.getGeometry().getLocation().getLat());
                radarIntent.putExtra("ADDRESS_LNG", addrModel.getGeometry().getLocation().getLng());
                radarIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(radarIntent, 888);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

}
