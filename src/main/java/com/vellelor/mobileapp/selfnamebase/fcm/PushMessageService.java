/*
 * Handles Firebase Cloud Messaging callbacks. Each incoming message becomes a notification that
 * reopens the launch activity, and each changed registration token is stored and followed by a
 * topic subscription.
 */
package com.vellelor.mobileapp.selfnamebase.fcm;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.vellelor.mobileapp.selfnamebase.R;
import com.vellelor.mobileapp.selfnamebase.util.PreferenceManager;

public class PushMessageService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remote) {
        String packageName = getPackageName();
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // With CLEAR_TOP, a tap returns to an existing launch activity and closes activities
            // above it. Without a launcher activity the intent stays null.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        NotificationHelper.showNotification(this, remote, packageName + ".notification.push", intent);
    }

    @Override
    public void onNewToken(String token) {
        PreferenceManager preferenceManager = PreferenceManager.getInstance(this);
        // A token equal to the stored one is ignored. The subscription follows only a successful
        // commit.
        if (!token.equals(preferenceManager.getFcmToken())) {
            if (preferenceManager.setFcmToken(token)) {
                FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.fcm_group));
            }
        }
    }
}
