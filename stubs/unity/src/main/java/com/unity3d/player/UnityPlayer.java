// Stand-in for Unity's player (the engine is not rebuilt): UnitySendMessage prints each message a
// plug-in sends to the game's scripts and keeps it where a run can read it.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Every message sent, as "object.method(message)".
     */
    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Unity would instead call the named object's method; this only prints and records.
        String line = gameObject + "." + method + "(" + message + ")";
        System.out.println("UnitySendMessage " + line);
        messages.add(line);
    }
}
