/*
 * Tests the push handler by building RemoteMessage objects from Bundles, as FCM delivers them, and
 * passing them straight to onMessageReceived on a service made by Robolectric. What the service
 * posts is read back from the NotificationManager shadow. A message with notification keys must be
 * posted on its channel with a tap target, and a message with only data keys must post nothing.
 */
package com.mirero.customer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.mirero.customer.R;
import com.mirero.customer.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pushes as FCM hands them to the app's messaging service. */
@RunWith(RobolectricTestRunner.class)
public class FcmFirebaseMessagingServiceTest {
    /**
     * Created once per test instance; create runs the service's onCreate.
     */
    private final FcmFirebaseMessagingService service = Robolectric.buildService(FcmFirebaseMessagingService.class).create().get();
    private final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);

    /** A message as FCM delivers it: a Bundle of string keys and values. */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "000000000000");
        // Arguments are read as key and value pairs; an odd count throws at the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage(bundle);
    }

    @Test
    public void notificationMessageIsShownOnTheChannelAndOpensTheMainPage() {
        // gcm.n.e set to 1 marks the bundle as a notification message, so its gcm.notification
        // title and body are used; route stays a data key.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.notification.title", "Bus 12 boards now",
                "gcm.notification.body", "Gate 4", "route", "12"));

        // Looked up by id 0, the id the service posts under.
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("wandacoach", shown.getChannelId());
        assertNotNull(manager.getNotificationChannel("wandacoach"));
        assertEquals("Bus 12 boards now", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Gate 4", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.station_left, shown.getSmallIcon().getResId());
        // The tap PendingIntent's saved Intent must name MainActivity.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void dataOnlyMessageShowsNothing() {
        service.onMessageReceived(message("route", "12", "type", "delay"));
        // Without the notification flag, nothing is posted.
        assertEquals(0, shadowOf(manager).size());
    }
}
