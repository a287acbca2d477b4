/*
 * Callback told whether a login attempt succeeded or failed.
 */
package jp.valdefen.cup.core;

public interface OnLoginListener {
    void onLogin(boolean isSuccess);
}
