/*
 * Text from the search field flows through a PublishSubject, is debounced onto the main thread and
 * passed to searchLocal. The callback, onLocalSearchResults, either fills searchResults or calls
 * searchOnServer when nothing matches. lastQuery, pendingQuery and searchTimedOut are the shared
 * state that stops these asynchronous paths from acting on stale text or repeating a server query.
 * A server reply arrives in onSuccess, which parses, caches and shows it, while timeoutRunnable
 * ends the wait after ten seconds and reruns the local search. The caller gets RESULT_OK only when
 * a tapped result is newly stored.
 */
package com.weather.today.forecast.channel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import com.bisoft.live.weather.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.today.forecast.channel.AppConfig;
import com.weather.today.forecast.channel.adapters.SearchLocationAdapter;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.database.Preference;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.Location.ResultSearch;
import com.weather.today.forecast.channel.models.search.SearchAddress;
import com.weather.today.forecast.channel.models.search.SearchAddressEntity;
import com.weather.today.forecast.channel.network.RequestType;
import com.weather.today.forecast.channel.network.UrlBuilder;
import com.weather.today.forecast.channel.network.VolleyRequester;
import com.weather.today.forecast.channel.utils.AdBannerLoader;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.weather.AdHolder;
import com.weather.today.forecast.channel.weather.listeners.ItemClickListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Location search. Typed text is searched locally after a delay, and an empty local result falls
 * back to a server geocode request whose results are cached and shown. Tapping a result stores it unless its
 * formatted address is already saved, then closes the screen.
 */
public class SearchLocationActivity extends BaseActivity implements ItemClickListener {
    private View searchContainer;
    private View progressBar;
    private ImageView closeButton;
    private TextView recentSearchTitle;
    private EditText searchInput;
    private ListView searchResultList;
    private SearchLocationAdapter searchAdapter;
    private LinearLayout bannerBottom;
    /**
     * Backing list shared by every SearchLocationAdapter built here; it is cleared and refilled in
     * place, never reassigned.
     */
    private ArrayList<Address> searchResults = new ArrayList();
    /**
     * Receives the raw field text on each non-empty edit; its single subscriber is set up in
     * setupSearchSubject.
     */
    private PublishSubject<String> searchSubject;
    /**
     * lastQuery mirrors the raw field text and filters out stale local results. pendingQuery holds
     * the last query sent to the server and stops searchLocal from repeating it.
     */
    private String lastQuery = "";
    private String pendingQuery = "";
    /**
     * Kept current by the global layout listener; the close button uses it to choose between
     * hiding the keyboard and leaving.
     */
    private boolean keyboardVisible = false;
    /**
     * True while a server request is awaited. A response or timeoutRunnable clears it.
     */
    private boolean searchTimedOut = false;
    /**
     * Created once by restartTimeout and reused, so removeCallbacks can cancel the earlier
     * timeout.
     */
    private Handler timeoutHandler;
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (SearchLocationActivity.this.searchTimedOut) {
                SearchLocationActivity.this.searchTimedOut = false;
                DebugLog.loge("Time out search address");
                SearchLocationActivity.this.progressBar.setVisibility(View.GONE);
                // searchLocal runs while pendingQuery still holds the server query, so the local
                // search is skipped if the field still reads that query. pendingQuery is cleared
                // afterwards.
                SearchLocationActivity.this.searchLocal(SearchLocationActivity.this.searchInput.getText().toString().trim());
                SearchLocationActivity.this.pendingQuery = "";
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null means no saved instance state reaches the base class, so the screen is
        // built fresh each time.
        super.onCreate((Bundle)null);
        this.setContentView(R.layout.activity_search_location);
        this.initViews();
    }

