package com.peldavia.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.peldavia.AppTest;
import com.peldavia.VerificationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alarm set once connected starts the notification service, which tells of documents
 * waiting for verification once per set.
 */
public class NotificationTest extends AppTest {

    /**
     * Fires the alarm as the system would and lets the service it starts do its work, which is
     * done when onHandleIntent returns and the receiver's wake lock is released.
     */
    private List<Notification> alarm(Intent alarm) {
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.cancelAll();
        new NotificationEventReceiver().onReceive(app(), alarm);
        Intent started = shadowOf(app()).getNextStartedService();
        NotificationIntentService service = Robolectric.buildIntentService(NotificationIntentService.class, started).create().get();
        service.onHandleIntent(started);
        return shadowOf(notifications).getAllNotifications();
    }

    @Test
    public void newDocumentsNotifyOncePerSet() throws Exception {
        writeSettings("demo", "demo");
        startApp();
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(scheduled);
        Intent alarm = shadowOf(scheduled.operation).getSavedIntent();

        List<Notification> shown = alarm(alarm);
        assertEquals(1, shown.size());
        assertEquals("New document", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals(VerificationActivity.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        assertEquals(0, alarm(alarm).size());

        File added = new File(data, "verification/queue/doc-0003");
        added.mkdirs();
        Files.write(new File(added, "document.json").toPath(), "{\"workflowId\": \"1\", \"fileName\": \"late.pdf\"}".getBytes());
        assertEquals(1, alarm(alarm).size());
    }
}
