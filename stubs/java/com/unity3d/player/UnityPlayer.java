/*
 * Stand-in for Unity's player view (com.unity3d.player.UnityPlayer), which ships with the Unity
 * engine and cannot be had here. It is only what the plug-ins touch: a FrameLayout made from the
 * game's Activity (which becomes currentActivity), the progress bar field "J" that DQ8StartProgress
 * and DQ8StopProgress reach by reflection, and UnitySendMessage, which logs
 * "object.method(arg)" under the tag "Unity" instead of calling into the game's scripts.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    private ProgressBar J;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    public static void UnitySendMessage(String object, String method, String arg) {
        Log.i("Unity", object + "." + method + "(" + arg + ")");
    }
}
