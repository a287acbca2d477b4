/*
 * Launches StartActivity under Robolectric and checks its start-up and later behaviour.
 * AppResource checks the app's string resources and logs them, and StartParameter records only
 * links with the app's own scheme and host. onNewIntent replaces the recorded link and forwards
 * push messages as a service start. onActivityResult fans out to listeners registered by key.
 * AppResource lookups are also checked directly.
 */
package jp.valdefen.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.MessageForwardingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * A null link leaves the intent with no data. setup runs create, start and resume, so all
     * start-up work is done on return.
     */
    private static ActivityController<StartActivity> launch(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (link != null) {
            intent.setData(Uri.parse(link));
        }
        return Robolectric.buildActivity(StartActivity.class, intent).setup();
    }

    @Test
    public void startChecksResourcesAndRecordsTheDeepLink() {
        launch("valdefen://start/open?stage=3&mode=hard");

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppResource")) {
            logged.add(item.msg);
        }
        // The check logs each resource as "name = value" under the AppResource tag and ends with
        // the OK line.
        assertTrue(logged.contains("R.string.valdefen_app_scheme = valdefen"));
        assertTrue(logged.contains("R.string.url_terms = https://example.com/terms"));
        assertEquals("--- Check End OK ----", logged.get(logged.size() - 1));

        Map<String, String> parameters = StartParameter.getInstance().getQueryParameters();
        // Both query parameters of the link are kept.
        assertEquals("3", parameters.get("stage"));
        assertEquals("hard", parameters.get("mode"));
    }

    @Test
    public void startRecordsNoLinkOfAnotherSchemeOrHostOrNone() {
        // A foreign scheme, a foreign host and no link at all each leave the parameters empty.
        for (String link : new String[] {"other://start/?stage=3", "valdefen://elsewhere/?stage=3", null}) {
            launch(link);
            assertTrue(link, StartParameter.getInstance().getQueryParameters().isEmpty());
        }
    }

    @Test
    public void checkResourceNamesTheMissingResource() {
        // Reporting another package name makes the lookup fail at the app scheme, and
        // checkResource throws with a message naming it.
        Context otherPackage = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "jp.valdefen.other";
            }
        };
        try {
            AppResource.checkResource(otherPackage);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Resource Not Found: R.string.valdefen_app_scheme"));
        }
    }

    @Test
    public void newIntentReplacesTheStartParameterAndForwardsPushMessages() {
        StartActivity activity = launch("valdefen://start/?stage=1").get();

        // A push-style intent carrying a new link plus google.message_id and from extras.
        Intent push = new Intent().setData(Uri.parse("valdefen://start/?stage=2")).putExtra("google.message_id", "m1")
                .putExtra("from", "sender");
        activity.onNewIntent(push);
        assertEquals("2", StartParameter.getInstance().getQueryParameters().get("stage"));
        // The push is forwarded as a started service with the RECEIVE action, the same message id
        // and the same data.
        Intent forwarded = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("m1", forwarded.getStringExtra("google.message_id"));
        assertEquals(push.getData(), forwarded.getData());

        // An intent with no link and without those extras clears the recorded link and starts no
        // service.
        activity.onNewIntent(new Intent().putExtra("message_id", "m2"));
        assertTrue(StartParameter.getInstance().getQueryParameters().isEmpty());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void activityResultsReachEveryRegisteredListener() {
        ActivityController<StartActivity> controller = launch(null);
        StartActivity activity = controller.get();
        List<String> heard = new ArrayList<>();
        activity.setOnActivityResultListener("a", (requestCode, resultCode, data) -> heard.add("a" + requestCode));
        activity.setOnActivityResultListener("b", (requestCode, resultCode, data) -> heard.add("b" + requestCode));
        // A second listener under "b" replaces the first one. Neither the null listener nor the
        // one under a null key is ever heard.
        activity.setOnActivityResultListener("b", (requestCode, resultCode, data) -> heard.add("B" + requestCode));
        activity.setOnActivityResultListener("c", null);
        activity.setOnActivityResultListener(null, (requestCode, resultCode, data) -> heard.add("null"));

        activity.onActivityResult(7, 0, null);
        // Removing "a" after result 7 leaves only "B" to hear result 8.
        activity.removeOnActivityResultListener("a");
        activity.onActivityResult(8, 0, null);
        controller.destroy();

        // Sorting removes any dependence on dispatch order. Natural order puts uppercase first,
        // giving B7, B8, a7.
        heard.sort(null);
        assertEquals(List.of("B7", "B8", "a7"), heard);
    }

    @Test
    public void resourceLookUps() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("valdefen", AppResource.getAppScheme(context));
        assertEquals("start", AppResource.getAppSchemeHost(context));
        assertEquals("Cancel", AppResource.getString("siwa_cancel", context));
        assertNotEquals(0, AppResource.getStringResourceId("url_terms", context));
        assertNotEquals(0, AppResource.getDrawableResourceId("selector", context));
        // Unknown names give 0 rather than throwing.
        assertEquals(0, AppResource.getStringResourceId("unknown", context));
        assertEquals(0, AppResource.getArrayResourceId("unknown", context));
    }
}
