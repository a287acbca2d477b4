/*
 * Stand-in for the LINE SDK (a sign-in service, not served here): only the members LineClient
 * calls. LineLoginApi keeps what the last successful login returned, and LineApiClient answers
 * from it.
 */
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.Scope;

import java.util.List;

public class LineAuthenticationParams {
    public static class Builder {
        /**
         * The scopes are ignored here, unlike the SDK, where they are carried into the login.
         */
        public Builder scopes(List<Scope> scopes) {
            return this;
        }

        public LineAuthenticationParams build() {
            return new LineAuthenticationParams();
        }
    }
}
