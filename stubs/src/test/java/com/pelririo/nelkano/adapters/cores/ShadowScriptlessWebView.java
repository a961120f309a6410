package com.pelririo.nelkano.adapters.cores;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test stand-in for the WebView's JavaScript engine. Robolectric's WebView runs no script and
 * never answers evaluateJavascript; this one answers every script on the main looper with "null",
 * the value a page gives when the objects a script probes are absent.
 */
@Implements(WebView.class)
public class ShadowScriptlessWebView extends ShadowWebView {
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        // Posted, so the answer comes on a later main-looper turn; tests must idle the looper.
        if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue("null"));
    }
}
