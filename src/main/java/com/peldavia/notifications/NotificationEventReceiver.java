/*
 * Schedules a repeating wake-up alarm that broadcasts back to this receiver, then turns each
 * broadcast into a start of NotificationIntentService while a wake lock is held. The alarm
 * delivers the start action, and the notification's delete intent delivers the delete action. Any
 * other action starts nothing. Both PendingIntents use request code 0 and differ only by action.
 */
package com.peldavia.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * This class receives the broadcasted intent creating the alarm and delegates the work to
 * the {@link NotificationIntentService}.
 */
public class NotificationEventReceiver extends WakefulBroadcastReceiver {

    private static final String ACTION_DELETE_NOTIFICATION = "ACTION_DELETE_NOTIFICATION";
    private static final String ACTION_START_NOTIFICATION_SERVICE = "ACTION_START_NOTIFICATION_SERVICE";

    /**
     * The first alarm is due now and repeats about every 3000 ms, inexactly. RTC_WAKEUP wakes the
     * device when it fires. A later call with an equal PendingIntent replaces this alarm rather
     * than adding a second one.
     */
    public static void setupCheckVerificationFile(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getStartPendingIntent(context);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                3000, alarmIntent);
    }

    private static PendingIntent getStartPendingIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_START_NOTIFICATION_SERVICE);
        // The two PendingIntents share request code 0 but have different actions, so
        // FLAG_UPDATE_CURRENT updates each one separately.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Create a PendingIntent that targets the NotificationEventReceiver **/
    public static PendingIntent getDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_DELETE_NOTIFICATION);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** This launches the NotificationIntentService **/
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Intent serviceIntent = null;
        // Calling equals on the constant keeps a null action from throwing; such a broadcast
        // leaves serviceIntent null.
        if (ACTION_START_NOTIFICATION_SERVICE.equals(action)) {
            Log.d("Convert+ShareMobile", "NotificationEventReceiver >> onReceive from alarm, starting notification service");
            serviceIntent = NotificationIntentService.createIntentStartNotificationService(context);
        } else if (ACTION_DELETE_NOTIFICATION.equals(action)) {
            Log.d("Convert+ShareMobile", "NotificationEventReceiver >> onReceive delete notification action, starting notification service to handle delete");
            serviceIntent = NotificationIntentService.createIntentDeleteNotification(context);
        }

        if (serviceIntent != null) {
            // Holds a wake lock until the service calls completeWakefulIntent with this intent,
            // which it does in the finally block of onHandleIntent.
            startWakefulService(context, serviceIntent);
        }
    }
}
