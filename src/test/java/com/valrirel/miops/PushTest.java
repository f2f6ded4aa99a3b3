/*
 * Tests that the Firebase messaging service turns a message with a web_url into a notification,
 * and that the notification's intent opens MainActivity with title, body and web_url extras. When
 * started from that intent, MainActivity must in turn start an ACTION_VIEW intent for the URL.
 * receive() delivers a message to a service set up by Robolectric and returns the notification
 * manager to inspect.
 */
package com.valrirel.miops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.valrirel.miops.activities.MainActivity;
import com.valrirel.miops.fcm.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

/** A push message becomes a notification that opens MainActivity, which opens the message's web_url. */
public class PushTest extends AppTest {

    private static final String URL = "https://example.com/news";

    private NotificationManager receive(RemoteMessage message) {
        // Each call sets up a new service instance before delivering the message.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void messageWithDataBecomesANotificationThatOpensItsUrl() {
        NotificationManager manager = receive(new RemoteMessage(Collections.singletonMap("web_url", URL), "News", "Read it"));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        // The saved intent is what the notification would fire when tapped.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("News", intent.getStringExtra("title"));
        assertEquals("Read it", intent.getStringExtra("body"));
        assertEquals(URL, intent.getStringExtra("web_url"));

        // Starting MainActivity with the saved intent stands in for the user tapping the
        // notification.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The next started activity must be a view of the message's URL.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(URL, opened.getDataString());
    }

    @Test
    public void aSecondMessageOpensItsOwnUrl() {
        receive(new RemoteMessage(Collections.singletonMap("web_url", URL), "News", "Read it"));
        NotificationManager manager = receive(new RemoteMessage(Collections.singletonMap("web_url", URL + "/2"), "More", "Read this"));
        // The notification at index 0 must carry the second message's title and URL, not the
        // first's.
        Intent intent = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("More", intent.getStringExtra("title"));
        assertEquals(URL + "/2", intent.getStringExtra("web_url"));
    }

    @Test
    public void messageWithoutDataMakesNoNotification() {
        // Title and body alone, with no data, must produce no notification.
        NotificationManager manager = receive(new RemoteMessage(Collections.<String, String>emptyMap(), "News", "Read it"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
