/*
 * Chrome client that logs console messages and serves page file inputs through the Activity Result
 * API. onShowFileChooser keeps the WebView's callback and launches the chooser intent. The
 * launcher's result handler hands the chosen URIs back, and destroy releases both. The other
 * overrides keep default behaviour.
 */
package com.vellelor.mobileapp.selfnamebase.webkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

public class WebChromeClient extends android.webkit.WebChromeClient {

    /**
     * At most one pending callback. WebView expects exactly one onReceiveValue per chooser
     * request, with null meaning cancelled.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private ActivityResultLauncher<Intent> fileChooserLauncher;

    /**
     * context must be an ActivityResultCaller. Registration must happen before that activity
     * reaches STARTED, so this client has to be built during setup.
     */
    public WebChromeClient(Context context) {
        fileChooserLauncher = ((ActivityResultCaller) context).registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A result other than RESULT_OK passes null, which cancels the file input. The
                    // callback is then cleared so a later result finds nothing to deliver.
                    Uri[] uris = result.getResultCode() == Activity.RESULT_OK ? FileChooserParams.parseResult(result.getResultCode(), result.getData()) : null;
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(uris);
                        filePathCallback = null;
                    }
                }
        );
    }

    public void destroy() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        if (fileChooserLauncher != null) {
            fileChooserLauncher.unregister();
            fileChooserLauncher = null;
        }
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        super.onPermissionRequest(request);
    }

    @Override
    public boolean onJsAlert(android.webkit.WebView view, String url, String message, JsResult result) {
        return super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(android.webkit.WebView view, String url, String message, JsResult result) {
        return super.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.d("FTNC-LOG", consoleMessage.message());
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public boolean onShowFileChooser(android.webkit.WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // A request arriving while one is pending first cancels the old one with null so it is not
        // left open. Returning true tells WebView the app shows the chooser.
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;
        fileChooserLauncher.launch(fileChooserParams.createIntent());
        return true;
    }
}
