/*
 * Turns one Firebase push message into a system notification. showNotification copies the
 * notification payload's title and body into the data map. On API 26 and later it makes sure the
 * target channel exists through createNotificationChannel. It then builds the notification with an
 * optional tap intent and a big-picture or big-text style, and posts it. Channel settings come
 * from the notification_channels string-array resource, not from code.
 */
package com.vellelor.mobileapp.selfnamebase.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.vellelor.mobileapp.selfnamebase.R;
import com.vellelor.mobileapp.selfnamebase.webkit.NotificationChannelApi;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class NotificationHelper {

    /**
     * Every push is posted under this one id, so a new notification replaces the one still showing
     * instead of stacking beside it.
     */
    private static final int PUSH_NOTIFICATION_ID = 1234567;

    /**
     * Needs API 26 or later, which showNotification checks first. Each array entry is read as five
     * comma-separated fields: id suffix, name, description, importance and show-badge flag. For
     * the entry ".notification.push,Push,Messages,4,true" the channel id is the package name plus
     * ".notification.push", with importance 4 and badges on. If no entry matches id, no channel is
     * created. A comma inside a name or description shifts the fields, and a non-numeric
     * importance throws NumberFormatException.
     */
    public static void createNotificationChannel(Context context, NotificationManager notificationManager, String id) {
        if (notificationManager.getNotificationChannel(id) == null) {
            String[] channels = context.getResources().getStringArray(R.array.notification_channels);
            for (String str : channels) {
                String[] infos = str.split(",");
                String channelId = context.getPackageName() + infos[0];
                if (channelId.equals(id)) {
                    NotificationChannel channel = NotificationChannelApi.create(channelId, infos[1], Integer.parseInt(infos[3]));
                    channel.setDescription(infos[2]);
                    channel.setShowBadge(Boolean.parseBoolean(infos[4]));
                    notificationManager.createNotificationChannel(channel);
                    break;
                }
            }
        }
        // delete the package-wide notification channel if it still exists
        if (notificationManager.getNotificationChannel("com.vellelor.mobileapp.selfnamebase.NOTIFICATION_CHANNEL") != null) {
            notificationManager.deleteNotificationChannel("com.vellelor.mobileapp.selfnamebase.NOTIFICATION_CHANNEL");
        }
    }

    /**
     * On API 26 and later, channelId must match an entry in the notification_channels array, or
     * its channel is never created. A null intent gives a notification that opens nothing when
     * tapped.
     */
    public static void showNotification(Context context, RemoteMessage remote, String channelId, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            Map<String, String> data = remote.getData();

            RemoteMessage.Notification notification = remote.getNotification();
            // Payload title and body overwrite any "title" and "body" data keys, so the lookups
            // below serve both message kinds.
            if (notification != null) {
                data.put("title", notification.getTitle());
                data.put("body", notification.getBody());
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel(context, notificationManager, channelId);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setColor(Color.LTGRAY)
                    .setContentTitle(data.get("title"))
                    .setContentText(data.get("body"))
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis());

            // Request code 0 with FLAG_ONE_SHOT lets the intent fire at most once. From API 31 a
            // mutability flag is mandatory, hence FLAG_IMMUTABLE there.
            if (intent != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    builder = builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
                } else {
                    builder = builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT));
                }
            }

            // Before API 26 there are no channels, so importance is expressed through the
            // builder's priority instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = builder.setChannelId(channelId);
            } else {
                builder = builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            }

            // An "image" key takes precedence over "message". The style attaches itself to builder
            // in its constructor. If the URL is malformed or the download fails, the IOException
            // is only printed and the notification still posts, styled but without a picture. The
            // image is fetched on the calling thread.
            if (data.containsKey("image")) {
                try {
                    URL url = new URL(data.get("image"));
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder);
                    bigPictureStyle.setBigContentTitle(data.get("title"));
                    bigPictureStyle.setSummaryText(data.get("body"));
                    try (InputStream in = url.openConnection().getInputStream()) {
                        bigPictureStyle.bigPicture(BitmapFactory.decodeStream(in));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (data.containsKey("message")) {
                // The big-text style uses body as the summary and "message" as the expanded text.
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
                bigTextStyle.setBigContentTitle(data.get("title"));
                bigTextStyle.setSummaryText(data.get("body"));
                bigTextStyle.bigText(data.get("message"));
            }

            notificationManager.notify(PUSH_NOTIFICATION_ID, builder.build());
        }
    }
}
