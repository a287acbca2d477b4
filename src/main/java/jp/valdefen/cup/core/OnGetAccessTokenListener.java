/*
 * Callback receiving an access token; tests expect "" when none is held.
 */
package jp.valdefen.cup.core;

public interface OnGetAccessTokenListener {
    void onGetAccessToken(String accessToken);
}
