// Stand-in for the Unity engine's UnityPlayer, with only the members this jar uses. It is
// compiled with the plug-ins so that they build and run under Robolectric, and never packaged.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Logs what Unity would receive: the game object, its method and the message. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnitySendMessage", gameObject + " " + method + " " + message);
    }
}
