package com.vellelor.mobileapp.selfnamebase;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The README's start command, not part of the default test run: Robolectric starts the app as
 * Android does (VellelorNaming, then MainActivity from the launcher intent, or from the link given
 * as -Dlink=...) and this prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

  @Test
  public void start() {
    String link = System.getProperty("link", "");
    Intent intent = link.isEmpty() ? Host.launcher() : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    MainActivity activity = Host.start(intent).get();

    WebView webView = activity.findViewById(R.id.webview);
    ShadowWebView shadow = Host.web(activity);
    System.out.println("started by:    " + intent);
    System.out.println("loaded URL:    " + shadow.getLastLoadedUrl());
    System.out.println("$ANDROID:      " + (shadow.getJavascriptInterface("$ANDROID") != null ? "attached" : "missing"));
    System.out.println("user agent:    " + webView.getSettings().getUserAgentString());
    System.out.println("toast:         " + ShadowToast.getTextOfLatestToast());
  }
}
