/*
 * Drives LineClient under Robolectric, feeding it hand-built login-screen results and recording
 * every callback in one list. The login screen opens asynchronously, so awaitLoginScreen polls for
 * it and awaitHeard polls for answers. The tests cover the activity relay, the fragment path,
 * ignored and failed results, answers from a login kept after success, and the answers given
 * before initialize.
 */
package jp.valdefen.cup.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineLoginApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.valdefen.app.activity.StartActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LineClientTest {
    /**
     * Synchronized because it is read while asynchronous callbacks add to it.
     */
    private final List<Object> heard = Collections.synchronizedList(new ArrayList<>());

    @After
    public void forgetTheLogin() {
        new LineApiClientBuilder(null, "channel").build().logout();
    }

    /**
     * About five seconds of looper idling, then the exact count is asserted.
     */
    private void awaitHeard(int count) throws InterruptedException {
        for (int i = 0; i < 500 && heard.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, heard.size());
    }

    /**
     * Returns null if nothing is started for a result within about five seconds.
     * getNextStartedActivityForResult also removes what it returns, which is why a later null
     * check can prove no second screen opened.
     */
    private static ShadowActivity.IntentForResult awaitLoginScreen(Activity activity) throws InterruptedException {
        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < 500 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        return started;
    }

    /**
     * The extras the login screen returns, with code as the response code string, such as SUCCESS
     * or CANCEL.
     */
    private static Intent loginScreenResult(String code) {
        return new Intent().putExtra(LineLoginApi.EXTRA_RESPONSE_CODE, code)
                .putExtra(LineLoginApi.EXTRA_ACCESS_TOKEN, "line-token")
                .putExtra(LineLoginApi.EXTRA_USER_ID, "U1")
                .putExtra(LineLoginApi.EXTRA_DISPLAY_NAME, "Line User")
                .putExtra(LineLoginApi.EXTRA_PICTURE_URL, "https://example.com/line.png")
                .putExtra(LineLoginApi.EXTRA_STATUS_MESSAGE, "hello");
    }

    /**
     * initialize answers asynchronously. The helper waits for that one answer, without checking
     * its value, and then clears the list.
     */
    private LineClient initializedClient(Activity activity) throws InterruptedException {
        LineClient client = new LineClient();
        client.initialize(activity, "channel", 3938, heard::add);
        awaitHeard(1);
        heard.clear();
        return client;
    }

    @Test
    public void loginFromTheActivityThenAnswersFromTheKeptLogin() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        LineClient client = initializedClient(activity);
        // Results delivered to the activity are relayed to the client.
        activity.setOnActivityResultListener("line", client::onActivityResult);

        // false starts the login screen from the activity, under the request code 3938 given at
        // initialize.
        client.login(activity, heard::add, false);
        ShadowActivity.IntentForResult started = awaitLoginScreen(activity);
        assertEquals(3938, started.requestCode);
        assertEquals(LineLoginApi.ACTION_LOGIN, started.intent.getAction());
        // Success is heard synchronously, so no wait comes before this check.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, loginScreenResult("SUCCESS"));
        assertEquals(List.of(true), heard);

        client.isLogin(heard::add);
        awaitHeard(2);
        client.getAccessToken(heard::add);
        awaitHeard(3);
        client.getProfile(p -> heard.add(p.getUserId() + " " + p.getDisplayName() + " " + p.getPictureURL() + " " + p.getStatusMessage()));
        awaitHeard(4);
        // With a login kept, a second login reports true without opening the login screen.
        client.login(activity, heard::add, false);
        awaitHeard(5);
        assertNull("no second login screen", shadowOf(activity).getNextStartedActivityForResult());
        client.logout(heard::add);
        awaitHeard(6);
        client.isLogin(heard::add);
        awaitHeard(7);
        // Order heard: login true, isLogin true, the token, the profile (user id, display name,
        // picture URL, status message), the second login true, logout true, and isLogin false.
        assertEquals(List.of(true, true, "line-token", "U1 Line User https://example.com/line.png hello", true, true, false), heard);
    }

    @Test
    public void loginThroughAFragmentThatIsRemovedAfterTheResult() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LineClient client = initializedClient(activity);

        // true goes through a fragment tagged CupLineClient.
        client.login(activity, heard::add, true);
        Intent loginIntent = awaitLoginScreen(activity).intent;
        shadowOf(activity).receiveResult(loginIntent, Activity.RESULT_CANCELED, loginScreenResult("CANCEL"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(false), heard);
        // A cancelled result reports false, and the fragment is removed afterwards.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CupLineClient"));
    }

    @Test
    public void errorsAndOtherRequestCodes() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        LineClient client = initializedClient(activity);
        client.login(activity, heard::add, false);
        awaitLoginScreen(activity);

        // Request code 1 is ignored. A cancelled result with no data under the client's code
        // reports false.
        client.onActivityResult(1, Activity.RESULT_OK, loginScreenResult("SUCCESS"));
        client.onActivityResult(3938, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(false), heard);
        client.isLogin(heard::add);
        awaitHeard(2);
        assertEquals(false, heard.get(1));
    }

    @Test
    public void beforeInitializeEveryCallGivesItsNotInitializedAnswer() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        LineClient client = new LineClient();
        client.login(activity, heard::add, false);
        client.isLogin(heard::add);
        client.getAccessToken(heard::add);
        client.getProfile(p -> heard.add(p.getUserId() + p.getDisplayName() + p.getPictureURL()));
        client.logout(heard::add);
        assertEquals(List.of(false, false, "", "", true), heard);
    }
}
