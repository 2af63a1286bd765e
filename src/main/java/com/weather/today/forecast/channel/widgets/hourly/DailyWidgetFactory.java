package com.weather.today.forecast.channel.widgets.hourly;

import android.content.Context;
import android.content.Intent;

import com.bisoft.live.weather.R;
import com.weather.today.forecast.channel.widgets.WidgetPrefs;
import com.weather.today.forecast.channel.widgets.transparent.WidgetTransparentViewsFactory;

/**
 * The daily list of the solid widgets: the same five paged days as the transparent list, in the
 * rows the hourly list uses beside it.
 */
public class DailyWidgetFactory extends WidgetTransparentViewsFactory {
	private Context context;

	public DailyWidgetFactory(Context context, Intent intent) {
		super(context, intent);
		this.context = context;
	}

	@Override
	protected int getItemLayout() {
		return WidgetPrefs.isLargeResolution(context) ? R.layout.widget_daily_item_s8 : R.layout.widget_daily_item;
	}
}
