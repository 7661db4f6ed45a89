/*
 * Stand-in for Unity's player (com.unity3d.player.UnityPlayer), which the engine provides at run
 * time: UnitySendMessage records and prints each message instead of delivering it to a game object.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** Each message sent, as "object.method(message)". */
    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        messages.add(line);
        System.out.println("UnitySendMessage: " + line);
    }
}
