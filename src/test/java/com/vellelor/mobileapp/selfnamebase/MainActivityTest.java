/*
 * Runs MainActivity and the app's start-up under Robolectric and checks how the WebView host
 * behaves. The tests cover the URL loaded for launcher and link intents, the user agent and the
 * $ANDROID bridge, and FCM token handling. They also cover splash and back-press behaviour, links
 * and file choosers handed outside, and clean-up on destroy. The app's WebViewClient and
 * WebChromeClient are fetched from the shadow WebView and called directly in place of the engine.
 * Back presses are completed by feeding the page's JavaScript answers through back(). The
 * FileChooserParams shadow and engine() supply what Robolectric's WebView lacks.
 */
package com.vellelor.mobileapp.selfnamebase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.vellelor.mobileapp.selfnamebase.util.PreferenceManager;
import com.vellelor.mobileapp.selfnamebase.webkit.WebChromeClient;
import com.vellelor.mobileapp.selfnamebase.webkit.WebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowFileChooserParams.class)
public class MainActivityTest {

  /**
   * The root the app loads; every expected URL below is built from it.
   */
  private static final String URL = "http://localhost:8080/";

  /** The WebView engine's part, which Robolectric lacks: a picked file's URI. */
  @Implements(android.webkit.WebChromeClient.FileChooserParams.class)
  public static class ShadowFileChooserParams {
    /**
     * Turns a chooser result into a one-element array holding the result intent's data URI.
     */
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
      return new Uri[] {data.getData()};
    }
  }

  /** The engine's view of the page: Robolectric's WebView reports no load progress. */
  private static android.webkit.WebView engine(Context context, int progress) {
    // An anonymous subclass fixes getProgress for the app's client. Progress 80 counts as a
    // partial load and 100 as a full one, as the splash test shows.
    return new android.webkit.WebView(context) {
      @Override
      public int getProgress() {
        return progress;
      }
    };
  }

  @Test
  public void launcherLoadsSiteWithBridgeUserAgentAndStoredUserIdOnce() {
    Context app = RuntimeEnvironment.getApplication();
    // Writes the id into the preferences file the app reads, committed synchronously so it is
    // there before launch.
    app.getSharedPreferences(app.getString(R.string.preference_name), Context.MODE_PRIVATE)
        .edit().putString("user_id", "u7").commit();
    MainActivity activity = Host.launch();
    ShadowWebView web = Host.web(activity);
    assertEquals(URL + "?id=u7", web.getLastLoadedUrl());
    assertNotNull(Host.bridge(activity));
    assertTrue(((android.webkit.WebView) activity.findViewById(R.id.webview)).getSettings()
        .getUserAgentString().endsWith(" Store/google,v3.1.3"));
    // The Play Store is absent: billing answers unavailable, which is unpaid.
    assertEquals("구매 처리를 진행할 수 없습니다. [3]", ShadowToast.getTextOfLatestToast());

    // A second launch loads the bare root even though Host.launch dropped the PreferenceManager
    // singleton, so the stored id serves one load only.
    assertEquals(URL, Host.web(Host.launch()).getLastLoadedUrl());
  }

  @Test
  public void startAsksForFcmTokenOnlyWhenNoneIsStoredThenSubscribes() {
    VellelorNaming app = (VellelorNaming) RuntimeEnvironment.getApplication();
    FirebaseMessaging messaging = mock(FirebaseMessaging.class);
    when(messaging.getToken()).thenReturn(Tasks.forResult("token-1"));
    // The static mock exists only inside this block; getInstance returns it, so onCreate reaches
    // no real Firebase.
    try (MockedStatic<FirebaseMessaging> firebase = Mockito.mockStatic(FirebaseMessaging.class)) {
      firebase.when(FirebaseMessaging::getInstance).thenReturn(messaging);
      // Drops any cached preferences object, so the token read below comes from what onCreate
      // stored.
      ReflectionHelpers.setStaticField(PreferenceManager.class, "instance", null);
      app.onCreate();
      Host.idle();
      assertEquals("token-1", PreferenceManager.getInstance(app).getFcmToken());
      verify(messaging).subscribeToTopic("selfnamebase");

      // With token-1 stored, a second start must not ask again; verify without a count means
      // exactly one getToken call in all.
      app.onCreate();
      Host.idle();
      verify(messaging).getToken();
    }
  }

  @Test
  public void linkLoadsItsPathUnlessRelaunchedFromHistory() {
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("selfnamebase://event/list?page=2"));
    assertEquals(URL + "event/list?page=2", Host.web(Host.start(link).get()).getLastLoadedUrl());

    // The same link replayed from recent apps is ignored, and the root loads.
    link.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
    assertEquals(URL, Host.web(Host.start(link).get()).getLastLoadedUrl());
  }

  @Test
  public void fullLoadFadesSplashOutAndStartsPageTracking() {
    MainActivity activity = Host.launch();
    WebViewClient client = (WebViewClient) Host.web(activity).getWebViewClient();
    View splash = activity.findViewById(R.id.splash);

    // Progress 80 is not a full load, so after 2 s the splash is still visible.
    client.onPageFinished(engine(activity, 80), URL);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(View.VISIBLE, splash.getVisibility());
    // Before the first full load a page change is not tracked: the page still counts as root.
    client.doUpdateVisitedHistory(engine(activity, 80), URL + "a", false);
    Host.web(activity).setCanGoBack(true);
    back(activity, "false", "false");
    assertEquals(0, Host.web(activity).getGoBackInvocations());

    // At progress 100 the splash is gone within 2 s. From then on history updates are tracked, so
    // the same back press now goes back once.
    client.onPageFinished(engine(activity, 100), URL);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(View.GONE, splash.getVisibility());
    client.doUpdateVisitedHistory(engine(activity, 100), URL + "a", false);
    back(activity, "false", "false");
    assertEquals(1, Host.web(activity).getGoBackInvocations());
  }

  /** Presses back and answers the page's questions in turn, as the page would. */
  private static void back(MainActivity activity, String... answers) {
    ShadowWebView web = Host.web(activity);
    activity.onBackPressed();
    // The app asks dialogOpened first and drawerOpened second. Each answer goes to the callback of
    // the script just evaluated, so answers must follow that order and may stop early.
    String[] questions = {"dialogOpened", "drawerOpened"};
    for (int i = 0; i < answers.length; i++) {
      assertTrue(web.getLastEvaluatedJavascript().contains(questions[i]));
      ValueCallback<String> callback = web.getLastEvaluatedJavascriptCallback();
      callback.onReceiveValue(answers[i]);
    }
  }

  @Test
  public void backGoesBackOnlyWhenNothingIsOpenElseTwoPressesFinish() {
    MainActivity activity = Host.launch();
    String notice = activity.getString(R.string.notice_finish);
    ShadowWebView web = Host.web(activity);
    WebViewClient client = (WebViewClient) web.getWebViewClient();
    // canGoBack is set on the shadow because Robolectric keeps no real history.
    web.setCanGoBack(true);
    client.onPageFinished(engine(activity, 100), URL);
    client.doUpdateVisitedHistory(engine(activity, 100), URL + "b", false);

    ShadowToast.reset();
    // With a dialog reported open, the press shows notice_finish and does not go back.
    back(activity, "true");
    assertEquals(notice, ShadowToast.getTextOfLatestToast());
    // Waiting 1.1 s moves past the 1 s window, so the next press is not taken as a quick second
    // press.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    ShadowToast.reset();
    // A drawer reported open is handled the same way, with no goBack.
    back(activity, "false", "true");
    assertEquals(notice, ShadowToast.getTextOfLatestToast());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    assertEquals(0, web.getGoBackInvocations());
    // With nothing open on a tracked page, the press goes back.
    back(activity, "false", "false");
    assertEquals(1, web.getGoBackInvocations());

    // On the root page: the first press warns, a second after 1 s warns again, then one within 1 s finishes.
    client.doUpdateVisitedHistory(engine(activity, 100), URL, false);
    ShadowToast.reset();
    back(activity, "false", "false");
    assertEquals(1, ShadowToast.shownToastCount());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    back(activity, "false", "false");
    assertEquals(2, ShadowToast.shownToastCount());
    assertFalse(activity.isFinishing());
    back(activity, "false", "false");
    assertTrue(activity.isFinishing());
    assertEquals(1, web.getGoBackInvocations());
  }

  @Test
  public void linksOpenOutsideAndNeverNavigateInside() {
    MainActivity activity = Host.launch();
    WebViewClient client = (WebViewClient) Host.web(activity).getWebViewClient();
    ShadowActivity shadow = shadowOf(activity);
    String[][] cases = {
        {"tel:0212345678", Intent.ACTION_DIAL},
        {"https://example.com/a", Intent.ACTION_VIEW},
        {"market://details?id=x.y", Intent.ACTION_VIEW},
        {"intent://scan", null},
    };
    for (String[] c : cases) {
      WebResourceRequest request = mock(WebResourceRequest.class);
      when(request.getUrl()).thenReturn(Uri.parse(c[0]));
      // Every case returns true, so the WebView itself never navigates to the link.
      assertTrue(client.shouldOverrideUrlLoading(null, request));
      Intent started = shadow.getNextStartedActivity();
      if (c[1] == null) {
        assertNull(started);
      } else {
        assertEquals(c[1], started.getAction());
        assertEquals(c[0], started.getDataString());
      }
    }
    // The WebView still shows the root, confirming that no link loaded inside.
    assertEquals(URL, Host.web(activity).getLastLoadedUrl());
  }

  @Test
  public void fileChooserHandsPickedFilesOrNullBackToThePage() {
    ActivityController<MainActivity> controller = Host.start(Host.launcher());
    MainActivity activity = controller.get();
    WebChromeClient chrome = (WebChromeClient) Host.web(activity).getWebChromeClient();
    android.webkit.WebChromeClient.FileChooserParams params = mock(android.webkit.WebChromeClient.FileChooserParams.class);
    when(params.createIntent()).thenReturn(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));
    List<Uri[]> page = new ArrayList<>();
    ShadowActivity shadow = shadowOf(activity);
    Uri picked = Uri.parse("content://media/external/file/7");

    // The callback is page::add, so each answer the app gives is recorded in order, null included.
    assertTrue(chrome.onShowFileChooser(null, page::add, params));
    Intent chooser = shadow.getNextStartedActivityForResult().intent;
    // An OK result passes through the shadow parseResult, giving the picked URI.
    shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
    assertArrayEquals(new Uri[] {picked}, page.get(0));

    chrome.onShowFileChooser(null, page::add, params);
    // A cancelled result with no data answers null.
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertNull(page.get(1));

    // A second chooser cancels the first; closing the app answers the one still pending.
    chrome.onShowFileChooser(null, page::add, params);
    // The second call answers the first, still pending callback with null before starting its own
    // chooser.
    chrome.onShowFileChooser(null, page::add, params);
    assertEquals(3, page.size());
    assertNull(page.get(2));
    // Destroying the activity answers the chooser still pending with null.
    controller.destroy();
    assertEquals(4, page.size());
    assertNull(page.get(3));
  }

  @Test
  public void pauseResumeReachWebViewAndCloseEndsBillingAndRemovesBridge() {
    ActivityController<MainActivity> controller = Host.start(Host.launcher());
    ShadowWebView web = Host.web(controller.get());
    // The mock client is installed after start so that endConnection can be verified.
    com.android.billingclient.api.BillingClient client = Host.paidStore(controller.get());
    controller.pause();
    assertTrue(web.wasOnPauseCalled());
    controller.resume();
    assertTrue(web.wasOnResumeCalled());
    // Pausing and resuming keep the billing connection; only destroy ends it.
    verify(client, never()).endConnection();
    controller.pause().stop().destroy();
    verify(client).endConnection();
    assertTrue(web.wasDestroyCalled());
    // On destroy the bridge is removed from the WebView.
    assertNull(web.getJavascriptInterface("$ANDROID"));
  }
}
