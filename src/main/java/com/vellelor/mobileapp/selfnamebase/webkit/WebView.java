/*
 * WebView subclass that configures itself in initialize. It installs the package's WebViewClient
 * and WebChromeClient, and enables JavaScript and DOM storage with caching off. It also tags the
 * user agent, exposes JsInterface as "$ANDROID" and loads the start URL. destroy releases the
 * billing connection, the chrome client and the bridge before the platform teardown.
 */
package com.vellelor.mobileapp.selfnamebase.webkit;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebSettings;

import com.vellelor.mobileapp.selfnamebase.BuildConfig;
import com.vellelor.mobileapp.selfnamebase.R;
import com.vellelor.mobileapp.selfnamebase.billing.BillingStore;
import com.vellelor.mobileapp.selfnamebase.util.PreferenceManager;

public class WebView extends android.webkit.WebView {

    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;
    private BillingStore billingStore;

    public WebView(Context context) {
        super(context);
    }

    public WebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public WebView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * Timers restart before super and stop after it. Note that pauseTimers and resumeTimers act on
     * every WebView in the process, not only this one.
     */
    @Override
    public void onResume() {
        resumeTimers();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseTimers();
    }

    /**
     * The chrome client's destroy cancels any pending file callback and unregisters its launcher.
     * super.destroy runs last, after the bridge is removed.
     */
    @Override
    public void destroy() {
        if (billingStore != null) {
            billingStore.endConnection();
            billingStore = null;
        }
        if (webChromeClient != null) {
            webChromeClient.destroy();
            webChromeClient = null;
        }
        if (webViewClient != null) {
            webViewClient = null;
        }
        removeJavascriptInterface("$ANDROID");
        super.destroy();
    }

    /**
     * Must run before the activity reaches STARTED, because the WebChromeClient constructor
     * registers a result launcher. A non-empty uri is appended to the webview_url resource, so
     * "/news" gives that base plus "/news". Otherwise a stored user_id is sent as "?id=..." and
     * then deleted, so it reaches only one load.
     */
    public void initialize(Context context, String uri) {
        if (webViewClient == null) {
            webViewClient = new WebViewClient(context);
        }
        setWebViewClient(webViewClient);

        if (webChromeClient == null) {
            webChromeClient = new WebChromeClient(context);
        }
        setWebChromeClient(webChromeClient);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        String useragent = settings.getUserAgentString();
        // The suffix is " Store/", the store_name string, ",v" and the version name, for example "
        // Store/X,v1.2".
        settings.setUserAgentString(useragent + " Store/" + context.getString(R.string.store_name) + ",v" + BuildConfig.VERSION_NAME);

        billingStore = BillingStore.getInstance(context);
        addJavascriptInterface(new JsInterface(context, billingStore), "$ANDROID");

        String url = context.getString(R.string.webview_url);
        PreferenceManager preferenceManager = PreferenceManager.getInstance(context);
        if (!TextUtils.isEmpty(uri)) {
            url += uri;
        } else if (preferenceManager.has("user_id")) {
            url += "?id=" + preferenceManager.getUserId();
            preferenceManager.remove("user_id");
        }

        loadUrl(url);
    }
}
