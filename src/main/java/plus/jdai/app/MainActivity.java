/*
 * Shows the app's web site in one WebView. Only HTTPS pages on a single host stay in the view;
 * other links go to outside apps. onCreate wires window insets, WebView settings, a chrome client
 * (progress, file picking, camera and microphone requests) and a view client (navigation, errors,
 * renderer loss), then loads or restores the page. Each page start runs a startup sequence:
 * beginStartup raises a generation counter, schedules slow and timeout messages, and polls
 * checkFirstPaint until content is drawn. showError and cancelStartup end that sequence, and late
 * callbacks drop themselves by comparing the generation they captured. The pending file callback
 * and media request live in fields, so at most one of each waits at a time.
 */
package plus.jdai.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public final class MainActivity extends Activity {
    /**
     * Request code shared with the bridge's onActivityResult, which gets the first look at every
     * activity result.
     */
    private static final int SELECT_FILES = 100;
    private static final int MEDIA_PERMISSION = 101;
    private static final String APP_HOST = "app.example";
    private static final String HOME_URL = "https://app.example/?platform=android";
    private final Handler startupHandler = new Handler(Looper.getMainLooper());
    /**
     * Raised by every cancelStartup; posted timers and polls capture it and do nothing once it has
     * moved on.
     */
    private int startupGeneration;
    private boolean awaitingFirstPaint;
    /**
     * Set only when a finished or visible page is the WebView's current URL and an in-app URL;
     * reset by each beginStartup.
     */
    private boolean documentCommitted;
    /**
     * Stays true from the first showError until the next beginStartup, so one load shows one error
     * and keeps the progress bar hidden.
     */
    private boolean pageFailed;
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Becomes null after the renderer process is lost, so every later use checks for null first.
     */
    private WebView webView;
    private ProgressBar progressBar;
    private View startupPanel;
    private TextView startupMessage;
    private View errorPanel;
    private TextView errorMessage;
    /**
     * The media request waiting on the runtime permission dialog; any other request that arrives
     * meanwhile is denied.
     */
    private PermissionRequest mediaRequest;
    private PosterBridge posterBridge;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        View root = findViewById(R.id.root);
        // Pads the root by the system bars (and, on API 30 and later, the keyboard). The insets
        // are returned unconsumed so child views still receive them.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });

        webView = findViewById(R.id.web_view);
        webView.setBackgroundColor(getColor(R.color.app_background));
        progressBar = findViewById(R.id.progress_bar);
        startupPanel = findViewById(R.id.startup_panel);
        startupMessage = findViewById(R.id.startup_message);
        errorPanel = findViewById(R.id.error_panel);
        errorMessage = findViewById(R.id.error_message);
        findViewById(R.id.retry_button).setOnClickListener(view -> {
            // A null WebView means it was torn down after renderer loss, so recreating the
            // activity is the only way to get a new one.
            if (webView == null) {
                recreate();
                return;
            }

            final String currentUrl = webView.getUrl();
            // For example, a null current URL or one on another host reloads HOME_URL instead.
            final String url = currentUrl == null || !isAppUrl(Uri.parse(currentUrl)) ? HOME_URL : currentUrl;
            webView.loadUrl(url);
        });
        findViewById(R.id.browser_button).setOnClickListener(view ->
                openExternally(Uri.parse(HOME_URL)));

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Blocks file URLs but keeps content access on, and HTTP subresources are never loaded
        // into HTTPS pages.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // Keeps the default user agent and appends a fixed token to it.
        settings.setUserAgentString(settings.getUserAgentString() + " ExampleAndroid/1.3");
        CookieManager.getInstance().setAcceptCookie(true);
        // Cookies are accepted for the page itself, but third-party cookies are refused for this
        // WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        // The bridge is built and attached before any page loads; it is told of each navigation
        // and destroyed with the WebView.
        posterBridge = new PosterBridge(this, webView);
        posterBridge.attach();

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Once a load has failed, the bar stays hidden even while progress keeps arriving,
                // e.g. 40 with pageFailed true gives GONE.
                progressBar.setVisibility(newProgress < 100 && !pageFailed ? View.VISIBLE : View.GONE);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // A chooser that is still open gets null first, so the earlier request is answered
                // before its callback is replaced.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;

                final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                final List<String> mimeTypes = new ArrayList<>();
                for (final String acceptType : params.getAcceptTypes()) {
                    // Keeps only type/subtype patterns, so extensions such as ".pdf" or blank
                    // entries are dropped.
                    if (acceptType != null && acceptType.matches("[\\w.+*-]+/[\\w.+*-]+")) {
                        mimeTypes.add(acceptType);
                    }
                }
                intent.setType(mimeTypes.size() == 1 ? mimeTypes.get(0) : "*/*");
                if (mimeTypes.size() > 1) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
                }
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivityForResult(intent, SELECT_FILES);
                } catch (ActivityNotFoundException error) {
                    // With no picker app installed, the page's callback is answered with null
                    // right away instead of staying pending.
                    finishFileSelection(null);
                    Toast.makeText(MainActivity.this, R.string.picker_unavailable,
                            Toast.LENGTH_LONG).show();
                }
                // Returning true means this activity now owns the callback and must answer it.
                return true;
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Posted to the UI thread because the handler reads the WebView and shares the
                // mediaRequest field with other UI-thread code.
                runOnUiThread(() -> requestMediaPermission(request));
            }

            @Override
            public void onPermissionRequestCanceled(final PermissionRequest request) {
                if (mediaRequest == request) mediaRequest = null;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A new page start notifies the bridge and restarts the startup sequence. It also
                // denies a pending media request, which belonged to the previous page.
                posterBridge.navigationChanged();
                beginStartup();
                if (mediaRequest != null) {
                    mediaRequest.deny();
                    mediaRequest = null;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                // Persists cookies after each page load.
                CookieManager.getInstance().flush();
                // Only the current in-app URL counts, so an earlier URL in a redirect chain or an
                // external page never marks the document committed.
                if (url.equals(view.getUrl()) && isAppUrl(Uri.parse(url))) {
                    documentCommitted = true;
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                if (url.equals(view.getUrl()) && isAppUrl(Uri.parse(url))) {
                    documentCommitted = true;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final Uri uri = request.getUrl();
                // In-app URLs load normally. Off-host main-frame links open outside, and off-host
                // subframe navigations are just blocked.
                if (isAppUrl(uri)) return false;
                if (request.isForMainFrame()) openExternally(uri);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                final Uri uri = Uri.parse(url);
                // This older overload carries no frame information, so every off-host URL is
                // opened outside.
                if (isAppUrl(uri)) return false;
                openExternally(uri);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource failures are ignored; only a failed main document shows the error
                // panel.
                if (request.isForMainFrame()) showError(R.string.load_failed);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse response) {
                // Main-frame responses with status 400 or above, e.g. 404 or 503, count as a
                // failed load.
                if (request.isForMainFrame() && response.getStatusCode() >= 400) {
                    showError(R.string.load_failed);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Certificate errors are always cancelled, never proceeded past.
                handler.cancel();
                showError(R.string.secure_connection_failed);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Everything tied to the dead WebView is answered or released before it is
                // destroyed.
                if (mediaRequest != null) {
                    mediaRequest.deny();
                    mediaRequest = null;
                }
                finishFileSelection(null);
                if (posterBridge != null) {
                    posterBridge.destroy();
                    posterBridge = null;
                }
                // The dead WebView is removed from its parent and the field nulled. The retry
                // button then recreates the activity.
                final ViewGroup parent = (ViewGroup) view.getParent();
                parent.removeView(view);
                view.destroy();
                webView = null;
                showError(R.string.page_released);
                // Returning true reports the loss as handled, so the app process is not killed
                // with the renderer.
                return true;
            }
        });

        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            final Uri uri = Uri.parse(url);
            // Only HTTPS downloads are handed to an outside app; any other scheme just shows a
            // message.
            if ("https".equalsIgnoreCase(uri.getScheme())) {
                openExternally(uri);
            } else {
                Toast.makeText(this, R.string.browser_download, Toast.LENGTH_LONG).show();
            }
        });

        // Startup begins before loading so the panel covers the blank view. restoreState returning
        // null means nothing was restored, so the home page loads.
        beginStartup();
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(HOME_URL);
        }
    }

    // Only plain HTTPS on the app host, default port and without user info counts as in-app.
    private boolean isAppUrl(Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme()) &&
                APP_HOST.equalsIgnoreCase(uri.getHost()) &&
                (uri.getPort() == -1 || uri.getPort() == 443) &&
                uri.getUserInfo() == null;
    }

    private void beginStartup() {
        // Cancelling first invalidates the previous load's timers and polls before the new
        // generation is captured below.
        cancelStartup();
        pageFailed = false;
        awaitingFirstPaint = true;
        documentCommitted = false;
        errorPanel.setVisibility(View.GONE);
        startupPanel.setVisibility(View.VISIBLE);
        startupMessage.setText(R.string.opening);
        progressBar.setVisibility(View.VISIBLE);
        final int generation = startupGeneration;
        startupHandler.postDelayed(() -> {
            // After 6 seconds without content the message changes; after 15 seconds the load is
            // treated as failed.
            if (isStartupCurrent(generation)) startupMessage.setText(R.string.slow_connection);
        }, 6_000L);
        startupHandler.postDelayed(() -> {
            if (isStartupCurrent(generation)) showError(R.string.load_timed_out);
        }, 15_000L);
        checkFirstPaint(generation);
    }

    private boolean isStartupCurrent(final int generation) {
        // For example, a timer captured at generation 3 does nothing once a new page start has
        // moved the counter to 4, or once first paint or an error has been recorded.
        return !isDestroyed() && webView != null && awaitingFirstPaint && !pageFailed &&
                generation == startupGeneration;
    }

    // Polls the page until it reports visible content, then hides the startup panel once it is drawn.
    private void checkFirstPaint(final int generation) {
        if (!isStartupCurrent(generation)) return;
        final String currentUrl = webView.getUrl();
        if (!documentCommitted || currentUrl == null || !isAppUrl(Uri.parse(currentUrl))) {
            // Waits in 150 ms steps until the view client has marked an in-app document committed.
            startupHandler.postDelayed(() -> checkFirstPaint(generation), 150L);
            return;
        }
        // The script reports true when the root element's startup data attribute says ready or
        // error, or when the watched element has height and is not display none. On the root path
        // that is the startup element; elsewhere it is main or the body.
        webView.evaluateJavascript("(function(){"
                + "var e=document.querySelector('.jy-startup');"
                + "var s=document.documentElement.dataset.jingdaoyuStartup;"
                + "if(location.pathname!=='/')e=document.querySelector('main')||document.body;"
                + "return s==='ready'||s==='error'||!!(e&&e.getBoundingClientRect().height>0"
                + "&&getComputedStyle(e).display!=='none');})()", result -> {
            if (!isStartupCurrent(generation)) return;
            // evaluateJavascript hands back a JSON-encoded value, so a script result of true
            // arrives as the string "true".
            if (!"true".equals(result)) {
                startupHandler.postDelayed(() -> checkFirstPaint(generation), 150L);
                return;
            }
            // The visual state callback fires once the DOM as it is now has been drawn. The panel
            // is hidden only then, after rechecking that the generation and URL are still current.
            webView.postVisualStateCallback(generation, new WebView.VisualStateCallback() {
                @Override
                public void onComplete(final long requestId) {
                    if (!isStartupCurrent(generation)) return;
                    final String loadedUrl = webView.getUrl();
                    if (loadedUrl != null && isAppUrl(Uri.parse(loadedUrl))) {
                        cancelStartup();
                        startupPanel.setVisibility(View.GONE);
                    }
                }
            });
        });
    }

    private void cancelStartup() {
        startupGeneration++;
        awaitingFirstPaint = false;
        // Clears every pending runnable on this handler, including timers and polls from any
        // generation.
        startupHandler.removeCallbacksAndMessages(null);
    }

    private void showError(final int messageId) {
        // Only the first error of a load is shown; beginStartup resets the flag on the next page
        // start.
        if (pageFailed) return;
        cancelStartup();
        pageFailed = true;
        // The WebView may already be gone after renderer loss, so stopping the load is
        // conditional.
        if (webView != null) webView.stopLoading();
        startupPanel.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        errorMessage.setText(messageId);
        errorPanel.setVisibility(View.VISIBLE);
    }

    private void requestMediaPermission(final PermissionRequest request) {
        // Both the requesting origin and the page now shown must be in-app; otherwise the request
        // is denied at once.
        final boolean trustedPage = webView != null && isAppUrl(request.getOrigin()) &&
                webView.getUrl() != null && isAppUrl(Uri.parse(webView.getUrl()));
        if (!trustedPage) {
            request.deny();
            return;
        }
        if (mediaRequest != null) {
            request.deny();
            return;
        }
        // Collects runtime permissions not yet held. Resources with no mapped permission add
        // nothing here and are never granted later.
        final List<String> missing = new ArrayList<>();
        for (final String resource : request.getResources()) {
            final String permission = permissionFor(resource);
            if (permission != null && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        mediaRequest = request;
        // If nothing is missing, e.g. camera already held for a video request, it is granted
        // without a dialog.
        if (missing.isEmpty()) {
            finishMediaPermission();
        } else {
            requestPermissions(missing.toArray(new String[0]), MEDIA_PERMISSION);
        }
    }

    /**
     * Maps a WebView media resource to its runtime permission, or null for any other resource.
     */
    private String permissionFor(final String resource) {
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) return Manifest.permission.CAMERA;
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) return Manifest.permission.RECORD_AUDIO;
        return null;
    }

    private void finishMediaPermission() {
        final PermissionRequest request = mediaRequest;
        // The field is cleared before anything else, so a later permission result finds nothing to
        // answer twice.
        mediaRequest = null;
        if (request == null) return;
        // The page may have changed while the system dialog was open, so the current URL is
        // checked again.
        final boolean trustedPage = webView != null && webView.getUrl() != null &&
                isAppUrl(Uri.parse(webView.getUrl()));
        if (!trustedPage) {
            request.deny();
            return;
        }
        // Grants only resources whose permission is now held; e.g. microphone allowed and camera
        // refused grants audio capture alone.
        final List<String> granted = new ArrayList<>();
        for (final String resource : request.getResources()) {
            final String permission = permissionFor(resource);
            if (permission != null && checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(resource);
            }
        }
        if (granted.isEmpty()) request.deny();
        else request.grant(granted.toArray(new String[0]));
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any media permission result, granted or refused, answers the pending web request.
        if (requestCode == MEDIA_PERMISSION) finishMediaPermission();
    }

    private void finishFileSelection(final Uri[] result) {
        // Each callback is answered once and then cleared; calls with no pending callback do
        // nothing.
        if (fileCallback == null) return;
        fileCallback.onReceiveValue(result);
        fileCallback = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The bridge gets the first look at every result; if it consumes one, file selection is
        // not touched.
        if (posterBridge != null && posterBridge.onActivityResult(requestCode, resultCode, intent)) {
            return;
        }
        if (requestCode != SELECT_FILES) return;
        Uri[] chooserResult =
                WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
        final ClipData clip = resultCode == RESULT_OK && intent != null ? intent.getClipData() : null;
        if (clip != null) {
            // Several picked documents arrive only in the clip data, which parseResult ignores.
            chooserResult = new Uri[clip.getItemCount()];
            for (int i = 0; i < chooserResult.length; i++) chooserResult[i] = clip.getItemAt(i).getUri();
        }
        final List<Uri> selected = new ArrayList<>();
        if (chooserResult != null) {
            for (final Uri uri : chooserResult) {
                // Only content URIs are passed to the page. An empty selection becomes null, which
                // the page sees as a cancelled pick.
                if (uri != null && "content".equals(uri.getScheme())) selected.add(uri);
            }
        }
        finishFileSelection(selected.isEmpty() ? null : selected.toArray(new Uri[0]));
    }

    private void openExternally(Uri uri) {
        final String scheme = uri.getScheme();
        // Only HTTPS, mail, phone and three fixed app schemes may leave the app; any other scheme
        // shows a message.
        if (!"https".equalsIgnoreCase(scheme) && !"mailto".equalsIgnoreCase(scheme) &&
                !"tel".equalsIgnoreCase(scheme) && !"weixin".equalsIgnoreCase(scheme) &&
                !"alipays".equalsIgnoreCase(scheme) && !"alipay".equalsIgnoreCase(scheme)) {
            Toast.makeText(this, R.string.cannot_open_link, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            final Intent intent = new Intent(
                    "tel".equalsIgnoreCase(scheme) ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException error) {
            Toast.makeText(this, R.string.cannot_open_link, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        // Cookies are written to storage before the activity may be stopped, and page timers are
        // paused.
        CookieManager.getInstance().flush();
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history so onCreate can restore it instead of reloading the home page.
        if (webView != null) webView.saveState(outState);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and leaves the activity only when none
        // remains.
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Tears down in order: the bridge, startup timers, the file callback and the media request
        // are all answered or released before the WebView is destroyed.
        if (posterBridge != null) posterBridge.destroy();
        cancelStartup();
        finishFileSelection(null);
        if (mediaRequest != null) {
            mediaRequest.deny();
            mediaRequest = null;
        }
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

}
