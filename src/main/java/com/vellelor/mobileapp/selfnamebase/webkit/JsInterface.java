/*
 * Bridge object that WebView registers as the JavaScript global "$ANDROID". Billing calls go to
 * BillingStore together with the page's callback name. Download, share and app-open calls go to
 * the hosting context, which must implement Callback. buildScript formats a javascript: URL that
 * calls a page function with one escaped string argument.
 */
package com.vellelor.mobileapp.selfnamebase.webkit;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.vellelor.mobileapp.selfnamebase.billing.BillingStore;

public class JsInterface {

    public interface Callback {
        void onJsError(String message);
        void onJsResponse(String script);
        void onDownloadStart(String type, String action, String filenames, String blobs, String callback);
        void onShareImages(String name, String images);
        void onShareText(String name, String text);
        void onExternalAppOpen(String packageName);
    }

    private final Context context;
    private final BillingStore billingStore;

    public static String buildScript(String callback, String argument) {
        // callback is inserted as is and must be a plain JS function name. argument becomes a
        // single-quoted literal; null becomes the text "null".
        return String.format("javascript: %s('%s')", callback, escapeJsString(String.valueOf(argument)));
    }

    private static String escapeJsString(String value) {
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ' || c == '_' || c == '-' || c == '.' || c == ',') {
                builder.append(c);
            } else {
                builder.append(String.format("\\u%04x", (int) c));
            }
        }
        return builder.toString();
    }

    public JsInterface(Context context, BillingStore billingStore) {
        this.context = context;
        this.billingStore = billingStore;
    }

    /**
     * JavascriptInterface methods are called on a WebView background thread, not the main thread.
     */
    @JavascriptInterface
    public void purchase(String data, String callback) {
        billingStore.purchaseAsync(data, callback);
    }

    @JavascriptInterface
    public void consume(String purchaseToken, String callback) {
        billingStore.consumeAsync(purchaseToken, callback);
    }

    /**
     * The cast throws ClassCastException if the context does not implement Callback. Arguments are
     * passed on unchanged.
     */
    @JavascriptInterface
    public void download(String type, String action, String filenames, String blobs, String callback) {
        ((Callback) context).onDownloadStart(type, action, filenames, blobs, callback);
    }

    @JavascriptInterface
    public void shareImages(String name, String images) {
        ((Callback) context).onShareImages(name, images);
    }

    @JavascriptInterface
    public void shareText(String name, String text) {
        ((Callback) context).onShareText(name, text);
    }

    @JavascriptInterface
    public void externalAppOpen(String packageName) {
        ((Callback) context).onExternalAppOpen(packageName);
    }
}
