package com.vellelor.mobileapp.selfnamebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Base64;

import com.vellelor.mobileapp.selfnamebase.webkit.JsInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JsInterfaceTest {

  private static String base64(String text) {
    return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
  }

  private static String read(Context context, Uri uri) throws IOException {
    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      return out.toString();
    }
  }

  /** The files that a share chooser was started with. */
  private static List<Uri> shared(ShadowActivity shadow, String type) {
    Intent chooser = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
    assertEquals(type, send.getType());
    return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
  }

  private static void install(Context context, String packageName) {
    ShadowPackageManager packages = shadowOf(context.getPackageManager());
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    packages.installPackage(info);
    ComponentName main = new ComponentName(packageName, packageName + ".Main");
    packages.addActivityIfNotPresent(main);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    packages.addIntentFilterForActivity(main, filter);
  }

  @Test
  public void downloadSavesEachFileNotifiesAndAnswersThePage() throws IOException {
    MainActivity activity = Host.launch();
    Host.bridge(activity).download("text/plain", "download", "a.txt,b.txt", base64("first") + "," + base64("second"), "saved");
    Host.idle();

    assertEquals("javascript: saved('SAVED')", Host.web(activity).getLastEvaluatedJavascript());
    assertEquals(activity.getString(R.string.notice_download_completed), ShadowToast.getTextOfLatestToast());
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    List<Notification> notifications = shadowOf(manager).getAllNotifications();
    assertEquals(1, notifications.size());
    Notification notification = notifications.get(0);
    assertEquals(activity.getPackageName() + ".notification.download", notification.getChannelId());
    assertEquals(activity.getString(R.string.notice_download_title), notification.extras.getString(Notification.EXTRA_TITLE));
    Uri first = shadowOf(notification.contentIntent).getSavedIntent().getData();
    assertEquals("first", read(activity, first));

    // A bad Base64 entry skips only that file.
    Host.bridge(activity).download("text/plain", "share", "a.txt,b.txt,c.txt",
        base64("one") + ",not base64!," + base64("two"), null);
    List<Uri> files = shared(shadowOf(activity), "text/plain");
    assertEquals(2, files.size());
    assertEquals("one", read(activity, files.get(0)));
    assertEquals("two", read(activity, files.get(1)));
    assertEquals(1, shadowOf(manager).size());
  }

  @Test
  public void shareImagesSavesPngsAndSharesAllOfThem() throws IOException {
    MainActivity activity = Host.launch();
    Host.bridge(activity).shareImages("a.png,b.png", base64("png-a") + "," + base64("png-b"));
    List<Uri> files = shared(shadowOf(activity), "image/png");
    assertEquals(2, files.size());
    assertEquals("png-b", read(activity, files.get(1)));
  }

  @Test
  public void shareTextGoesToTheNamedAppOrAChooser() {
    MainActivity activity = Host.launch();
    ShadowActivity shadow = shadowOf(activity);
    install(activity, "com.example.talk");

    Host.bridge(activity).shareText("com.example.talk", "hello");
    Intent sent = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("com.example.talk", sent.getPackage());
    assertEquals("hello", sent.getStringExtra(Intent.EXTRA_TEXT));

    Host.bridge(activity).shareText("com.example.absent", "hello");
    assertNull(shadow.getNextStartedActivity());
    assertEquals(activity.getString(R.string.share_app_not_installed), ShadowToast.getTextOfLatestToast());

    Host.bridge(activity).shareText(null, "hello");
    Intent chooser = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("hello", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void externalAppOpenLaunchesTheAppOrItsStorePage() {
    MainActivity activity = Host.launch();
    ShadowActivity shadow = shadowOf(activity);
    install(activity, "com.example.talk");

    Host.bridge(activity).externalAppOpen("com.example.talk");
    assertEquals("com.example.talk", shadow.getNextStartedActivity().getComponent().getPackageName());

    Host.bridge(activity).externalAppOpen("com.example.absent");
    Intent store = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals("market://details?id=com.example.absent", store.getDataString());

    // With no app store either, nothing opens and the app stays up.
    shadowOf(activity.getApplication()).checkActivities(true);
    Host.bridge(activity).externalAppOpen("com.example.absent");
    assertNull(shadow.getNextStartedActivity());
  }

  @Test
  public void buildScriptEscapesTheValueAndWritesNullAsText() {
    assertEquals("javascript: cb('a-b_c. d,1')", JsInterface.buildScript("cb", "a-b_c. d,1"));
    assertEquals("javascript: cb('\\u0027\\u0029\\u003b\\u000aalert\\u0028\\u0022x\\u0022\\u0029')",
        JsInterface.buildScript("cb", "');\nalert(\"x\")"));
    assertEquals("javascript: cb('null')", JsInterface.buildScript("cb", null));
  }
}
