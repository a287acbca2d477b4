/*
 * Stand-in for the LINE SDK (a sign-in service, not served here): only the members LineClient
 * calls. LineLoginApi keeps what the last successful login returned, and LineApiClient answers
 * from it.
 */
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    /**
     * Only three codes here; the SDK's enum has more, such as NETWORK_ERROR.
     */
    SUCCESS,
    CANCEL,
    INTERNAL_ERROR
}
