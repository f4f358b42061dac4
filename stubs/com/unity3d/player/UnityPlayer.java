// Stand-in for Unity's UnityPlayer: the engine isn't served anywhere. Each message to the game's
// scripts becomes one log line under the tag "Unity", where the start prints it and tests read it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
