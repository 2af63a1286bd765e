/*
 * Gives the widget host a WidgetTransparentViewsFactory built from this service and the bind
 * intent.
 */
package com.weather.today.forecast.channel.widgets.transparent;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetTransparentDailyService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetTransparentViewsFactory(this, intent);
	}
}
