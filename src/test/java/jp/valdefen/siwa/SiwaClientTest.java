/*
 * Drives SiwaClient's login overlay under Robolectric. Each test calls login, reaches into the
 * overlay's views inside the player view, and feeds page events through the WebView shadow's
 * client and JavaScript interface. It then checks the result codes the callback reported and
 * whether the overlay was removed. The helpers rely on a fixed layout: the overlay is the player's
 * first child, with the WebView first and a container holding the cancel button second.
 */
package jp.valdefen.siwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import jp.valdefen.app.activity.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SiwaClientTest {
    /**
     * Each report is stored as the result and the data joined by a space, so empty data leaves a
     * trailing space, as in "3 ".
     */
    private final List<String> heard = new ArrayList<>();
    private ViewGroup player;
    private SiwaClient client;

    @Before
    public void setUp() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The player is the first child of the activity's content view, and overlays are added to
        // it, so its child count shows whether a login is open.
        player = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        client = new SiwaClient(activity);
    }

    private void login(String appId, String domain, String userId) {
        client.login(appId, domain, userId, (result, data) -> heard.add(result + " " + data));
    }

    private ViewGroup overlay() {
        return (ViewGroup) player.getChildAt(0);
    }

    private WebView webView() {
        return (WebView) overlay().getChildAt(0);
    }

    private Button cancelButton() {
        return (Button) ((ViewGroup) overlay().getChildAt(1)).getChildAt(0);
    }

    /**
     * A proxy whose every method returns mainFrame, so isForMainFrame answers with it; a method
     * with any other return type would throw ClassCastException.
     */
    public static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    @Test
    public void loginReportsWhatThePagePosts() throws Exception {
        login("jp.example.app", "auth.example.com", "user-0");
        // A second login while one is open still leaves a single overlay, loaded for user-1, and
        // the first login never reports.
        login("jp.example.app", "auth.example.com", "user-1");
        assertEquals(1, player.getChildCount());
        WebView webView = webView();
        assertTrue(shadowOf(webView).getLastLoadedUrl(),
                shadowOf(webView).getLastLoadedUrl().matches("https://auth\\.example\\.com/app/v1/jp\\.example\\.app/login/user-1\\?t=\\d+"));
        // The overlay stays hidden until the page finishes loading.
        assertEquals(View.GONE, overlay().getVisibility());
        assertEquals("Cancel", cancelButton().getText().toString());
        assertTrue(cancelButton().getBackground() instanceof StateListDrawable);

        // Finishing the authorize page shows the overlay, while an error on a subframe request
        // neither reports nor closes it.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://appleid.apple.com/auth/authorize");
        assertEquals(View.VISIBLE, overlay().getVisibility());
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(false), null);

        Object page = shadowOf(webView).getJavascriptInterface("siwainterface");
        page.getClass().getMethod("postMessage", String.class).invoke(page, "{\"code\":\"c1\"}");
        // The main looper is idled before the checks, so anything the message posted to it has
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("0 {\"code\":\"c1\"}"), heard);
        assertEquals(0, player.getChildCount());
    }

    @Test
    public void emptyDataCancelButtonAndBackKey() throws Exception {
        login("jp.example.app", "auth.example.com", "");
        WebView webView = webView();
        // An empty user id becomes guestUser followed by 36 hex digits and dashes, the length of a
        // UUID in text form.
        assertTrue(shadowOf(webView).getLastLoadedUrl().matches(".*/login/guestUser[0-9a-f-]{36}\\?t=\\d+"));
        Object page = shadowOf(webView).getJavascriptInterface("siwainterface");
        // Empty data from the page gives the first report, result 3.
        page.getClass().getMethod("postMessage", String.class).invoke(page, "");

        login("jp.example.app", "auth.example.com", "user-1");
        // Cancel reports 1 and removes the overlay.
        cancelButton().performClick();
        assertEquals(0, player.getChildCount());

        login("jp.example.app", "auth.example.com", "user-1");
        webView = webView();
        // Only the back key is taken: A returns false, and back down then up together give a
        // single report of 1.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideKeyEvent(webView, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        shadowOf(webView).getWebViewClient().shouldOverrideKeyEvent(webView, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(webView).getWebViewClient().shouldOverrideKeyEvent(webView, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        login("jp.example.app", "auth.example.com", "user-1");
        webView = webView();
        // An error on the main frame reports 3 and closes the overlay.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(true), null);
        assertEquals(List.of("3 ", "1 ", "1 ", "3 "), heard);
        assertEquals(0, player.getChildCount());
    }

    @Test
    public void invalidArgumentsOpenNothing() {
        // Each bad argument reports 2 and opens nothing: a space in the app id, the domain
        // localhost, an underscore in the user id, and a null app id.
        login("jp example", "auth.example.com", "user-1");
        login("jp.example.app", "localhost", "user-1");
        login("jp.example.app", "auth.example.com", "user_1");
        login(null, "auth.example.com", "user-1");
        assertEquals(List.of("2 ", "2 ", "2 ", "2 "), heard);
        assertEquals(0, player.getChildCount());
    }
}
