/*
 * Callback told whether a user is currently logged in.
 */
package jp.valdefen.cup.core;

public interface OnIsLoginListener {
    void onIsLogin(boolean isLogin);
}
