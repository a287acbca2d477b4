/*
 * Stand-in for the LINE SDK (a sign-in service, not served here): only the members LineClient
 * calls. LineLoginApi keeps what the last successful login returned, and LineApiClient answers
 * from it.
 */
package com.linecorp.linesdk.api;

import android.content.Context;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.LineLoginApi;

public class LineApiClientBuilder {
    public LineApiClientBuilder(Context context, String channelId) {
    }

    /**
     * Both builder arguments are ignored, and every built client answers from LineLoginApi's
     * static kept values with no network call. Verify and refresh just echo the kept token, and
     * each getter fails with INTERNAL_ERROR when nothing is kept.
     */
    public LineApiClient build() {
        return new LineApiClient() {
            @Override
            public LineApiResponse<LineAccessToken> getCurrentAccessToken() {
                return answer(LineLoginApi.keptAccessToken);
            }

            @Override
            public LineApiResponse<LineAccessToken> verifyToken() {
                return answer(LineLoginApi.keptAccessToken);
            }

            @Override
            public LineApiResponse<LineAccessToken> refreshAccessToken() {
                return answer(LineLoginApi.keptAccessToken);
            }

            @Override
            public LineApiResponse<LineProfile> getProfile() {
                return answer(LineLoginApi.keptProfile);
            }

            @Override
            public LineApiResponse<?> logout() {
                LineLoginApi.keptAccessToken = null;
                LineLoginApi.keptProfile = null;
                return LineApiResponse.createAsSuccess(null);
            }
        };
    }

    private static <T> LineApiResponse<T> answer(T kept) {
        return kept != null ? LineApiResponse.createAsSuccess(kept) : LineApiResponse.createAsError(LineApiResponseCode.INTERNAL_ERROR);
    }
}
