/*
 * Checks SteamClient's login overlay under Robolectric. The overlay is a WebView added to the
 * activity's first content child and pointed at SteamOpenIdProvider's login endpoint. The test
 * plays the page's WebViewClient by hand, calling its finish, error, URL and key callbacks. Each
 * login result is recorded as the result code, a space, then the data. The overlay and the results
 * appear asynchronously, so both are polled.
 */
package jp.valdefen.cup.steam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.valdefen.app.activity.StartActivity;
import jp.valdefen.siwa.SiwaClientTest;

import openid.SteamOpenIdProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SteamClientTest {
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    private StartActivity activity;
    private ViewGroup player;

    @Before
    public void setUp() {
        SteamOpenIdProvider.install();
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The overlay WebView is added as a child of this view.
        player = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Waits about five seconds for the overlay, then returns null if none was added.
     */
    private WebView awaitOverlay() throws InterruptedException {
        for (int i = 0; i < 500 && player.getChildCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (WebView) player.getChildAt(0);
    }

    private void awaitHeard(int count) throws InterruptedException {
        for (int i = 0; i < 500 && heard.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, heard.size());
    }

    @Test
    public void loginReportsTheOpenIdResponseWhenThePageReturnsToTheDomain() throws Exception {
        new SteamClient(activity).login("example.com", (result, data) -> heard.add(result + " " + data));
        WebView webView = awaitOverlay();
        assertEquals(SteamOpenIdProvider.LOGIN_ENDPOINT + "?openid.claimed_id=http://specs.openid.net/auth/2.0/identifier_select"
                + "&openid.identity=http://specs.openid.net/auth/2.0/identifier_select&openid.mode=checkid_setup"
                + "&openid.ns=http://specs.openid.net/auth/2.0&openid.realm=https%3A%2F%2Fexample.com"
                + "&openid.return_to=https%3A%2F%2Fexample.com%2Flogin%2F", shadowOf(webView).getLastLoadedUrl());
        // The overlay stays hidden until the login endpoint finishes loading.
        assertEquals(View.GONE, webView.getVisibility());

        WebViewClient page = shadowOf(webView).getWebViewClient();
        page.onPageFinished(webView, SteamOpenIdProvider.LOGIN_ENDPOINT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, webView.getVisibility());
        // An error for this request produces no callback. A URL still at the provider is left for
        // the WebView to load.
        page.onReceivedError(webView, SiwaClientTest.request(false), null);
        assertEquals(false, page.shouldOverrideUrlLoading(webView, "https://steamcommunity.com/openid/login?step=2"));

        // A URL under the return address is taken over and reported as result 0 with its query
        // string. A second return URL is not reported, and the overlay is hidden again.
        assertTrue(page.shouldOverrideUrlLoading(webView, "https://example.com/login/?openid.mode=id_res&openid.identity=u7"));
        page.shouldOverrideUrlLoading(webView, "https://example.com/login/?openid.mode=id_res&openid.identity=u8");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("0 openid.mode=id_res&openid.identity=u7"), heard);
        assertEquals(View.GONE, webView.getVisibility());
    }

    @Test
    public void backKeyCancelsAndLoadErrorsFail() throws Exception {
        new SteamClient(activity).login("example.com", (result, data) -> heard.add(result + " " + data));
        WebView webView = awaitOverlay();
        WebViewClient page = shadowOf(webView).getWebViewClient();
        // Only the back key is consumed. After its release the overlay is removed, and result 1 is
        // reported with empty data.
        assertFalse(page.shouldOverrideKeyEvent(webView, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(page.shouldOverrideKeyEvent(webView, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        page.shouldOverrideKeyEvent(webView, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, player.getChildCount());

        new SteamClient(activity).login("example.com", (result, data) -> heard.add(result + " " + data));
        webView = awaitOverlay();
        // A load error on the login endpoint reports result 3.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", SteamOpenIdProvider.LOGIN_ENDPOINT);
        assertEquals(List.of("1 ", "3 "), heard);
    }

    @Test
    public void badArgumentsAndAProviderWithoutLoginUri() throws Exception {
        // A null or empty domain reports result 2 and opens no overlay.
        new SteamClient(activity).login(null, (result, data) -> heard.add(result + " " + data));
        new SteamClient(activity).login("", (result, data) -> heard.add(result + " " + data));
        // An empty login endpoint property makes login report 6 and open nothing. The property is
        // cleared in finally so that it does not reach later tests.
        System.setProperty(SteamOpenIdProvider.LOGIN_ENDPOINT_PROPERTY, "");
        try {
            new SteamClient(activity).login("example.com", (result, data) -> heard.add(result + " " + data));
            // Waits for all three results, since the last may arrive later.
            awaitHeard(3);
        } finally {
            System.clearProperty(SteamOpenIdProvider.LOGIN_ENDPOINT_PROPERTY);
        }
        assertEquals(List.of("2 ", "2 ", "6 "), heard);
        assertEquals(0, player.getChildCount());
    }
}
