/*
 * Callbacks fire on the next main-looper pass rather than after WebView draws a frame.
 */
package plus.jdai.app.stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the parts of the WebView renderer that Robolectric's ShadowWebView lacks: a frame is
 * drawn as soon as the main looper runs, and the class loader that holds the support-library glue
 * (org.chromium.support_lib_glue, also in stubs/) is the one that loads WebView.
 */
@Implements(WebView.class)
public class RendererWebView extends ShadowWebView {
    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
    }

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return WebView.class.getClassLoader();
    }
}
