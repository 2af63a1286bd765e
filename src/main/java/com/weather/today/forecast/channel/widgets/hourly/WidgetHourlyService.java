/*
 * Gives the hourly forecast widget list a new HourlyWidgetFactory created from this service and
 * the bind intent.
 */
package com.weather.today.forecast.channel.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetHourlyService extends RemoteViewsService {

    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent
        intent) {
        return new HourlyWidgetFactory(this, intent);
    }

}
