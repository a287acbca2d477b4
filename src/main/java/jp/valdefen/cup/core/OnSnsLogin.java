/*
 * Single-method hook that starts a login; it takes no arguments.
 */
package jp.valdefen.cup.core;

public interface OnSnsLogin {
    void login();
}
