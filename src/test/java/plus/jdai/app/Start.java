/*
 * Asserts nothing. It prints the message of whichever panel is visible, possibly both, then the
 * URL the WebView was last asked to load, so it passes whatever the screen shows.
 */
package plus.jdai.app;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: launches MainActivity as its host does and prints what the screen shows. Run it
 * with `mvn -q test -Dtest=Start`; the plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View startup = activity.findViewById(R.id.startup_panel);
        View error = activity.findViewById(R.id.error_panel);
        if (startup.getVisibility() == View.VISIBLE) {
            print("startup panel", activity.findViewById(R.id.startup_message));
        }
        if (error.getVisibility() == View.VISIBLE) {
            print("error panel", activity.findViewById(R.id.error_message));
        }
        WebView webView = activity.findViewById(R.id.web_view);
        System.out.println("web view: " + shadowOf(webView).getLastLoadedUrl());
    }

    private static void print(String panel, TextView message) {
        System.out.println(panel + ": " + message.getText());
    }
}
