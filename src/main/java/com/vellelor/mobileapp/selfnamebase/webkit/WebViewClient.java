/*
 * Routes every link navigation the page starts out of the WebView. Phone links open the dialer,
 * web and market links go out as ACTION_VIEW intents, and anything else is only logged. It also
 * tells the hosting context, which must implement Listener, when a page is fully loaded. After
 * that first full load it also reports each history URL change. A page at alpha 0 fades in once
 * loaded.
 */
package com.vellelor.mobileapp.selfnamebase.webkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.annotation.RequiresApi;

public class WebViewClient extends android.webkit.WebViewClient {

    public interface Listener {
        void onPageChanged(String url);
        void onPageFinished(String url);
    }

    private final Context context;
    /**
     * Set on the first complete load and never reset, so onPageChanged stays silent until then.
     */
    private boolean finished = false;

    private static final String SCHEME_TEL = "tel";
    private static final String SCHEME_MARKET = "market";
    private static final String SCHEME_HTTP = "http";

    public WebViewClient(Context context) {
        this.context = context;
    }

    /**
     * Returns true in every case, so the WebView never follows a link itself. contains matches
     * both "http" and "https". A null scheme, as from a relative URL, falls to the log branch.
     */
    private boolean shouldOverrideUrlLoading(Uri parsed) {
        String scheme = parsed.getScheme();
        if (SCHEME_TEL.equals(scheme)) {
            Intent intent = new Intent(Intent.ACTION_DIAL, parsed);
            context.startActivity(intent);
        } else if (scheme != null && (scheme.contains(SCHEME_HTTP) || SCHEME_MARKET.equals(scheme))) {
            Intent intent = new Intent(Intent.ACTION_VIEW, parsed);
            context.startActivity(intent);
        } else {
            Log.e("FTNC-LOG", "unexpected shouldOverrideUrlLoading: " + parsed + ": " + scheme);
        }
        return true;
    }

    /**
     * Older platforms call this String overload and API 24 and later call the request overload.
     * Both funnel into the same routing.
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        return shouldOverrideUrlLoading(Uri.parse(url));
    }

    @Override
    @RequiresApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(request.getUrl());
    }

    /**
     * Only a progress of 100 notifies the listener. A view hidden at alpha 0 fades in over the
     * platform's long animation time. post queues the animation on the view's UI thread.
     */
    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        super.onPageFinished(view, url);
        int progress = view.getProgress();
        if (progress == 100) {
            ((Listener) context).onPageFinished(url);
            if (view.getAlpha() == 0.0F)
                view.post(() -> view.animate()
                        .alpha(1.0F)
                        .setDuration(view.getContext().getResources().getInteger(android.R.integer.config_longAnimTime)));
            finished = true;
        }
    }

    @Override
    public void doUpdateVisitedHistory(android.webkit.WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        if (finished) {
            ((Listener) context).onPageChanged(url);
        }
    }

    @Override
    @RequiresApi(Build.VERSION_CODES.M)
    public void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.e("FTNC-LOG", "onReceivedError: [" + error.getErrorCode() + "] " + error.getDescription() + " on " + request.getUrl());
        } else {
            Log.e("FTNC-LOG", "onReceivedError: " + error.toString() + " on " + request.getUrl());
        }
    }

    @Override
    public void onReceivedHttpError(android.webkit.WebView view, WebResourceRequest request, WebResourceResponse response) {
        super.onReceivedHttpError(view, request, response);
        // 404 responses are not logged. Other HTTP errors are logged with status code and reason
        // phrase.
        if (response.getStatusCode() != 404) {
            Log.e("FTNC-LOG", "onReceivedHttpError: [" + response.getStatusCode() + "] " + response.getReasonPhrase() + " on " + request.getUrl());
        }
    }
}
