/*
 * Supplies the daily forecast widget list with a DailyWidgetFactory built from this service and
 * the bind intent.
 */
package com.weather.today.forecast.channel.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetDailyService extends RemoteViewsService {
    public WidgetDailyService() {}

    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new DailyWidgetFactory(this, intent);
    }
}
