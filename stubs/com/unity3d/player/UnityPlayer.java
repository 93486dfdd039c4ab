// Stand-in for Unity's player class, which the Unity engine supplies in a game; the engine is not
// rebuilt here. It hands each message on to android.util.Log so that a run and a test can see
// what the game would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    /**
     * Unity delivers the message to the named method on the named GameObject; here no object
     * receives it, and the logged text is what tests compare.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnitySendMessage", gameObject + "." + methodName + "(" + message + ")");
    }
}
