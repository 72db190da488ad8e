package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer (the engine is not rebuilt here). It holds the player activity
 * and logs what Unity would receive from UnitySendMessage (tag "UnityPlayer"), so a run can read it.
 * Compiled with the plug-in, never packaged: Unity brings the real class.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String arg) {
        Log.i("UnityPlayer", "UnitySendMessage(" + gameObject + ", " + method + ", " + arg + ")");
    }
}
