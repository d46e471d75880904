/*
 * Stand-in for the Unity engine's player view (the engine is not rebuilt here): a plain view with
 * a solid background that takes every input event. UnitySendMessage logs, under the tag "Unity",
 * what would reach the game's scripts.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x1E, 0x3A, 0x5F));
        setFocusable(true);
    }

    /**
     * Empty in this stub, unlike Unity, where pause and resume stop and restart the engine.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void quit() {
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public boolean injectEvent(InputEvent event) {
        return true;
    }

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + "." + method + "(" + message + ")");
    }
}
