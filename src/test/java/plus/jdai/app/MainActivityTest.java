/*
 * Drives MainActivity under Robolectric by taking the WebViewClient and WebChromeClient it
 * installed from the WebView shadow and calling their callbacks directly, the way a page load
 * would. Each test starts from the fresh, fully set-up activity that launch() builds. The helpers
 * read panel visibility and text, advance the main looper's clock so the activity's delayed polls
 * and timers fire, and consume the intents it starts. Media, Chooser and Picked imitate the
 * platform's permission request, chooser parameters and chooser callback, and record every answer.
 * The tests use them to check that each pending request is settled exactly once: on answer, on
 * navigation, on a renderer crash or on destroy.
 */
package plus.jdai.app;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the page through the callbacks that MainActivity gives its WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Loaded at launch and used as the fallback page. Its host, app.example, is the one the
     * activity treats as its own: links there stay in the WebView and others leave.
     */
    static final String HOME = "https://app.example/?platform=android";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;

    @Before
    public void launch() {
        // setup() runs create, start and resume, so every test begins after HOME was loaded and
        // the startup timers were scheduled on the paused main looper.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.web_view);
    }

    /**
     * The shadow returns the client the activity set on this WebView, so tests can call its
     * callbacks without loading real pages.
     */
    WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    WebChromeClient chrome() {
        return shadowOf(webView).getWebChromeClient();
    }

    String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Passes only when the error panel has replaced the startup panel and shows exactly the given
     * string resource.
     */
    void assertError(int message) {
        assertTrue(visible(R.id.error_panel));
        assertFalse(visible(R.id.startup_panel));
        assertEquals(activity.getString(message), shown(R.id.error_message));
    }

    /**
     * Advances the main looper's clock by millis and runs every task due by then; the activity's
     * delayed polls and timeouts fire only through this.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Removes the next started intent from the shadow's queue, so null means nothing was started
     * since the previous call.
     */
    Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Only the URL and the main-frame flag vary; the rest describe a plain GET with a gesture, no
     * redirect and no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * A response with the given status code and no headers or body, enough for
     * onReceivedHttpError.
     */
    static WebResourceResponse status(int code) {
        return new WebResourceResponse("text/html", "utf-8", code, "Status", null, null);
    }

    /** A page's request for camera and microphone, recording the answer. */
    static class Media extends PermissionRequest {
        final String origin;
        final String[] resources;
        /**
         * Stays null until grant is called, then holds exactly the resources granted.
         */
        String[] granted;
        boolean denied;

        Media(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return resources; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    /**
     * Mode 0 is MODE_OPEN, capture is off and createIntent gives null, so the picker intent the
     * tests inspect is one the activity builds itself.
     */
    static class Chooser extends WebChromeClient.FileChooserParams {
        final int mode;
        final String[] types;

        Chooser(int mode, String... types) {
            this.mode = mode;
            this.types = types;
        }

        public int getMode() { return mode; }
        public String[] getAcceptTypes() { return types; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return null; }
    }

    /** Records what the page's file chooser callback receives. */
    static class Picked implements ValueCallback<Uri[]> {
        int calls;
        Uri[] value;

        /**
         * Counting calls lets assertAnsweredNull catch a callback answered twice as well as one
         * never answered.
         */
        public void onReceiveValue(Uri[] value) {
            calls++;
            this.value = value;
        }

        void assertAnsweredNull() {
            assertEquals(1, calls);
            assertNull(value);
        }
    }

    /** Leaves a camera or microphone request and a file chooser waiting for an answer. */
    void leavePending(Media media, Picked picked) {
        // Neither fake is answered here, and no permission result is delivered, so both stay open
        // for a crash or destroy to settle.
        chrome().onPermissionRequest(media);
        chrome().onShowFileChooser(webView, picked, new Chooser(0, "image/*"));
    }

    static void assertAnswered(Media media, Picked picked) {
        assertTrue(media.denied);
        picked.assertAnsweredNull();
    }

    /**
     * The user agent is checked only at its end, so whatever precedes the space-led app marker may
     * vary.
     */
    @Test
    public void startLoadsHomeAndShowsOpening() {
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getUserAgentString().endsWith(" ExampleAndroid/1.3"));
        assertTrue(visible(R.id.startup_panel));
        assertEquals(activity.getString(R.string.opening), shown(R.id.startup_message));
    }

    /**
     * About 200 ms after the load the activity evaluates a script and keeps the startup panel
     * while it answers "false", issuing a fresh callback on each tick. A page start between
     * issuing and answering makes a late "true" count for nothing. Only after onPageCommitVisible
     * does a poll's "true" hide the panel.
     */
    @Test
    public void startupPanelHidesOnceTheAppPageReportsContentAndIsDrawn() {
        // Makes the shadow run the page-start and page-finish callbacks on the next loadUrl, as a
        // real successful load would.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl(HOME);
        idle(200);
        ValueCallback<String> first = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        first.onReceiveValue("false");
        idle(200);
        assertTrue(visible(R.id.startup_panel));
        ValueCallback<String> stale = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        // A different callback object shows the activity polled again rather than reusing the
        // first evaluation.
        assertNotSame(first, stale);
        client().onPageStarted(webView, HOME, null);
        stale.onReceiveValue("true");
        // idle(0) runs whatever the answer posted without moving the clock, so the check below
        // sees its effect.
        idle(0);
        assertTrue(visible(R.id.startup_panel));

        client().onPageCommitVisible(webView, HOME);
        // Lets the next poll fire after the commit; its callback is answered below.
        idle(200);
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        idle(0);
        assertFalse(visible(R.id.startup_panel));
        assertFalse(visible(R.id.error_panel));
    }

    /**
     * The slow notice shows by 6.1 s. After the restart at onPageStarted, 10 s more bring the
     * notice back but no error, and 5.1 s later the timeout fires, so it lies between 10 and 15.1
     * s from the latest page start. Had it been counted from launch, it would have fired by 15.1
     * s, before the 16.1 s at which no error is seen.
     */
    @Test
    public void slowStartShowsNoticeThenTimesOutAndPageStartResetsBoth() {
        idle(6_100);
        assertEquals(activity.getString(R.string.slow_connection), shown(R.id.startup_message));
        client().onPageStarted(webView, HOME, null);
        assertEquals(activity.getString(R.string.opening), shown(R.id.startup_message));
        idle(10_000);
        assertFalse(visible(R.id.error_panel));
        assertEquals(activity.getString(R.string.slow_connection), shown(R.id.startup_message));
        idle(5_100);
        assertError(R.string.load_timed_out);
    }

    /**
     * Failures of requests that are not for the main frame leave the startup panel up. The first
     * main-frame failure sets the message, and a later SSL error does not replace it until
     * onPageStarted clears the panel.
     */
    @Test
    public void mainFrameFailuresShowTheirMessageAndTheFirstStays() {
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        client().onReceivedError(webView, request(HOME + "&x=1.js", false), error);
        client().onReceivedHttpError(webView, request(HOME + "&x=1.css", false), status(404));
        assertFalse(visible(R.id.error_panel));
        assertTrue(visible(R.id.startup_panel));

        client().onReceivedError(webView, request(HOME, true), error);
        assertError(R.string.load_failed);
        boolean[] answer = new boolean[2];
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { answer[0] = true; }
            public void cancel() { answer[1] = true; }
        };
        // The SslError argument is null, so the outcome cannot depend on its contents.
        client().onReceivedSslError(webView, handler, null);
        assertError(R.string.load_failed);
        // answer[1] records cancel: the handler is cancelled even while the error panel is already
        // showing.
        assertTrue(answer[1]);

        client().onPageStarted(webView, HOME, null);
        assertFalse(visible(R.id.error_panel));
        client().onReceivedSslError(webView, handler, null);
        assertError(R.string.secure_connection_failed);
        // answer[0] stays false across both SSL errors, so proceed is never called.
        assertFalse(answer[0]);

        client().onPageStarted(webView, HOME, null);
        // A 404 on the main frame counts as a load failure, unlike the 404 on the stylesheet
        // above.
        client().onReceivedHttpError(webView, request(HOME, true), status(404));
        assertError(R.string.load_failed);
    }

    /**
     * pushEntryToHistory sets the page the WebView reports as current. Retry reloads that page
     * only when it is an app URL and otherwise loads HOME. The browser button views HOME even
     * though the current page is outside.
     */
    @Test
    public void errorPanelRetriesTheAppPageOrHomeAndOpensHomeOutside() {
        shadowOf(webView).pushEntryToHistory("https://app.example/posts/1");
        activity.findViewById(R.id.retry_button).performClick();
        assertEquals("https://app.example/posts/1", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).pushEntryToHistory("https://other.example/");
        activity.findViewById(R.id.retry_button).performClick();
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());

        activity.findViewById(R.id.browser_button).performClick();
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(HOME, intent.getDataString());
    }

    /**
     * Returns false only for app URLs, leaving them to the WebView. Every other URL is held back,
     * and only main-frame navigations are sent out, by scheme.
     */
    @Test
    public void appLinksStayAndOthersLeaveByScheme() {
        assertFalse(client().shouldOverrideUrlLoading(webView, request("https://app.example/posts/1", true)));
        assertNull(started());
        assertTrue(client().shouldOverrideUrlLoading(webView, request("https://other.example/", false)));
        assertNull(started());
        assertTrue(client().shouldOverrideUrlLoading(webView, request("https://other.example/", true)));
        assertEquals("https://other.example/", started().getDataString());
        // tel: gives ACTION_DIAL rather than ACTION_VIEW; the return value is not checked here.
        client().shouldOverrideUrlLoading(webView, request("tel:10086", true));
        assertEquals(Intent.ACTION_DIAL, started().getAction());

        assertTrue(client().shouldOverrideUrlLoading(webView, request("javascript:alert(1)", true)));
        assertNull(started());
        assertEquals(activity.getString(R.string.cannot_open_link), ShadowToast.getTextOfLatestToast());
        // Reset so the assertion below sees a new toast, not the one just shown.
        ShadowToast.reset();
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, as
        // for this mailto. The same toast then shows, so the activity catches that failure.
        shadowOf(activity.getApplication()).checkActivities(true);
        client().shouldOverrideUrlLoading(webView, request("mailto:a@example.com", true));
        assertEquals(activity.getString(R.string.cannot_open_link), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Only https downloads go out through ACTION_VIEW; an http one starts nothing and shows the
     * browser_download toast.
     */
    @Test
    public void httpsDownloadsOpenOutsideAndOthersToast() {
        shadowOf(webView).getDownloadListener().onDownloadStart("https://app.example/a.pdf", "", "", "application/pdf", 1);
        assertEquals("https://app.example/a.pdf", started().getDataString());
        shadowOf(webView).getDownloadListener().onDownloadStart("http://app.example/a.pdf", "", "", "application/pdf", 1);
        assertNull(started());
        assertEquals(activity.getString(R.string.browser_download), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Uses the String overload. Scheme and host compare without case, and an explicit :443 still
     * counts. http, a host that only starts with app.example, another port and a user-info part
     * all make the URL foreign, which returns true.
     */
    @Test
    public void appUrlsArePlainHttpsOnTheAppHost() {
        assertFalse(client().shouldOverrideUrlLoading(webView, "HTTPS://APP.EXAMPLE/a"));
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://app.example:443/a"));
        assertTrue(client().shouldOverrideUrlLoading(webView, "http://app.example/a"));
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://app.example.other.example/a"));
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://app.example:8443/a"));
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://user@app.example/a"));
    }

    /**
     * The empty result arrays passed back still lead to video being granted, so the activity
     * decides from the permissions actually held (here CAMERA only), not from the arrays.
     */
    @Test
    public void mediaRequestAsksThenGrantsOnlyHeldPermissions() {
        Media media = new Media("https://app.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome().onPermissionRequest(media);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[0], new int[0]);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, media.granted);
        assertFalse(media.denied);
    }

    /**
     * A foreign origin is denied at once. A second request while one waits is denied without
     * disturbing the first, and a page start then denies the waiting one without granting it.
     */
    @Test
    public void mediaRequestsFromOtherPagesOrWhilePendingAreDenied() {
        Media other = new Media("https://other.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome().onPermissionRequest(other);
        assertTrue(other.denied);

        Media first = new Media("https://app.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        Media second = new Media("https://app.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome().onPermissionRequest(first);
        chrome().onPermissionRequest(second);
        assertTrue(second.denied);
        assertFalse(first.denied);
        client().onPageStarted(webView, HOME, null);
        assertTrue(first.denied);
        assertNull(first.granted);
    }

    /**
     * A second chooser answers the pending one with null. Only content: URIs from a result reach
     * the page: a result carrying only a file: URI, or a cancel, answers null. When no picker can
     * start, the chooser is answered null at once with a toast.
     */
    @Test
    public void fileChooserOpensThePickerAndHandsOnlyContentUrisToThePage() {
        Picked first = new Picked();
        chrome().onShowFileChooser(webView, first, new Chooser(0, "image/png", ".pdf"));
        // The record also holds the request code, which receiveResult matches so the result
        // reaches the activity's onActivityResult.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/png", picker.getType());
        assertFalse(picker.hasExtra(Intent.EXTRA_MIME_TYPES));

        Picked picked = new Picked();
        chrome().onShowFileChooser(webView, picked, new Chooser(
                WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/png", "application/pdf"));
        first.assertAnsweredNull();
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("*/*", picker.getType());
        assertArrayEquals(new String[]{"image/png", "application/pdf"},
                picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent result = new Intent();
        result.setClipData(ClipData.newRawUri("", Uri.parse("content://media/1")));
        result.getClipData().addItem(new ClipData.Item(Uri.parse("file:///sdcard/2.pdf")));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        // The file: item in the clip is dropped, leaving only the content: URI.
        assertArrayEquals(new Uri[]{Uri.parse("content://media/1")}, picked.value);

        // First a RESULT_OK whose only data is a file: URI, then a cancel with no intent; neither
        // leaves anything to hand over.
        for (Intent answer : new Intent[]{new Intent().setData(Uri.parse("file:///sdcard/2.pdf")), null}) {
            picked = new Picked();
            chrome().onShowFileChooser(webView, picked, new Chooser(0));
            picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(picker, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
            picked.assertAnsweredNull();
        }

        shadowOf(activity.getApplication()).checkActivities(true);
        picked = new Picked();
        chrome().onShowFileChooser(webView, picked, new Chooser(0));
        picked.assertAnsweredNull();
        assertEquals(activity.getString(R.string.picker_unavailable), ShadowToast.getTextOfLatestToast());
    }

    /**
     * With two history entries, back returns to HOME and keeps the activity; with none left, back
     * finishes it.
     */
    @Test
    public void backGoesBackInHistoryElseLeaves() {
        shadowOf(webView).pushEntryToHistory(HOME);
        shadowOf(webView).pushEntryToHistory("https://app.example/posts/1");
        activity.onBackPressed();
        assertEquals(HOME, webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Across recreate, the new WebView loads the URL the old one was showing rather than HOME.
     */
    @Test
    public void recreatedActivityRestoresThePageAndPauseReachesTheWebView() {
        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        shadowOf(webView).pushEntryToHistory("https://app.example/posts/1");
        controller.recreate();
        WebView restored = controller.get().findViewById(R.id.web_view);
        assertEquals("https://app.example/posts/1", shadowOf(restored).getLastLoadedUrl());
    }

    /**
     * Returning true tells Android the crash was handled; false would kill the app process. The
     * activity answers the pending requests, detaches and destroys the WebView and shows
     * page_released. Retry then recreates the activity in a posted task, hence idle(0), and the
     * new instance loads HOME.
     */
    @Test
    public void rendererCrashReleasesTheWebViewAnswersCallbacksAndRetryRecreates() {
        Media media = new Media("https://app.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        Picked picked = new Picked();
        leavePending(media, picked);
        assertTrue(client().onRenderProcessGone(webView, null));
        assertAnswered(media, picked);
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertError(R.string.page_released);

        activity.findViewById(R.id.retry_button).performClick();
        idle(0);
        assertNotSame(activity, controller.get());
        assertEquals(HOME, shadowOf((WebView) controller.get().findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    /**
     * By the end of destroy, the waiting permission request is denied and the waiting chooser is
     * answered null.
     */
    @Test
    public void destroyAnswersPendingCallbacks() {
        Media media = new Media("https://app.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        Picked picked = new Picked();
        leavePending(media, picked);
        controller.pause().stop().destroy();
        assertAnswered(media, picked);
    }
}
