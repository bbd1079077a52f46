package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer, which is not available outside a Unity build.
 * The host (the example or a test) sets currentActivity; every message the plugin sends is
 * printed and kept in messages, in order.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    public static final List<String[]> messages = new ArrayList<String[]>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + "): " + message);
        messages.add(new String[] {gameObject, method, message});
    }
}
