/*
 * Initializes Firebase at process start. When the stored token is empty, it fetches the messaging
 * token and saves it, and subscribes to the fcm_group topic only if the save reports success.
 */
package com.vellelor.mobileapp.selfnamebase;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.vellelor.mobileapp.selfnamebase.util.PreferenceManager;

public class VellelorNaming extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    FirebaseApp.initializeApp(this);
    PreferenceManager preferences = PreferenceManager.getInstance(this);
    String fcmToken = preferences.getFcmToken();
    // Any non-empty stored token skips the request entirely.
    if ("".equals(fcmToken)) {
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
        if (task.isSuccessful()) {
          String token = task.getResult();
          if (preferences.setFcmToken(token)) {
            FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.fcm_group));
          }
        }
      });
    }
  }

}
