/*
 * Receives Firebase Cloud Messaging pushes, logs the sender and any data payload, and turns a
 * message's notification part into a system notification that opens MainActivity when tapped.
 * onMessageReceived extracts title and body and hands them to sendNotification, which sets up the
 * channel, builds the notification and posts it. New registration tokens are only written to the
 * debug log, and deleted-message callbacks only defer to the superclass.
 */
package com.mirero.customer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mirero.customer.R;
import com.mirero.customer.activity.MainActivity;
import com.mirero.customer.utils.LogUtil;

public class FcmFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        Log.d("new FirebaseInstanceId", token);

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        LogUtil.i("remoteMessageFrom: " + remoteMessage.getFrom());

        // The data payload is only logged; nothing from it reaches sendNotification.
        if (remoteMessage.getData().size() > 0) {
            LogUtil.i("Message data payload: " + remoteMessage.getData());
        }

        // Data-only messages stop here, so they produce no visible notification.
        if (remoteMessage.getNotification() != null) {

            LogUtil.i("Message Notification title: " + remoteMessage.getNotification().getTitle());
            LogUtil.i("Message Notification Body: " + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();

    }

    private void sendNotification(String title, String body) {

        Context context = getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        Intent resultIntent = new Intent(this, MainActivity.class);

        // From Android O a notification must name an existing channel; "wandacoach" here must
        // match the channel id given to the builder below, or the notification is not shown on
        // those versions.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /**
             * 创建 通知通道
             */
            NotificationChannel channel = new NotificationChannel("wandacoach", "channel_wandacoach", NotificationManager.IMPORTANCE_DEFAULT);
            //描述
            channel.setDescription("channel通道");
            //闪光
            channel.enableLights(false);
            //振动
            channel.enableVibration(false);
            if (notificationManager != null){
                //将通道 设置到 通知管理者里面
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent for
        // MainActivity, updating it in place rather than creating a new one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "wandacoach")
                .setTicker(title).setSmallIcon(R.drawable.station_left).setContentTitle(title).setAutoCancel(true)
                .setContentText(body).setWhen(System.currentTimeMillis());
        // From Android O, sound and vibration come from the channel settings above, which turn
        // vibration off; these defaults take effect on earlier versions.
        int defaults = Notification.DEFAULT_SOUND
                | Notification.DEFAULT_VIBRATE;
        mBuilder.setDefaults(defaults);
        Notification notification;
        mBuilder.setContentIntent(resultPendingIntent);
        notification = mBuilder.build();

        if(notificationManager != null){
            // The fixed id 0 makes each new notification replace the one shown before instead of
            // stacking.
            notificationManager.notify(0, notification);
        }

    }
}
