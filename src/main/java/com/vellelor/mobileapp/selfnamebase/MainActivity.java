/*
 * Hosts the app's web content in a single screen. It opens the WebView on a deep-link path, hides
 * the splash once a page finishes, and handles requests from page scripts. Downloads and image
 * shares both go through onDownloadStart. It stores one pending DownloadDetails and gets storage
 * permission on older Android versions. startDownload then writes each base64 blob to Downloads,
 * shares the files or posts a notice, and reports back through a script callback. The back key
 * asks the page about open dialogs and drawers before navigating back, and leaving takes two
 * presses within one second.
 */
package com.vellelor.mobileapp.selfnamebase;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.firebase.messaging.RemoteMessage;
import com.vellelor.mobileapp.selfnamebase.fcm.NotificationHelper;
import com.vellelor.mobileapp.selfnamebase.util.DownloadDetails;
import com.vellelor.mobileapp.selfnamebase.webkit.JsInterface;
import com.vellelor.mobileapp.selfnamebase.webkit.WebView;
import com.vellelor.mobileapp.selfnamebase.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements WebViewClient.Listener, JsInterface.Callback {

  /**
   * Request code matched in onRequestPermissionsResult to resume a waiting download.
   */
  private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 0;

  private WebView webView;
  private FrameLayout splash;
  private Toast toast;
  /**
   * True while the loaded URL equals webview_url exactly; back then closes instead of navigating.
   */
  private Boolean isRoot = true;
  /**
   * Back presses counted by closeApplication; reset to zero one second after the first press.
   */
  private int count = 0;

  /**
   * Deep-link path handed to the WebView on its first initialize; null when launched normally.
   */
  private String linkPath;
  /**
   * The one download waiting for permission or being written; a new request replaces it, and
   * startDownload releases and clears it.
   */
  private DownloadDetails details;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    Intent intent = getIntent();
    String action = intent.getAction();
    if(Intent.ACTION_VIEW.equals(action)) {
      if (getString(R.string.url_scheme).equals(intent.getScheme())) {
        // A link relaunched from the recent-apps list is ignored, so an old deep link is not
        // opened again.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
          if (!TextUtils.isEmpty(intent.getData().getHost())) {
            linkPath = intent.getDataString().split("//")[1];
            setIntent(null);
          }
        }
      }
    }
    splash = findViewById(R.id.splash);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Only the first onStart creates and initializes the WebView; later starts after onStop reuse
    // it, so the deep link is applied once.
    if (webView == null) {
      webView = findViewById(R.id.webview);
      webView.initialize(this, linkPath);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (webView != null) {
      webView.onResume();
    }
  }

  @Override
  protected void onPause() {
    if (webView != null) {
      webView.onPause();
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // The WebView is destroyed and both fields cleared before super.onDestroy, so late script
    // callbacks and the splash animation see null and do nothing.
    if (webView != null) {
      webView.destroy();
      webView = null;
    }
    if (splash != null) {
      splash.removeAllViews();
      splash = null;
    }
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    if (webView != null) {
      // The page is asked in turn whether a dialog and then a drawer is open; true for either goes
      // to closeApplication, as does a webView cleared meanwhile.
      webView.evaluateJavascript(JsInterface.buildScript("dialogOpened", ""), result -> {
        if (!Boolean.parseBoolean(result)) {
          if (webView != null) {
            webView.evaluateJavascript(JsInterface.buildScript("drawerOpened", ""), result2 -> {
              if (Boolean.parseBoolean(result2) || webView == null) {
                closeApplication();
              } else {
                // At the root page, or with no history, the back key starts the two-press exit
                // instead of navigating.
                if(!isRoot && webView.canGoBack()) {
                  webView.goBack();
                } else {
                  closeApplication();
                }
              }
            });
          } else {
            closeApplication();
          }
        } else {
          closeApplication();
        }
      });
    } else {
      closeApplication();
    }
  }

  /*********************************************/
  /** Permission request                      **/

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE) {
      // Scans the results for the storage permission; only a grant resumes the stored download,
      // and a refusal leaves it unused.
      for (int index = 0; index < permissions.length; index++) {
        if (permissions[index].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
            startDownload();
            return;
          }
        }
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /***********************************************/
  /** WebViewClient.Listener implementations    **/

  @Override
  public void onPageFinished(String url) {
    // The visibility check makes the fade run once; later page loads find the splash already gone.
    if (splash != null && splash.getVisibility() == View.VISIBLE) {
      splash.animate()
          .alpha(0f)
          .setDuration(getResources().getInteger(android.R.integer.config_longAnimTime))
          .setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              // onDestroy may null the field before the animation ends.
              if (splash != null) {
                splash.setVisibility(View.GONE);
              }
              super.onAnimationEnd(animation);
            }
          });
    }
  }

  @Override
  public void onPageChanged(String url) {
    // Exact string match: a trailing slash or query makes the page count as non-root.
    isRoot = url.equals(getString(R.string.webview_url));
  }

  /*****************************************************/
  /** JsInterface.Callback implementations            **/

  @Override
  public void onJsResponse(String script) {
    if (webView != null) {
      // runOnUiThread lets callers on any thread reach the WebView, whose methods need the UI
      // thread.
      runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }
  }

  @Override
  public void onJsError(String message) {
    runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
  }

  @Override
  public void onDownloadStart(String type, String action, String filename, String blob, String callback) {
    details = new DownloadDetails(filename, blob);
    details.setType(type);
    details.setAction(action);
    details.setCallback(callback);
    // From Android 10 files go through MediaStore and need no storage permission. Before that,
    // writing to public Downloads needs WRITE_EXTERNAL_STORAGE, and the download waits for the
    // permission result if it is not held.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startDownload();
    } else {
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
        startDownload();
      } else {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
      }
    }
  }

  @Override
  public void onShareImages(String filename, String blob) {
    // Shares reuse the download path with action "share", so the images are saved to Downloads
    // first and then sent as URIs, with no script callback.
    onDownloadStart("image/png", "share", filename, blob, null);
  }

  @Override
  public void onShareText(String applicationId, String content) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_TEXT, content);
    intent.setType("text/*");
    if (applicationId != null) {
      // A target package with no launch intent counts as not installed and is reported as a toast.
      if (getPackageManager().getLaunchIntentForPackage(applicationId) != null) {
        intent.setPackage(applicationId);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
      } else {
        onJsError(getString(R.string.share_app_not_installed));
      }
    } else {
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
  }

  @Override
  public void onExternalAppOpen(String packageName) {
    Intent launcher = getPackageManager().getLaunchIntentForPackage(packageName);
    if (launcher != null) {
      startActivity(launcher);
    } else {
      try {
        // With no launcher entry, the store page for the package is opened instead.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
      } catch (ActivityNotFoundException e) {
        // No app store is installed either.
        e.printStackTrace();
      }
    }
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }

  /**
   * Save data in the BLOB format as a file
   */
  private void startDownload() {
    // Nothing to do if no download is waiting, as after a repeated permission result.
    if (details != null) {
      ArrayList<Uri> uris = new ArrayList<>();
      String[] filenames = details.getFilenames();
      String type = details.getType();
      // Filenames and blobs are paired by index. A failure on one file is logged and the loop
      // moves on, so the list may hold fewer URIs than names.
      for (int index = 0; index < filenames.length; index++) {
        String filename = filenames[index];
        String blob = details.getBlob(index);
        try {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            values.put(MediaStore.MediaColumns.MIME_TYPE, type);
            // IS_PENDING hides the entry from other apps until the write finishes and the flag is
            // set back to 0 below.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            ContentResolver resolver = getContentResolver();
            Uri collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
            Uri item = resolver.insert(collection, values);
            try (ParcelFileDescriptor desc = resolver.openFileDescriptor(item, "w");
                 FileOutputStream os = new FileOutputStream(desc.getFileDescriptor())) {
              os.write(Base64.decode(blob, Base64.DEFAULT));
            } catch (Exception e) {
              // The unfinished entry is removed rather than left pending.
              resolver.delete(item, null, null);
              throw e;
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(item, values, null, null);
            uris.add(item);
          } else {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(dir, filename);
            // Canonical paths resolve "..", so a name such as "../x" that lands outside Downloads
            // is refused before any write.
            if (!isInsideDirectory(dir, file)) {
              throw new IOException("Invalid file name: " + filename);
            }
            try (FileOutputStream os = new FileOutputStream(file)) {
              os.write(Base64.decode(blob, Base64.DEFAULT));
            } catch (Exception e) {
              // The partial file is removed rather than left in Downloads.
              file.delete();
              throw e;
            }
            // The share and notification get a FileProvider content URI rather than the raw path.
            Uri uri = FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID + ".fileprovider", file);
            // The media scanner takes file URIs only.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            uris.add(uri);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // When every file failed, no share, notice or callback is sent.
      if (uris.size() > 0) {
        if ("share".equals(details.getAction())) {
          startShare(uris, type);
        } else {
          // Only the first saved file is opened by the notification.
          showNotification(uris.get(0));
          Toast.makeText(this, R.string.notice_download_completed, Toast.LENGTH_SHORT).show();
        }
        if (details.hasCallback()) {
          // The page's callback is run with the argument "SAVED".
          onJsResponse(JsInterface.buildScript(details.getCallback(), "SAVED"));
        }
      }
      // The details are dropped whether or not any file was saved.
      details.release();
      details = null;
    }
  }

  /**
   * Check that a file lies within the given directory
   */
  private static boolean isInsideDirectory(File dir, File file) throws IOException {
    String base = dir.getCanonicalPath();
    String path = file.getCanonicalPath();
    // Appending the separator stops a sibling prefix from matching: with base "/sdcard/Download",
    // "/sdcard/Download2/a" fails because it does not start with "/sdcard/Download/".
    return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
  }

  /**
   * Start a share with an intent
   */
  private void startShare(ArrayList<Uri> uris, String type) {
    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // Lets the receiving app read the shared content URIs.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
    intent.setType(type);
    startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }

  /**
   * Show push notifications
   */
  private void showNotification(Uri uri) {
    // The RemoteMessage carries the download title and body into
    // NotificationHelper.showNotification.
    RemoteMessage message = new RemoteMessage.Builder("YOUR_SENDER_ID@fcm.googleapis.com")
        .addData("title", getString(R.string.notice_download_title))
        .addData("body", getString(R.string.notice_download_body))
        .build();
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The MIME type is looked up from the URI so the viewer chosen fits the file.
    intent.setDataAndType(uri, getContentResolver().getType(uri));
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    NotificationHelper.showNotification(this, message, getPackageName() + ".notification.download", intent);
  }

  /**
   * Close the application
   */
  private void closeApplication() {
    count++;
    // First press: count becomes 1, the toast shows, and count resets after 1000 ms. A second
    // press within that second makes count 2 and finishes.
    if (count < 2) {
      toast = Toast.makeText(this, R.string.notice_finish, Toast.LENGTH_SHORT);
      toast.show();
      new Handler(Looper.getMainLooper()).postDelayed(() -> count = 0, 1000);
    } else {
      if (toast != null) {
        // The hint toast is cancelled so it does not stay on screen after the activity finishes.
        toast.cancel();
        toast = null;
      }
      finish();
    }
  }

}
