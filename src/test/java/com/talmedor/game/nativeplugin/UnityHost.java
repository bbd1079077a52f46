package com.talmedor.game.nativeplugin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Unity's part in the tests: the game activity, and the events that reach the GameObject. */
public final class UnityHost {

    public static final String GAME_OBJECT = "NativeBridge";

    private UnityHost() {
    }

    public static Activity start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
        MSNative.init(GAME_OBJECT);
        return activity;
    }

    /** Serves coins and noads from the Play billing stand-in for IabHelper's bind, as the device would. */
    public static void registerPlayStore(InAppBillingServiceStandIn store) {
        store.addProduct("coins", "Coins", "A bag of coins", "$0.99", 990000, "USD");
        store.addProduct("noads", "No ads", "Removes the ads", "$2.99", 2990000, "USD");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(UnityPlayer.currentActivity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    /** Runs MSNotificationService on the next intent started for it, as Android would. */
    public static void runNotificationService() {
        Intent work = shadowOf(UnityPlayer.currentActivity.getApplication()).getNextStartedService();
        Robolectric.buildService(MSNotificationService.class, work).create().startCommand(0, 1);
    }

    /** Installs a mail app that takes mailto: links. */
    public static void installMailApp() {
        ComponentName mailApp = new ComponentName("com.mail", "com.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(UnityPlayer.currentActivity.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(UnityPlayer.currentActivity.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
    }

    /** Shows a WebView in the game activity at the given frame. */
    public static WebView showWebView(int left, int top, int right, int bottom) {
        WebView webView = new WebView(UnityPlayer.currentActivity);
        UnityPlayer.currentActivity.setContentView(webView);
        // Robolectric's WebView has no engine to lay it out: the host gives it its frame
        webView.new PrivateAccess().super_setFrame(left, top, right, bottom);
        return webView;
    }

    public static List<Map<String, Object>> events() {
        List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
        for (String[] message : UnityPlayer.messages) {
            events.add(new Gson().fromJson(message[2], Map.class));
        }
        return events;
    }

    public static List<String> eventNames() {
        List<String> names = new ArrayList<String>();
        for (Map<String, Object> event : events()) {
            names.add((String) event.get("event_name"));
        }
        return names;
    }

    /** The last event of that name, or null. */
    public static Map<String, Object> last(String eventName) {
        Map<String, Object> found = null;
        for (Map<String, Object> event : events()) {
            if (eventName.equals(event.get("event_name"))) {
                found = event;
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds; work on other threads posts back to it. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; events so far: " + eventNames());
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
