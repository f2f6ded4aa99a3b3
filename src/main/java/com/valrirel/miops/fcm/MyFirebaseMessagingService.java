/*
 * Turns incoming Firebase Cloud Messaging messages into a system notification. onMessageReceived
 * drops null messages and messages without a data payload. It reads the web_url data entry and, if
 * present, the notification title and body. sendNotification packs these as extras into an intent
 * for MainActivity and posts a notification that opens that activity when tapped.
 */
package com.valrirel.miops.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valrirel.miops.R;
import com.valrirel.miops.activities.MainActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        log("onMessageReceived()");

        if(remoteMessage == null){
            log("remoteMessage is null!" );
            return;
        }

        Log.d(TAG, "data: " +       remoteMessage.getData());
        // A message with no data entries is ignored even if it carries a notification part.
        if(remoteMessage.getData().size() == 0){
            log("remoteMessage size is 0" );

            return;
        }

        String webUrl =        remoteMessage.getData().get("web_url");
        Log.d(TAG, "webUrl: " + webUrl);

        // Title and body stay null when the message has no notification part, and are passed on as
        // null.
        String title = null, body = null;
        final RemoteMessage.Notification notification = remoteMessage.getNotification();
        if(notification != null){
            title =  notification.getTitle();
            body =  notification.getBody();
         }

        Log.d(TAG, "title: "  + title);
        Log.d(TAG, "body: "  + body);


        sendNotification(title, body, webUrl);

    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        log("onDeletedMessages()");
    }

    private void sendNotification(String title, String body, String webUrl) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP closes any activities above an already running MainActivity in its task
        // instead of stacking a new instance on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("title",    title);
        intent.putExtra("body",     body);
        intent.putExtra("web_url",  webUrl);

        // Request code 0 and FLAG_ONE_SHOT mean the pending intent can be fired only once;
        // FLAG_UPDATE_CURRENT gives a pending intent not yet fired this message's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);


        // Auto-cancel removes the notification once tapped; the vibration pattern is wait 500 ms,
        // vibrate 500 ms, pause 500 ms, vibrate 500 ms.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setVibrate(new long[]{500, 500, 500, 500})
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // With the fixed ID 0, each new message replaces the previous notification rather than
        // adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    private void log(final String msg){
        Log.d(TAG, msg);
    }

}
