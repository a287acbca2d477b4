/*
 * Runnable example, not a check. It starts StartActivity with a deep link as the host would, then
 * prints the AppResource log lines and the query parameters StartParameter kept. It asserts
 * nothing.
 */
package example;

import android.content.Intent;
import android.net.Uri;

import jp.valdefen.app.activity.StartActivity;
import jp.valdefen.app.activity.StartParameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, as the host does it: launches StartActivity with a deep link (-Dlink=..., or the
 * default below) and prints what it logged and what StartParameter recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        // Passing -Dlink=... to the test JVM replaces the default link.
        String link = System.getProperty("link", "valdefen://start/?stage=1");
        Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();

        System.out.println("launched StartActivity with " + link);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppResource")) {
            System.out.println("log " + item.tag + ": " + item.msg);
        }
        // A link with a foreign scheme or host prints an empty map.
        System.out.println("start parameter: " + StartParameter.getInstance().getQueryParameters());
    }
}
