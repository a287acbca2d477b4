/*
 * Callback told whether initialization succeeded or failed.
 */
package jp.valdefen.cup.core;

public interface OnInitializeListener {
    void onInitialize(boolean isSuccess);
}
