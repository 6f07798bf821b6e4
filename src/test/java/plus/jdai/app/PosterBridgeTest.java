/*
 * Drives MainActivity's INFFPoster message listener by delivering JSON requests through the stub
 * glue and checking the text replies it posts back. A request the bridge rejects outright is
 * answered while post runs. Accepted work finishes off the main thread, so await sleeps and idles
 * the main looper until a reply lands. The content-resolver shadow records MediaStore inserts,
 * updates and deletes, and stands in the output stream a save writes to.
 */
package plus.jdai.app;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the app page posting poster requests to INFFPoster through the stubs/ WebView glue.
 * FileProvider keeps the first cache directory it sees for the life of the class loader, while
 * Robolectric gives each test its own; so only one test shares, and the others save.
 */
@RunWith(RobolectricTestRunner.class)
public class PosterBridgeTest {
    static final String APP = "https://app.example";
    /** A 2×2 RGB PNG. */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEUlEQVR42mP4zwAEUOL///8AI+wF+6hFgXgAAAAASUVORK5CYII=";
    /** A real 5000×10 black PNG: readable, but wider than the bridge allows. */
    static final String WIDE_PNG = "iVBORw0KGgoAAAANSUhEUgAAE4gAAAAKCAIAAADXtCMcAAAAqElEQVR42u3BMQEAAADCoPVPbQsvoAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAD4GkoYAAE9Z6LUAAAAAElFTkSuQmCC";
    static final String FAILED_TOAST = "图片操作失败，请重试或复制原帖链接";
    MainActivity activity;
    WebView webView;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.web_view);
    }

    /**
     * The returned list is filled as the bridge replies. Replies given while the listener runs are
     * already in it; later ones need await.
     */
    List<String> post(String origin, boolean mainFrame, String message) {
        return SupportLibReflectionUtil.postMessage(webView, "INFFPoster", origin, mainFrame, message);
    }

    /**
     * Builds the JSON by concatenation with no escaping, so id, mode and image must not contain
     * quotes or backslashes.
     */
    List<String> request(String id, String mode, String image) {
        return post(APP, true, "{\"id\":\"" + id + "\",\"mode\":\"" + mode + "\",\"image\":\"" + image + "\"}");
    }

    static String png(String base64) {
        return "data:image/png;base64," + base64;
    }

    /**
     * Compared as exact text, so the bridge must put id before status and add no spaces.
     */
    static String reply(String id, String status) {
        return "{\"id\":\"" + id + "\",\"status\":\"" + status + "\"}";
    }

    /** The URI that Robolectric's ContentResolver gives the first image inserted into MediaStore. */
    static Uri firstImage() {
        return Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
    }

    /** Idles the main looper until the bridge's worker has answered, for at most about 5 s. */
    static List<String> await(List<String> replies) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep, which gives the worker time, then an idle, which runs
        // what it posted to the main thread. A list still empty after about 5 s means no reply
        // came.
        for (int i = 0; i < 500 && replies.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return replies;
    }

    @Test
    public void shareCachesThePngAndOpensAChooserThroughTheFileProvider() throws Exception {
        // The old file is backdated 90,000,000 ms, that is 25 hours. Afterwards the directory
        // holds one file with the new PNG bytes, so the old one was removed and the new one
        // written.
        File posters = new File(activity.getCacheDir(), "posters");
        File old = new File(posters, "old.png");
        assertTrue(posters.mkdirs() && old.createNewFile()
                && old.setLastModified(System.currentTimeMillis() - 90_000_000L));

        assertEquals(List.of(reply("p1", "shared")), await(request("p1", "share", png(PNG))));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", stream.getScheme());
        // The shared stream is a content: URI under the app's FileProvider authority.
        assertEquals("plus.jdai.app.posters", stream.getAuthority());
        File[] cached = posters.listFiles();
        assertEquals(1, cached.length);
        assertArrayEquals(Base64.getDecoder().decode(PNG), Files.readAllBytes(cached[0].toPath()));
    }

    @Test
    public void saveWritesThePngIntoPicturesThroughMediaStore() throws Exception {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        Uri image = firstImage();
        // Registering a stream for the URI the first insert gets makes the bridge's write land in
        // written.
        resolver.registerOutputStream(image, written);

        assertEquals(List.of(reply("p1", "saved")), await(request("p1", "save", png(PNG))));
        assertEquals(1, resolver.getInsertStatements().size());
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/INFF", inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // Inserted as pending, then the update on the same URI clears IS_PENDING after the bytes
        // are written.
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        ShadowContentResolver.UpdateStatement update = resolver.getUpdateStatements().get(0);
        assertEquals(image, update.getUri());
        assertEquals(0, (int) update.getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertArrayEquals(Base64.getDecoder().decode(PNG), written.toByteArray());
        assertEquals("已保存到相册 · INFF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestsOutsideTheRulesGetNoReplyOrFailed() throws Exception {
        List<String> spacedId = request("p 1", "share", png(PNG));
        List<String> malformed = post(APP, true, "{\"id\":\"p1\",");
        List<String> subFrame = post(APP, false, "{\"id\":\"p1\",\"mode\":\"share\",\"image\":\"" + png(PNG) + "\"}");
        assertEquals(List.of(reply("p2", "failed")), request("p2", "print", png(PNG)));
        assertEquals(List.of(reply("p3", "failed")), request("p3", "share", "data:image/jpeg;base64," + PNG));
        // The bridge checks the WebView's current page, so this entry makes the next request
        // foreign even though its origin is the app's.
        shadowOf(webView).pushEntryToHistory("https://other.example/");
        List<String> otherPage = request("p4", "save", png(PNG));
        shadowOf(webView).pushEntryToHistory(APP + "/posts/1");

        assertEquals(List.of(reply("p5", "saved")), await(request("p5", "save", png(PNG))));
        assertTrue(spacedId.isEmpty() && malformed.isEmpty() && subFrame.isEmpty() && otherPage.isEmpty());
    }

    /**
     * While p1 runs, p2 fails at once. Navigation drops p3 without a reply but frees the bridge,
     * since p4 saves right after.
     */
    @Test
    public void busyRequestsFailAndNavigationDropsTheRunningOne() throws Exception {
        List<String> first = request("p1", "save", png(PNG));
        assertEquals(List.of(reply("p2", "failed")), request("p2", "share", png(PNG)));
        assertEquals(List.of(reply("p1", "saved")), await(first));

        List<String> dropped = request("p3", "save", png(PNG));
        shadowOf(webView).getWebViewClient().onPageStarted(webView, APP + "/posts/2", null);
        assertEquals(List.of(reply("p4", "saved")), await(request("p4", "save", png(PNG))));
        // Checked after p4 is awaited, so a late reply to p3 would have had time to arrive.
        assertTrue(dropped.isEmpty());
    }

    @Test
    public void oversizedImagesAndFailedWritesFailWithAToast() throws Exception {
        // WIDE_PNG is readable, so this failure comes from its width, not from decoding.
        assertEquals(List.of(reply("p1", "failed")), await(request("p1", "save", png(WIDE_PNG))));
        assertEquals(FAILED_TOAST, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        // Every write throws, so the save fails after MediaStore has already inserted its row.
        shadowOf(activity.getContentResolver()).registerOutputStream(firstImage(), new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });
        assertEquals(List.of(reply("p2", "failed")), await(request("p2", "save", png(PNG))));
        assertEquals(FAILED_TOAST, ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(activity.getContentResolver()).getDeleteStatements().size());
    }
}
