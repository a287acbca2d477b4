/*
 * Stand-in for the LINE SDK (a sign-in service, not served here): only the members LineClient
 * calls. LineLoginApi keeps what the last successful login returned, and LineApiClient answers
 * from it.
 */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;

public class LineLoginApi {
    /** The intent that opens LINE's login screen. */
    public static final String ACTION_LOGIN = "com.linecorp.linesdk.auth.LOGIN";

    /** What the login screen returns: a LineApiResponseCode name, then on SUCCESS the token and profile. */
    public static final String EXTRA_RESPONSE_CODE = "response_code";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_DISPLAY_NAME = "display_name";
    public static final String EXTRA_PICTURE_URL = "picture_url";
    public static final String EXTRA_STATUS_MESSAGE = "status_message";

    /** What the last successful login returned; null when nothing is kept. */
    public static LineAccessToken keptAccessToken;
    public static LineProfile keptProfile;

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        return new Intent(ACTION_LOGIN).putExtra("channel_id", channelId);
    }

    /**
     * Unlike the SDK, this reads plain string extras and on SUCCESS keeps the token and profile
     * statically for every client. A missing code gives INTERNAL_ERROR, and an unknown name throws
     * from valueOf.
     */
    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        if (intent == null || intent.getStringExtra(EXTRA_RESPONSE_CODE) == null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR);
        }
        LineApiResponseCode code = LineApiResponseCode.valueOf(intent.getStringExtra(EXTRA_RESPONSE_CODE));
        if (code == LineApiResponseCode.SUCCESS) {
            String picture = intent.getStringExtra(EXTRA_PICTURE_URL);
            keptAccessToken = new LineAccessToken(intent.getStringExtra(EXTRA_ACCESS_TOKEN));
            keptProfile = new LineProfile(intent.getStringExtra(EXTRA_USER_ID),
                    intent.getStringExtra(EXTRA_DISPLAY_NAME), picture == null ? null : Uri.parse(picture),
                    intent.getStringExtra(EXTRA_STATUS_MESSAGE));
        }
        return new LineLoginResult(code);
    }
}
