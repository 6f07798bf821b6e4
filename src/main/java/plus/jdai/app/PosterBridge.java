package plus.jdai.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class PosterBridge {
    /**
     * Request code that onActivityResult uses to recognise the picker launched by begin.
     */
    private static final int SAVE_DOCUMENT = 102;
    private final Activity activity;
    private final WebView webView;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The one operation in flight. finish ignores any operation that no longer matches it, and
     * navigationChanged or destroy clear it so late results are dropped without a reply.
     */
    private Operation pending;
    /**
     * Operation waiting for the document picker result, so onActivityResult can check it is still
     * the pending one.
     */
    private Operation documentOperation;

    PosterBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    void attach() {
        // Without listener support nothing is exposed to the page, and respond checks the same
        // feature before replying.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        WebViewCompat.addWebMessageListener(
                webView,
                "INFFPoster",
                Collections.singleton("https://app.example"),
                (view, message, source, mainFrame, reply) -> {
                    // Requests are dropped without any reply if they come from a subframe or
                    // another origin, or arrive after the WebView has left the allowed host.
                    if (!mainFrame || !trusted(source) || view.getUrl() == null
                            || !trusted(Uri.parse(view.getUrl()))) return;
                    String raw = message.getData();
                    // Oversized messages are rejected before JSON parsing; the raw limit allows
                    // 256 characters over the data URL limit.
                    if (raw == null || raw.length() > PosterPayload.MAX_DATA_URL + 256) return;
                    try {
                        JSONObject object = new JSONObject(raw);
                        String id = object.getString("id");
                        String mode = object.getString("mode");
                        // The id is echoed back in every reply, so it is limited to 1 to 80
                        // letters, digits or hyphens; anything else is dropped silently.
                        if (!id.matches("[a-zA-Z0-9-]{1,80}")) return;
                        // Built before the mode check so a busy or unknown-mode request can still
                        // be answered "failed" with its id, leaving any running operation
                        // untouched.
                        Operation operation = new Operation(id, mode, reply);
                        if (pending != null || (!mode.equals("save") && !mode.equals("share"))) {
                            respond(operation, "failed");
                            return;
                        }
                        String image = object.getString("image");
                        if (!image.startsWith(PosterPayload.PREFIX)
                                || image.length() > PosterPayload.MAX_DATA_URL) {
                            respond(operation, "failed");
                            return;
                        }
                        // Claiming pending before the decode starts is what makes the busy check
                        // reject overlapping requests.
                        pending = operation;
                        worker.execute(() -> {
                            try {
                                operation.bytes = Base64.decode(
                                        image.substring(PosterPayload.PREFIX.length()),
                                        Base64.NO_WRAP);
                                // The header check bounds size and dimensions before BitmapFactory
                                // allocates pixels. The full decode then confirms the bytes form a
                                // readable image, and the bitmap itself is discarded.
                                if (!PosterPayload.validHeader(operation.bytes)) throw new IllegalArgumentException();
                                Bitmap decoded = BitmapFactory.decodeByteArray(
                                        operation.bytes, 0, operation.bytes.length);
                                if (decoded == null) throw new IllegalArgumentException();
                                decoded.recycle();
                                activity.runOnUiThread(() -> begin(operation));
                            } catch (Exception error) {
                                finish(operation, "failed");
                            }
                        });
                    } catch (Exception ignored) {
                    }
                });
    }

    private boolean trusted(Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme())
                && "app.example".equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    private void begin(Operation operation) {
        // Skips an operation abandoned by navigation or destruction while it was being decoded.
        if (pending != operation || activity.isDestroyed()) return;
        if (operation.mode.equals("share")) {
            share(operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            worker.execute(() -> saveToPhotos(operation));
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("image/png")
                        .putExtra(Intent.EXTRA_TITLE, operation.filename);
                // Recorded before launching so the picker result can be matched to this operation.
                documentOperation = operation;
                activity.startActivityForResult(intent, SAVE_DOCUMENT);
            } catch (Exception error) {
                finish(operation, "failed");
            }
        }
    }

    private void saveToPhotos(Operation operation) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        Uri uri = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, operation.filename);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/INFF");
            // IS_PENDING hides the entry from other apps until the bytes are written and the flag
            // is cleared below. Any failure deletes the half-written entry.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IllegalStateException();
            write(uri, operation.bytes);
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            if (activity.getContentResolver().update(uri, values, null, null) != 1) {
                throw new IllegalStateException();
            }
            finish(operation, "saved");
        } catch (Exception error) {
            if (uri != null) {
                try { activity.getContentResolver().delete(uri, null, null); } catch (Exception ignored) {}
            }
            finish(operation, "failed");
        }
    }

    private void write(Uri uri, byte[] bytes) throws Exception {
        try (OutputStream output = activity.getContentResolver().openOutputStream(uri)) {
            // openOutputStream can return null; that is turned into an exception so callers report
            // "failed".
            if (output == null) throw new IllegalStateException();
            output.write(bytes);
        }
    }

    private void share(Operation operation) {
        worker.execute(() -> {
            try {
                File directory = new File(activity.getCacheDir(), "posters");
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException();
                File[] old = directory.listFiles();
                if (old != null) {
                    // On every share, files older than 24 hours (86,400,000 ms) are pruned, so
                    // earlier posters stay readable by receiving apps for about a day.
                    long expiry = System.currentTimeMillis() - 86_400_000L;
                    for (File candidate : old) if (candidate.lastModified() < expiry) candidate.delete();
                }
                File file = new File(directory, operation.filename);
                try (OutputStream output = new FileOutputStream(file)) { output.write(operation.bytes); }
                // FileProvider throws if the file lies outside its configured paths, which ends in
                // "failed".
                Uri content = FileProvider.getUriForFile(activity, activity.getPackageName() + ".posters", file);
                activity.runOnUiThread(() -> {
                    // The file is written on the worker, so the operation is checked again on the
                    // UI thread before anything is launched.
                    if (pending != operation || activity.isDestroyed()) return;
                    try {
                        Intent send = new Intent(Intent.ACTION_SEND)
                                .setType("image/png")
                                .putExtra(Intent.EXTRA_STREAM, content)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // ClipData carries the URI with its read grant through the chooser to the
                        // chosen app.
                        send.setClipData(ClipData.newUri(activity.getContentResolver(), "INFF 分享海报", content));
                        activity.startActivity(Intent.createChooser(send, "分享 INFF 海报"));
                        // "shared" is reported once the chooser opens, not when the target app is
                        // done with the image.
                        finish(operation, "shared");
                    } catch (Exception error) {
                        finish(operation, "failed");
                    }
                });
            } catch (Exception error) {
                finish(operation, "failed");
            }
        });
    }

    boolean onActivityResult(int request, int result, Intent data) {
        // Returns true for this request code even when the result is stale, so the caller treats
        // it as handled.
        if (request != SAVE_DOCUMENT) return false;
        Operation operation = documentOperation;
        documentOperation = null;
        if (operation != null && pending == operation) {
            Uri uri = data == null ? null : data.getData();
            // Backing out of the picker or getting no URI is reported as "cancelled", which shows
            // no toast.
            if (result != Activity.RESULT_OK || uri == null) {
                finish(operation, "cancelled");
            } else if (!"content".equals(uri.getScheme())) {
                finish(operation, "failed");
            } else {
                worker.execute(() -> {
                    try {
                        write(uri, operation.bytes);
                        finish(operation, "saved");
                    } catch (Exception error) {
                        finish(operation, "failed");
                    }
                });
            }
        }
        return true;
    }

    /**
     * All checks and changes of pending happen on the UI thread, and only the first finish for the
     * current operation replies; later or abandoned calls do nothing.
     */
    private void finish(Operation operation, String status) {
        activity.runOnUiThread(() -> {
            if (pending != operation || activity.isDestroyed()) return;
            pending = null;
            respond(operation, status);
            if (status.equals("saved")) {
                // The message follows the save path begin took: MediaStore from Android 10, the
                // picker before it.
                String message = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? "已保存到相册 · INFF" : "图片已保存到所选位置";
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            } else if (status.equals("failed")) {
                Toast.makeText(activity, "图片操作失败，请重试或复制原帖链接", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void respond(Operation operation, String status) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        try {
            // The reply is JSON with id and status (failed, cancelled, saved or shared); errors
            // while posting it are ignored.
            operation.reply.postMessage(new JSONObject().put("id", operation.id).put("status", status).toString());
        } catch (Exception ignored) {
        }
    }

    void navigationChanged() {
        // The in-flight result is discarded instead of being posted to the new page.
        pending = null;
    }

    void destroy() {
        pending = null;
        // Tasks already queued still run, but their results are dropped because pending is
        // cleared.
        worker.shutdown();
    }

    /**
     * One request from the page: its reply channel, its mode and, after decoding on the worker,
     * the PNG bytes.
     */
    private static final class Operation {
        final String id;
        final String mode;
        final JavaScriptReplyProxy reply;
        /**
         * Each operation gets a fresh random name, used for the MediaStore entry, the picker title
         * and the cache file.
         */
        final String filename = "INFF-" + UUID.randomUUID() + ".png";
        byte[] bytes;

        Operation(String id, String mode, JavaScriptReplyProxy reply) {
            this.id = id;
            this.mode = mode;
            this.reply = reply;
        }
    }
}
