/*
 * Holds, for the whole process, the deep link the app was started with. initialize loads the app's
 * own scheme and host and forgets any earlier link. setIntent keeps an intent's data only when
 * both the scheme and the host match exactly. Callers then read the link's query parameters.
 */
package jp.valdefen.app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the deep link that started the app, when its scheme and host are the app's own.
 */
public class StartParameter {
    /**
     * One eager instance, so every caller shares the same recorded link.
     */
    private static final StartParameter instance = new StartParameter();

    private String scheme;
    private String host;
    private Uri uri;

    public static StartParameter getInstance() {
        return instance;
    }

    /**
     * Must run before setIntent; until then scheme is null and setIntent's equals call would
     * throw.
     */
    public void initialize(Context context) {
        uri = null;
        scheme = AppResource.getAppScheme(context);
        host = AppResource.getAppSchemeHost(context);
    }

    public void setIntent(Context context, Intent intent) {
        Uri data = intent.getData();
        // A link that does not match, or a missing one, leaves whatever was recorded before
        // untouched.
        if (data != null && scheme.equals(data.getScheme()) && host.equals(data.getHost())) {
            uri = data;
        }
    }

    /**
     * The recorded link's query parameters; empty when none was recorded.
     */
    public Map<String, String> getQueryParameters() {
        // A fresh map on each call, so callers cannot change the stored link. For
        // "?stage=3&mode=hard" it holds stage=3 and mode=hard, and a repeated name keeps the first
        // value.
        Map<String, String> parameters = new HashMap<>();
        if (uri != null) {
            for (String name : uri.getQueryParameterNames()) {
                parameters.put(name, uri.getQueryParameter(name));
            }
        }
        return parameters;
    }
}
