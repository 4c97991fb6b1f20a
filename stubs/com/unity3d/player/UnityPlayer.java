/*
 * Stand-in for Unity's player (the host program, not served here). UnitySendMessage prints each
 * message as "UnitySendMessage <object>.<method>(<message>)" and keeps it in `messages` as
 * "<object>.<method>: <message>", so the start and tests can read what the game received.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + "(" + message + ")");
        messages.add(gameObject + "." + methodName + ": " + message);
    }
}
