/*
 * Replaces the WebView provider's delegated result parsing with this direct reading.
 */
package plus.jdai.app.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's reading of a file picker's result, which Robolectric leaves
 * unsupported: a successful result's data URI, else null. Like the provider, it reads no ClipData.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class FileChooserResult {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        return data.getData() == null ? null : new Uri[]{data.getData()};
    }
}
