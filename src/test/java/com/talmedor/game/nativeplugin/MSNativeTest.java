/*
 * Checks that MSNative.dispatchInterfaceEvent sends one message to the GameObject named by
 * MSNative.init. UnityPlayer.messages records each message as target, method and payload, and the
 * payload is JSON holding event_name plus the given arguments.
 */
package com.talmedor.game.nativeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MSNativeTest {

    @Test
    public void eventsGoToTheGameObjectAsJson() {
        UnityHost.start();
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("score", 12);
        MSNative.dispatchInterfaceEvent("level_done", args);

        String[] message = UnityPlayer.messages.get(0);
        assertEquals(UnityHost.GAME_OBJECT, message[0]);
        assertEquals("DispatchInterfaceEvent", message[1]);
        Map<?, ?> json = new Gson().fromJson(message[2], Map.class);
        assertEquals("level_done", json.get("event_name"));
        // Gson reads every JSON number into a Map as a Double, so the int 12 comes back as 12.0.
        assertEquals(12.0, json.get("score"));
        // A null argument gives null rather than a JSON string.
        assertNull(MSNative.getJsonString(null));
    }
}
