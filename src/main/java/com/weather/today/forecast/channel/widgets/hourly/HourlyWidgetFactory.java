/*
 * Supplies the rows of an hourly forecast list widget, one five-hour page at a time. onCreate and
 * onDataSetChanged both run loadHourItems, which resolves the widget's address, reads its cached
 * weather and fills hourItems with the window chosen by pageIndex, or with five null rows when
 * there is no address or no weather. getViewAt then draws each row from hourItems, using the unit,
 * time format and UTC offset captured when the data was loaded. Paging state lives in this
 * instance: onDataSetChanged advances pageIndex only when the widget's id is queued in
 * WidgetPrefs.requestedKeys, and a change of location resets it to 0.
 */
package com.weather.today.forecast.channel.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.bisoft.live.weather.R;
import com.weather.today.forecast.channel.utils.TimeFormatter;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.weather.DataHour;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;
import com.weather.today.forecast.channel.widgets.WidgetAddressManager;
import com.weather.today.forecast.channel.widgets.WidgetPrefs;

import java.util.ArrayList;
import java.util.List;

public class HourlyWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
	private Context context;
	private RemoteViews loadingView;
	/**
	 * Rebuilt in place by loadHourItems: first cleared, then filled with real rows or with null
	 * placeholders that getViewAt draws as dashes.
	 */
	private volatile List<HourlyItem> hourItems = new ArrayList<>();
	private volatile String addressId = "";
	private volatile String addressName = "";
	private volatile int appWidgetId;
	/**
	 * The weather data's hour offset converted to milliseconds; when the offset text fails to
	 * parse, the value from the last successful load stays.
	 */
	private volatile int utcOffsetMillis = 0;
	private volatile String temperatureUnit = "C";
	private volatile String timeFormat = "12h";
	private WidgetAddressManager locationResolver;

	/**
	 * Page n starts at hour n*5 before the end-of-list shift in loadHourItems.
	 */
	private int pageIndex = 0;

	public HourlyWidgetFactory(Context paramContext, Intent paramIntent) {
		this.context = paramContext;
		appWidgetId = paramIntent.getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		addressId = WidgetPrefs.getWidgetAddressId(context,
				appWidgetId);
		// Boolean.parseBoolean is true only for the text "true" in any letter case, so a missing
		// or different stored value gives 24-hour time, and likewise Celsius below.
		timeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H",
				context)) ? "12h" : "24h";
		temperatureUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE",
				paramContext)) ? "F" : "C";

		locationResolver = new WidgetAddressManager();
	}

	public void onCreate() {
		loadHourItems();
	}

	public void onDestroy() {
	}

	public RemoteViews getViewAt(int position) {
		// A new RemoteViews is built for each row and kept in loadingView, which getLoadingView
		// returns.
		loadingView = new RemoteViews(context.getPackageName(),
				R.layout.widget_hourly_item);
		if (WidgetPrefs.isLargeResolution(context)) {
			loadingView = new RemoteViews(context.getPackageName(),
					R.layout.widget_hourly_item_s8);
		}

		// Positions past the end of hourItems get the bare layout, with only the click fill-in set
		// below.
		if (position <= hourItems.size() - 1) {
			HourlyItem hourlyItem = hourItems.get(position);
			if (hourlyItem != null) {
				loadingView.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.getIconResource(hourlyItem.icon));
				// The stored value is shown as is for F and passed through toCelsius for C, so
				// hourly temperatures are treated as Fahrenheit.
				if (temperatureUnit.equals("C")) {
					loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.toCelsius(hourlyItem.tempMax))));
				} else {
					loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(hourlyItem.tempMax)));
				}

				if (timeFormat.equals("12h")) {
					loadingView.setTextViewText(R.id.tv_day_item_widget_hourly, TimeFormatter.formatTime(hourlyItem.time, utcOffsetMillis, "hh:mm a"));
				} else {
					loadingView.setTextViewText(R.id.tv_day_item_widget_hourly, TimeFormatter.formatTime(hourlyItem.time, utcOffsetMillis, "HH:mm"));
				}
			} else {
				loadingView.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
				loadingView.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
				loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
			}
		}
		// The system merges these extras into the list's pending intent template when
		// ll_item_widget_hourly is tapped.
		Intent clickIntent = new Intent();
		clickIntent.putExtra("ADDRESS_NAME", addressName);
		clickIntent.putExtra("ADDRESS_ID", addressId);
		loadingView.setOnClickFillInIntent(R.id.ll_item_widget_hourly, clickIntent);
		return loadingView;
	}

	private HourlyItem toHourItem(DataHour hour) {
		HourlyItem item = new HourlyItem();
		item.icon = hour.getIcon();
		// Hour times arrive in seconds; the long literal keeps the multiplication in long
		// arithmetic when producing milliseconds.
		item.time = (hour.getTime() * 1000L);
		item.temperature = hour.getTemperature();
		// Both fields get the same hourly value; getViewAt reads only tempMax.
		item.tempMax = hour.getTemperature();
		return item;
	}

	private void loadHourItems() {
		int wPos = WidgetPrefs.getWidgetPosition(context, appWidgetId);
		Address selectedAddress = this.locationResolver
				.resolveAddress(context, wPos, appWidgetId);
		this.hourItems.clear();
		List<HourlyItem> adapterItems = new ArrayList<>();
		if (selectedAddress != null) {
			WeatherEntity weatherEntity;
			String currentAddId = WeatherUtils.getLocationKey(Double.valueOf(selectedAddress.getGeometry()
					.getLocation().getLat()), Double.valueOf(selectedAddress.getGeometry().getLocation().getLng()));
			// A new location key means a different place, so paging restarts at the first hour.
			if (!addressId.equals(currentAddId)) {
				pageIndex = 0;
			}
			addressId = currentAddId;
			String latlng = selectedAddress.getGeometry().getLocation().getLat() + ","
					+ selectedAddress.getGeometry().getLocation().getLng();

			weatherEntity = ApplicationModules.getInstance().getWeatherData(context, latlng);

			if (weatherEntity != null) {
				try {
					// For example, an offset of "-5" gives -5 * 3,600,000 = -18,000,000 ms.
					utcOffsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
				} catch (NumberFormatException e) {
				}

				addressName = selectedAddress.getFormatted_address();
				// Paging wraps to page 0 once the page start pageIndex*5 reaches the list size:
				// with 48 hours, page 9 starts at 45 and stays, while page 10 starts at 50 and
				// resets.
				if ((pageIndex - 1) * 5 >= weatherEntity.getHourly().getData().size()
						|| pageIndex * 5 >= weatherEntity.getHourly().getData().size()) {
					pageIndex = 0;
				}

				int startIndex = pageIndex * 5;
				int endIndex = (pageIndex + 1) * 5;

				// Shift the window back so the last page still shows a full set of hours
				if (endIndex >= weatherEntity.getHourly().getData().size()) {
					// With 48 hours on page 9, start 45 and end 50 become start 43, so hours 43 to
					// 47 are shown.
					startIndex = startIndex - (endIndex - weatherEntity.getHourly().getData().size());
				}

				// Five items a page, the last page ending on the last entry.
				for (int i = startIndex; i < endIndex; i++) {
					// On the last page endIndex can run past the list, so this guard skips those
					// positions.
					if (i < weatherEntity.getHourly().getData().size()) {
						DataHour dataHour = weatherEntity.getHourly().getData().get(i);
						adapterItems.add(toHourItem(dataHour));
					}

				}
			} else {
				fillPlaceholders();
			}
		} else {
			fillPlaceholders();
		}
		this.hourItems.addAll(adapterItems);
	}

	/**
	 * Adds five null rows and resets paging; the rows render as "--".
	 */
	public void fillPlaceholders() {
		this.pageIndex = 0;
		for (int i = 0; i < 5; i++) {
			this.hourItems.add(null);
		}
	}

	public void onDataSetChanged() {
		timeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H",
				context)) ? "12h" : "24h";
		temperatureUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE",
				context)) ? "F" : "C";

		// Removing the id means one request moves exactly one page; loadHourItems wraps the page
		// if it passes the end.
		if (WidgetPrefs.requestedKeys.contains(String
				.valueOf(appWidgetId))) {
			WidgetPrefs.requestedKeys.remove(String
					.valueOf(appWidgetId));
			++pageIndex;
		}
		loadHourItems();
	}

	public int getCount() {
		// Fixed at five rows, matching the page size in loadHourItems and fillPlaceholders.
		return 5;
	}

	public long getItemId(int i) {
		return i;
	}

	public RemoteViews getLoadingView() {
		// Stays null until getViewAt first runs; a null here makes the host use its default
		// loading view.
		return this.loadingView;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public boolean hasStableIds() {
		return true;
	}
}
