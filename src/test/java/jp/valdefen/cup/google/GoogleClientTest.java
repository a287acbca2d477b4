/*
 * Drives GoogleClient and GoogleOneTapClient under Robolectric with hand-built sign-in results and
 * checks what each callback is handed. Every listener is heard::add, so one list records the order
 * of all answers from initialize, login, isLogin, getAccessToken, getProfile and logout. Results
 * reach a client in three ways: through StartActivity's relay, by a direct onActivityResult call,
 * or through a fragment when login is given true. Some answers arrive later, so awaitHeard idles
 * the main looper until the expected count is reached.
 */
package jp.valdefen.cup.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.valdefen.app.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleClientTest {
    /**
     * Synchronized because awaitHeard reads it while answers that arrive later are added.
     */
    private final List<Object> heard = Collections.synchronizedList(new ArrayList<>());

    /**
     * Idles the main looper and sleeps 10 ms up to 500 times, about five seconds, then asserts the
     * exact count. A surplus callback therefore fails just like a missing one.
     */
    private void awaitHeard(int count) throws InterruptedException {
        for (int i = 0; i < 500 && heard.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, heard.size());
    }

    /**
     * A result intent holding an account under the googleSignInAccount extra, with id token
     * id-token-1 and the given expiry in seconds.
     */
    private static Intent accountResult(long expirySecs) {
        GoogleSignInAccount account = GoogleSignInAccount.zaa("user-1", "id-token-1", "user@example.com", "User One",
                "User", "One", Uri.parse("https://example.com/u1.png"), expirySecs, "obf", Collections.emptySet());
        return new Intent().putExtra("googleSignInAccount", account);
    }

    /**
     * Three dot-separated parts whose middle is URL-safe unpadded Base64 of a JSON object with
     * only exp. For example, exp 1000 encodes {"exp":1000}. The outer parts are the fixed strings
     * h and s.
     */
    private static String idToken(long exp) {
        return "h." + Base64.encodeToString(("{\"exp\":" + exp + "}").getBytes(),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".s";
    }

    private static Intent credentialResult(String idToken) throws Exception {
        // The credential constructor is reached by reflection and made accessible. The intent then
        // carries a success status and the credential under the status and sign_in_credential
        // extras.
        Constructor<SignInCredential> constructor = SignInCredential.class.getDeclaredConstructor(String.class,
                String.class, String.class, String.class, Uri.class, String.class, String.class, String.class,
                com.google.android.gms.fido.fido2.api.common.PublicKeyCredential.class);
        constructor.setAccessible(true);
        Intent data = new Intent();
        SafeParcelableSerializer.serializeToIntentExtra(Status.RESULT_SUCCESS, data, "status");
        SafeParcelableSerializer.serializeToIntentExtra(constructor.newInstance("user@example.com", "User One",
                null, null, Uri.parse("https://example.com/u1.png"), null, idToken, null, null), data, "sign_in_credential");
        return data;
    }

    /**
     * initialize answers synchronously with true here. The list is then cleared so that later
     * assertions count only what follows.
     */
    private GoogleClient initializedClient(Activity activity) {
        GoogleClient client = new GoogleClient();
        client.initialize(activity, "server-client-id", 9913, heard::add);
        assertEquals(List.of(true), heard);
        heard.clear();
        return client;
    }

    @Test
    public void loginFromTheActivityThroughTheResultRelay() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        GoogleClient client = initializedClient(activity);
        // Registers the client with StartActivity's relay, so a result delivered to the activity
        // reaches client.onActivityResult.
        activity.setOnActivityResultListener("google", client::onActivityResult);

        // false starts the sign-in activity from the activity itself, under the request code 9913
        // given at initialize.
        client.login(activity, heard::add, false);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9913, started.requestCode);
        assertTrue(started.intent.getComponent().getClassName().endsWith("SignInHubActivity"));
        // The far-future expiry keeps the account usable for the token and profile calls below.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, accountResult(Long.MAX_VALUE / 2000));
        assertEquals(List.of(true), heard);

        client.getAccessToken(heard::add);
        client.getProfile(profile -> heard.add(profile.getId() + " " + profile.getDisplayName() + " " + profile.getPhotoURL()));
        // The token reported is the account's id token.
        assertEquals(List.of(true, "id-token-1", "user-1 User One https://example.com/u1.png"), heard);
    }

    @Test
    public void silentLoginGoesThroughAFragmentThatIsRemovedAfterTheResult() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GoogleClient client = initializedClient(activity);

        // true sends login through a fragment tagged CupGoogleClient, which exists only after the
        // main looper has run.
        client.login(activity, heard::add, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("CupGoogleClient"));
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // An expiry of 1 second lies in the past, so this account is already expired.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, accountResult(1));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(true), heard);
        // The fragment is removed once the result is handled, and login still reports true.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CupGoogleClient"));
        client.getAccessToken(heard::add);
        // An expired account yields an empty token.
        assertEquals("expired account", "", heard.get(1));
    }

    @Test
    public void failedResultsOtherCodesAndLogout() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        GoogleClient client = initializedClient(activity);
        client.login(activity, heard::add, false);

        // Request code 1 is not the client's, so this result is ignored and nothing is heard.
        client.onActivityResult(1, Activity.RESULT_OK, accountResult(Long.MAX_VALUE / 2000));
        Intent cancelled = new Intent().putExtra("googleSignInStatus", new Status(12501));
        // A cancelled result with status 12501 under googleSignInStatus makes login report false.
        client.onActivityResult(9913, Activity.RESULT_CANCELED, cancelled);
        assertEquals(List.of(false), heard);

        // This success is heard as true at once, while isLogin answers only later.
        client.onActivityResult(9913, Activity.RESULT_OK, accountResult(Long.MAX_VALUE / 2000));
        client.isLogin(heard::add);
        awaitHeard(3);
        assertEquals("no Play services: silent sign-in fails", false, heard.get(2));
        // logout reports false here, yet the token and the profile id afterwards are both empty.
        client.logout(heard::add);
        awaitHeard(4);
        client.getAccessToken(heard::add);
        client.getProfile(profile -> heard.add(profile.getId()));
        assertEquals(List.of(false, true, false, false, "", ""), heard);
    }

    @Test
    public void oneTapLoginFailsWhenBeginSignInFailsOnBothPaths() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GoogleOneTapClient client = new GoogleOneTapClient();
        // initialize reports true and each login then reports false. These answers come later,
        // hence awaitHeard.
        client.initialize(activity, "server-client-id", 9914, heard::add);

        client.login(activity, heard::add, false);
        awaitHeard(2);
        client.login(activity, heard::add, true);
        awaitHeard(3);
        assertEquals(List.of(true, false, false), heard);
        // The fragment added on the true path remains after that failure.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("CupGoogleOneTapClient"));
    }

    @Test
    public void oneTapResultStoresTheCredentialUntilItsTokenExpires() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        GoogleOneTapClient client = new GoogleOneTapClient();
        client.initialize(activity, "server-client-id", 9914, heard::add);
        // This login fails, but its listener stays with the client and hears every result
        // delivered below.
        client.login(activity, heard::add, false);
        awaitHeard(2);
        heard.clear();
        // Seconds since the epoch, the unit of exp.
        long now = System.currentTimeMillis() / 1000;

        // A result under request code 1 is ignored, so isLogin still reports false.
        client.onActivityResult(1, Activity.RESULT_OK, credentialResult(idToken(now + 3600)));
        client.isLogin(heard::add);
        String token = idToken(now + 3600);
        // A readable, unexpired token under 9914 is heard as true by the login listener. isLogin,
        // getAccessToken and getProfile then answer from the stored credential, and the profile id
        // is the credential's email.
        client.onActivityResult(9914, Activity.RESULT_OK, credentialResult(token));
        client.isLogin(heard::add);
        client.getAccessToken(heard::add);
        client.getProfile(profile -> heard.add(profile.getId() + " " + profile.getDisplayName() + " " + profile.getPhotoURL()));
        assertEquals(List.of(false, true, true, token, "user@example.com User One https://example.com/u1.png"), heard);
        heard.clear();

        // Each of these results is still heard as true. Yet a token with only 299 seconds left,
        // and one whose payload cannot be read, both leave isLogin false and the token empty.
        for (String expired : new String[] {idToken(now + 299), "unreadable"}) {
            client.onActivityResult(9914, Activity.RESULT_OK, credentialResult(expired));
            client.isLogin(heard::add);
            client.getAccessToken(heard::add);
        }
        Intent failed = new Intent();
        SafeParcelableSerializer.serializeToIntentExtra(Status.RESULT_CANCELED, failed, "status");
        // A cancelled status is heard as false. A good credential then restores the login until
        // logout, which reports true and leaves isLogin false.
        client.onActivityResult(9914, Activity.RESULT_CANCELED, failed);
        client.onActivityResult(9914, Activity.RESULT_OK, credentialResult(token));
        client.logout(heard::add);
        client.isLogin(heard::add);
        assertEquals(List.of(true, false, "", true, false, "", false, true, true, false), heard);
    }
}
