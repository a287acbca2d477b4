/*
 * Callback told whether a logout attempt succeeded or failed.
 */
package jp.valdefen.cup.core;

public interface OnLogoutListener {
    void onLogout(boolean isSuccess);
}
