/*
 * Stand-in for the LINE SDK (a sign-in service, not served here): only the members LineClient
 * calls. LineLoginApi keeps what the last successful login returned, and LineApiClient answers
 * from it.
 */
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineProfile;

public interface LineApiClient {
    LineApiResponse<LineAccessToken> getCurrentAccessToken();

    LineApiResponse<LineAccessToken> verifyToken();

    LineApiResponse<LineAccessToken> refreshAccessToken();

    LineApiResponse<LineProfile> getProfile();

    LineApiResponse<?> logout();
}
