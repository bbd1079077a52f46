/*
 * Bridges native code to the Unity side. Events become a JSON object with an event_name key and
 * are sent by UnitySendMessage to the DispatchInterfaceEvent method of the game object named in
 * init, so init must run before any dispatch.
 */
package com.talmedor.game.nativeplugin;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class MSNative {
    
    private static String DISPATCH_EVENT_METHOD = "DispatchInterfaceEvent";
    private static String _sGameObjectName;

    public static void init(String gameObjectName) {
        _sGameObjectName = gameObjectName;
    }
    
    public static void dispatchInterfaceEvent(String eventName, Map<String,Object> args) {
        if (args == null) {
            args = new HashMap<String, Object>();
        }

        // Writes into the caller's map, so a map passed in still holds the event_name entry
        // afterwards.
        args.put("event_name", eventName);

        Gson gson = new Gson();
        String jsonStr = gson.toJson(args);
        UnityPlayer.UnitySendMessage(_sGameObjectName, DISPATCH_EVENT_METHOD, jsonStr);        
    }
    
    public static void dispatchInterfaceEvent(String eventName) {
        dispatchInterfaceEvent(eventName, null);
    }

    public static String getJsonString(Object args) {
        if (args != null) {
            Gson gson = new Gson();
            return gson.toJson(args);
        } else {
            return null;
        }
    }
}
