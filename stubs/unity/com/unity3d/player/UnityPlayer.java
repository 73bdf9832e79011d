// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: the game is absent, so
// each message sent to it is printed and kept for the example and the tests to read.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    /** Every message sent so far, as "gameObject.method(message)". */
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    /**
     * Unity delivers this to the named game object's method; here nothing receives it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        System.out.println("UnitySendMessage " + line);
        messages.add(line);
    }
}