    private void initViews() {
        this.searchContainer = this.findViewById(R.id.container_search);
        this.progressBar = this.findViewById(R.id.progressBar);
        this.closeButton = this.findViewById(R.id.iv_close);
        this.recentSearchTitle = this.findViewById(R.id.tv_recent_address_searched);
        this.searchInput = this.findViewById(R.id.et_search_location);
        this.searchResultList = this.findViewById(R.id.lv_search_location);
        this.bannerBottom = this.findViewById(R.id.ll_banner_bottom);
        // Hidden until a local search returns something; after that, tapping it starts a server
        // search.
        this.recentSearchTitle.setVisibility(View.GONE);
        this.setupSearchSubject();
        this.setupKeyboardListener();
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text present clears the field; with an empty field, a showing keyboard is
                // hidden, and otherwise the screen goes back.
                if (SearchLocationActivity.this.searchInput.getText().toString().isEmpty()) {
                    if (SearchLocationActivity.this.keyboardVisible) {
                        UtilsLib.hideKeyboard(SearchLocationActivity.this.getContext(), SearchLocationActivity.this.searchInput);
                    } else {
                        SearchLocationActivity.this.onBackPressed();
                    }
                } else {
                    SearchLocationActivity.this.searchInput.setText("");
                }
            }
        });
        this.recentSearchTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the title sends the trimmed text to the server even though local results
                // are showing.
                SearchLocationActivity.this.recentSearchTitle.setVisibility(View.GONE);
                UtilsLib.hideKeyboard(SearchLocationActivity.this.getContext(), SearchLocationActivity.this.searchInput);
                SearchLocationActivity.this.searchOnServer(SearchLocationActivity.this.searchInput.getText().toString().trim());
            }
        });
        this.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // lastQuery takes the untrimmed text, and onLocalSearchResults compares against
                // it, so results for text edited since are dropped.
                SearchLocationActivity.this.lastQuery = SearchLocationActivity.this.searchInput.getText().toString();
                // Clearing the field empties the list at once instead of waiting for the debounce;
                // empty text is never sent to the subject.
                if (SearchLocationActivity.this.searchInput.getText().toString().isEmpty()) {
                    SearchLocationActivity.this.recentSearchTitle.setVisibility(View.GONE);
                    SearchLocationActivity.this.searchResults.clear();
                    SearchLocationActivity.this.updateSearchResults();
                } else {
                    SearchLocationActivity.this.searchSubject.onNext(SearchLocationActivity.this.searchInput.getText().toString());
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // 3 is EditorInfo.IME_ACTION_SEARCH; the keyboard's search key skips the local
                // search and goes straight to the server. Other actions return false, so default
                // handling runs.
                if (i == 3) {
                    SearchLocationActivity.this.recentSearchTitle.setVisibility(View.GONE);
                    UtilsLib.hideKeyboard(SearchLocationActivity.this.getContext(), SearchLocationActivity.this.searchInput);
                    SearchLocationActivity.this.searchOnServer(SearchLocationActivity.this.searchInput.getText().toString().trim());
                    return true;
                } else {
                    return false;
                }
            }
        });
        this.showBanner();
    }

    public void showBanner() {
        if (AppConfig.adsEnabled) {
            DebugLog.loge("");
            AdBannerLoader.show(this.bannerBottom, AdHolder.mainBanner);
        }

    }

    private void setupSearchSubject() {
        this.searchSubject = PublishSubject.create();
        // Typed text is delayed by 400 ms before the local search runs
        this.searchSubject.debounce(400L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(final String query) {
                this.onQuery(query);
            }

            public void onQuery(String query) {
                // Only the last text within each 400 ms pause arrives here: typing "par" then
                // "paris" quickly searches only "paris". Whitespace-only text passes this check
                // and is searched as is.
                if (query != null && !query.isEmpty()) {
                    SearchLocationActivity.this.searchLocal(query);
                }
            }
        });
    }

    private void setupKeyboardListener() {
        this.searchContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A large gap between root and container height means the soft keyboard is shown
                if (SearchLocationActivity.this.searchContainer.getRootView().getHeight() - SearchLocationActivity.this.searchContainer.getHeight() > 200) {
                    SearchLocationActivity.this.keyboardVisible = true;
                    SearchLocationActivity.this.bannerBottom.setVisibility(View.GONE);
                } else {
                    // The banner returns 250 ms later, and only if the keyboard has not reappeared
                    // by then.
                    SearchLocationActivity.this.keyboardVisible = false;
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!SearchLocationActivity.this.keyboardVisible) {
                                SearchLocationActivity.this.bannerBottom.setVisibility(View.VISIBLE);
                            }

                        }
                    }, 250L);
                }

            }
        });
    }

    public void updateSearchResults() {
        // A new adapter is built over searchResults on each update and the list is made visible,
        // even when empty.
        this.searchAdapter = new SearchLocationAdapter(this, this.searchResults, this);
        this.searchResultList.setAdapter(this.searchAdapter);
        this.searchAdapter.notifyDataSetChanged();
        this.searchResultList.setVisibility(View.VISIBLE);
    }

    private void searchLocal(String query) {
        // A query equal to the one sent to the server is skipped, so a local search does not
        // overwrite the awaited server results. The callback passes the original query along with
        // the key the lookup reports.
        if (!this.pendingQuery.equals(query)) {
            DebugLog.loge("searchLocal");
            SearchLocationActivity activity=this;
            ApplicationModules.getInstance().searchLocal(this, query, (key, results) -> activity.onLocalSearchResults(query, key, results));
        }
    }

    private void onLocalSearchResults(String query, String key, List results) {
        // Results are applied only while key still equals the raw field text; a reply for older
        // text is ignored.
        if (this.lastQuery.equals(key)) {
            try {
                this.searchResults.clear();
                // At most 50 results are shown: 73 matches keep the first 50, while 12 matches
                // keep all 12.
                if (results.size() >= 50) {
                    this.searchResults.addAll(new ArrayList(results.subList(0, 50)));
                } else {
                    this.searchResults.addAll(results);
                }

                this.updateSearchResults();
                // An empty local result hides the title and falls back to the server with the same
                // query.
                if (this.searchResults.isEmpty()) {
                    this.recentSearchTitle.setVisibility(View.GONE);
                    this.searchOnServer(query);
                } else {
                    this.recentSearchTitle.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                // Any failure while filling the list is logged, leaving the list as far as it had
                // got.
                DebugLog.loge(e);
            }
        }

    }

    private void searchOnServer(String query) {
        // Without a network only a toast is shown; pendingQuery, the spinner and the timeout are
        // left untouched.
        if (UtilsLib.isNetworkConnect(this)) {
            // Set before the request, so searchLocal skips this query while it is outstanding.
            this.pendingQuery = query;
            this.progressBar.setVisibility(View.VISIBLE);
            this.searchTimedOut = true;
            DebugLog.loge("searchOnServer");
            (new VolleyRequester()).sendRequestWithTag(UrlBuilder.buildGeocodeUrl(query), "SEARCH_ADDRESS", true, this, RequestType.LOCATION_REQUEST, query);
            // The timeout restarts after each send, so a second server search within ten seconds
            // pushes the deadline back instead of queuing another.
            this.restartTimeout();
        } else {
            Toast.makeText(this.getContext(), this.getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
        }

    }

    public void restartTimeout() {
        if (this.timeoutHandler == null) {
            this.timeoutHandler = new Handler();
        }

        // Removing the earlier callback first keeps at most one timeout queued; 10000 ms is ten
        // seconds.
        this.timeoutHandler.removeCallbacks(this.timeoutRunnable);
        this.timeoutHandler.postDelayed(this.timeoutRunnable, 10000L);
    }

    private void saveSearchResults(String query, ResultSearch resultSearch) {
        // Nothing is cached without a non-empty query and a result list; an empty result list is
        // still cached, with no entries.
        if (query != null && !query.isEmpty() && resultSearch != null && resultSearch.getResults() != null) {
            SearchAddress cacheItem = new SearchAddress();
            // The cache entry is keyed by WeatherUtils.buildSearchKey of the query, not by the raw
            // text.
            cacheItem.key = WeatherUtils.buildSearchKey(query);
            List<SearchAddressEntity> list = new ArrayList();

            for(int i = 0; i < resultSearch.getResults().size(); ++i) {
                try {
                    // A result missing geometry or location throws inside the try and is logged
                    // and skipped, so every cached entry carries coordinates.
                    Address address = (Address)resultSearch.getResults().get(i);
                    SearchAddressEntity item = new SearchAddressEntity();
                    item.address_name = address.getFormatted_address();
                    item.country_name = "";
                    item.latitude = address.getGeometry().getLocation().getLat();
                    item.longitude = address.getGeometry().getLocation().getLng();
                    list.add(item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            cacheItem.results = list;
            ApplicationModules.getInstance().saveAddressSearched(this, cacheItem);
        }

    }

    @Override
    public synchronized void finishOnce() {
        // The base class's single-finish hook just closes this screen, with no result set.
        this.closeScreen();
    }

    private void closeScreen() {
        this.finish();
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String searchText) {
        super.onSuccess(requestType, response, searchText);
        DebugLog.logd("searchText: " + searchText);
        // Server results are cached and shown in place of the list.
        if (requestType.equals(RequestType.LOCATION_REQUEST)) {
            ResultSearch resultSearch = this.parseResultSearch(response);
            // An unparsable response changes nothing here: the spinner stays up and searchTimedOut
            // stays true until timeoutRunnable clears both.
            if (resultSearch != null) {
                // searchText, not the current field text, becomes the cache query.
                this.saveSearchResults(searchText, resultSearch);
                // pendingQuery is not cleared on success, so searchLocal keeps skipping this exact
                // text until another server search replaces it.
                this.searchTimedOut = false;
                this.progressBar.setVisibility(View.GONE);
                this.searchResults.clear();
                if (resultSearch.getResults() != null) {
                    this.searchResults.addAll(resultSearch.getResults());
                }
                this.updateSearchResults();
            }
        }

    }

    /**
     * Parses in two steps, text to JsonObject and then JsonObject to ResultSearch; malformed JSON
     * or a failed mapping returns null instead of throwing.
     */
    private ResultSearch parseResultSearch(String response) {
        try {
            Gson gson = new Gson();
            JsonObject jsonElement = gson.fromJson(response, JsonObject.class);
            Type type = (new TypeToken<ResultSearch>() {
            }).getType();
            return (ResultSearch)gson.fromJson(jsonElement, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onItemClick(View view, int position, boolean longItemClick) {
        // Only a tap on a result row's main view is handled.
        if (view.getId() == R.id.ll_item_search) {
            List<Address> lstAddress = Preference.getAddressList(this.getContext());
            boolean isDuplicate = false;
            if (lstAddress != null) {
                for(int i = 0; i < lstAddress.size(); ++i) {
                    Address address = lstAddress.get(i);
                    // Formatted addresses are compared ignoring case; the non-short-circuit &
                    // still calls equalsIgnoreCase when the stored address is null, which returns
                    // false.
                    isDuplicate = address.getFormatted_address() != null & this.searchResults.get(position).getFormatted_address().equalsIgnoreCase(address.getFormatted_address());
                    if (isDuplicate) {
                        break;
                    }
                }
            }

            // A duplicate closes the screen without setResult, so the caller sees RESULT_CANCELED
            // and MyLocationActivity does not reload.
            if (!isDuplicate) {
                // The address is stored before the result is set, so the caller's reread of
                // Preference already includes it.
                Preference.addDataBase(this, this.searchResults.get(position));
                Intent intent = new Intent();
                this.setResult(RESULT_OK, intent);
                intent.putExtra("KEY_ADD_ADDRESS_SEARCH", this.searchResults.get(position));
            }

            this.finish();
        }

    }
}
