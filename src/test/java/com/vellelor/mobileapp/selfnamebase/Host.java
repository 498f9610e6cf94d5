package com.vellelor.mobileapp.selfnamebase;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.vellelor.mobileapp.selfnamebase.billing.BillingStore;
import com.vellelor.mobileapp.selfnamebase.util.PreferenceManager;
import com.vellelor.mobileapp.selfnamebase.webkit.JsInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part in the tests: Android starting the app, the page holding $ANDROID, and
 * the Play Store when a test sets it to paid.
 */
final class Host {

  private Host() {}

  /** Starts MainActivity as Android does, without the singletons of an earlier test's app. */
  static ActivityController<MainActivity> start(Intent intent) {
    ReflectionHelpers.setStaticField(BillingStore.class, "instance", null);
    ReflectionHelpers.setStaticField(PreferenceManager.class, "instance", null);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    idle();
    return controller;
  }

  /** What the launcher starts the app with. */
  static Intent launcher() {
    return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
  }

  static MainActivity launch() {
    return start(launcher()).get();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static ShadowWebView web(MainActivity activity) {
    return shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview));
  }

  /** The object that the page sees as $ANDROID. */
  static JsInterface bridge(MainActivity activity) {
    return (JsInterface) web(activity).getJavascriptInterface("$ANDROID");
  }

  /** A Play Store that is connected: the app's BillingStore talks to this mock from now on. */
  static BillingClient paidStore(MainActivity activity) {
    BillingClient client = mock(BillingClient.class);
    when(client.isReady()).thenReturn(true);
    ReflectionHelpers.setField(BillingStore.getInstance(activity), "client", client);
    return client;
  }
}
