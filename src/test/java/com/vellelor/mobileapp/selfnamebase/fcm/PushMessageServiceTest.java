/*
 * Drives the FCM service directly under Robolectric. Messages built from bundles go to
 * onMessageReceived, and the resulting channel and notification are read back from the shadow
 * NotificationManager. onNewToken is checked against a statically mocked FirebaseMessaging and the
 * stored preferences.
 */
package com.vellelor.mobileapp.selfnamebase.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.vellelor.mobileapp.selfnamebase.MainActivity;
import com.vellelor.mobileapp.selfnamebase.util.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushMessageServiceTest {

  private PushMessageService service;
  private NotificationManager manager;

  @Before
  public void setUp() {
    // Clears the PreferenceManager singleton so that a token saved by another test cannot make
    // onNewToken see an unchanged token.
    ReflectionHelpers.setStaticField(PreferenceManager.class, "instance", null);
    service = Robolectric.setupService(PushMessageService.class);
    manager = service.getSystemService(NotificationManager.class);
  }

  /** A message as FCM hands it over: data keys, and a notification payload when notification is set. */
  private static RemoteMessage message(boolean notification, String... data) {
    Bundle bundle = new Bundle();
    // data is read as key and value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < data.length; i += 2) {
      bundle.putString(data[i], data[i + 1]);
    }
    if (notification) {
      // The gcm.n keys form the notification payload that RemoteMessage exposes through
      // getNotification, and gcm.n.e marks it present.
      bundle.putString("gcm.n.e", "1");
      bundle.putString("gcm.n.title", "payload title");
      bundle.putString("gcm.n.body", "payload body");
    }
    return new RemoteMessage(bundle);
  }

  @Test
  public void pushPostsOnItsChannelWithBigTextAndOpensTheApp() {
    // A channel under the older id exists before the push, so the assertion below shows that the
    // service deletes it.
    String old = "com.vellelor.mobileapp.selfnamebase.NOTIFICATION_CHANNEL";
    manager.createNotificationChannel(new NotificationChannel(old, "old", NotificationManager.IMPORTANCE_DEFAULT));

    // title becomes the notification title, and message rather than body becomes the expanded big
    // text.
    service.onMessageReceived(message(false, "title", "Hi", "body", "short", "message", "the whole text"));

    // The channel id is derived from the package name and is created with high importance on the
    // first push.
    String channelId = service.getPackageName() + ".notification.push";
    NotificationChannel channel = manager.getNotificationChannel(channelId);
    assertEquals("알림", channel.getName());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    assertNull(manager.getNotificationChannel(old));
    Notification notification = shadowOf(manager).getAllNotifications().get(0);
    assertEquals(channelId, notification.getChannelId());
    assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("the whole text", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    assertEquals(MainActivity.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void notificationPayloadWinsAndAnImageShowsAsBigPicture() throws IOException {
    File image = File.createTempFile("push", ".png");
    try (FileOutputStream out = new FileOutputStream(image)) {
      // Writes a real 4x4 PNG so that the image can be decoded from its file URI.
      Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    service.onMessageReceived(message(true, "title", "data title", "image", image.toURI().toString()));

    Notification notification = shadowOf(manager).getAllNotifications().get(0);
    // The payload's title and body take the place of the data title.
    assertEquals("payload title", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("payload body", notification.extras.getString(Notification.EXTRA_TEXT));
    assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
  }

  @Test
  public void newTokenIsSavedAndSubscribedOnceItChanges() {
    FirebaseMessaging messaging = mock(FirebaseMessaging.class);
    try (MockedStatic<FirebaseMessaging> firebase = Mockito.mockStatic(FirebaseMessaging.class)) {
      firebase.when(FirebaseMessaging::getInstance).thenReturn(messaging);
      service.onNewToken("token-2");
      assertEquals("token-2", PreferenceManager.getInstance(service).getFcmToken());
      verify(messaging).subscribeToTopic("selfnamebase");

      // The same token again calls nothing more on FirebaseMessaging, so saving and subscribing
      // happen only when the token changes.
      service.onNewToken("token-2");
      verifyNoMoreInteractions(messaging);
    }
  }
}
