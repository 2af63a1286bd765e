/*
 * Two alarms drive the notifications, and each is found again by rebuilding an equal
 * PendingIntent. The daily alarm targets AlarmService with request code DAILY_NOTIFICATION_HOUR,
 * and the ongoing one broadcasts to AlarmOngoingNotification with code 0, so cancel removes
 * exactly the alarm that was set. Showing the ongoing notification schedules the 15-minute repeat
 * and starts NotificationService at once. Cancelling stops the repeat and removes notification
 * 1122, while disabling the daily alarm removes 1100. startForegroundNotification is what a
 * service calls to go to the foreground, as ServiceLockScreen does from Android O.
 */
package com.weather.today.forecast.channel.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.bisoft.live.weather.R;
import com.weather.today.forecast.channel.receiver.AlarmOngoingNotification;
import com.weather.today.forecast.channel.service.AlarmService;
import com.weather.today.forecast.channel.service.NotificationService;

import java.util.Calendar;

/**
 * Schedules the daily notification (AlarmService) and the ongoing one (NotificationService, brought
 * back by AlarmOngoingNotification), and gives the services their foreground notice.
 */
public class NotificationHelper {

    /**
     * The hour AlarmService posts the daily notification at; it accepts minutes 0 to 5 of it.
     */
    public static final int DAILY_NOTIFICATION_HOUR = 7;

    public static void startForegroundNotification(Service service, int id) {
        Notification.Builder builder;
        // Channels exist only from Android O; creating one whose id already exists just updates
        // it, so this can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("OngoingNotifyChannel",
                    "OngoingNotifyChannel", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(service, "OngoingNotifyChannel");
        } else {
            builder = new Notification.Builder(service);
        }
        Notification notification = builder.setSmallIcon(R.drawable.ic_stat_weather)
                .setContentTitle(service.getString(R.string.app_name))
                .build();
        // startForeground needs a non-zero id; each caller passes its own, e.g. 112255 from the
        // lock-screen keeper.
        service.startForeground(id, notification);
    }

    public static void enableDailyNotification(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, DAILY_NOTIFICATION_HOUR);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Today at 07:00:00.000 local time unless that is now or past: at 09:30 the first alarm is
        // tomorrow at 07:00, at 06:59 it is today.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device; from API 19 repeating alarms are inexact, so the system may
        // deliver them somewhat late.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, getDailyIntent(context));
    }

    public static void disableDailyNotification(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // cancel matches an equal PendingIntent, so getDailyIntent must build the same one as when
        // the alarm was enabled.
        alarmManager.cancel(getDailyIntent(context));
        // Also removes a daily notification already on screen.
        NotificationManagerCompat.from(context).cancel(1100);
    }

    private static PendingIntent getDailyIntent(Context context) {
        Intent intent = new Intent(context, AlarmService.class);
        // The hour also serves as the request code below; enabling and disabling rely on it being
        // the same.
        intent.putExtra("HOUR_OF_DAY", DAILY_NOTIFICATION_HOUR);
        // AlarmService goes to the foreground in onCreate, as a service started from an alarm must
        // from Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and refreshes its
            // extras rather than making a second one.
            return PendingIntent.getForegroundService(context, DAILY_NOTIFICATION_HOUR, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return PendingIntent.getService(context, DAILY_NOTIFICATION_HOUR, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Every 15 minutes AlarmOngoingNotification starts NotificationService, which redraws the ongoing
     * notification or brings it back.
     */
    public static void prepareNotification(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Plain RTC does not wake the device, so a due alarm waits until it is awake; the first
        // run is 15 minutes out because showOngoingNotification starts the service directly.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, getOngoingIntent(context));
    }

    public static void showOngoingNotification(Context context) {
        // Scheduling with an equal PendingIntent replaces the earlier alarm, so calling this again
        // does not stack repeats.
        prepareNotification(context);
        context.startService(new Intent(context, NotificationService.class));
    }

    public static void cancelOngoingNotification(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getOngoingIntent(context));
        NotificationManagerCompat.from(context).cancel(1122);
    }

    private static PendingIntent getOngoingIntent(Context context) {
        // Request code 0 and no extras make every call yield the same PendingIntent, which is what
        // lets cancel find it.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmOngoingNotification.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
