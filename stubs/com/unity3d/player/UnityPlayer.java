/*
 * Stand-in for Unity's player view (the host engine, not rebuilt): an empty FrameLayout that the
 * activity shows as its content, so that overlays can be added to it.
 */
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
    }

    /**
     * quit here only removes child views; Unity's quit shuts the player down.
     */
    public void quit() {
        removeAllViews();
    }
}
