/*
 * Walks each MSIAP and MSSysUtils entry point once, in a fixed order, and prints each result
 * through show. It uses UnityHost for the game activity, the Play store, the notification service,
 * the mail app and the WebView. The order matters: the billing bind's started service is cleared
 * before the notification calls, and the mail app is installed just before sendEmail.
 */
package com.talmedor.game.nativeplugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.talmedor.game.nativeplugin.IAP.GooglePlay.PurchaseActivity;
import com.talmedor.game.nativeplugin.IAP.MSIAP;
import com.talmedor.game.nativeplugin.MSSysUtils;
import com.talmedor.game.nativeplugin.MSWebViewActivity;
import com.talmedor.game.nativeplugin.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * Does Unity's part: calls each entry point of MSIAP and MSSysUtils once, as the game's C# would,
 * and the device's part where Robolectric does not. Every message to Unity is printed by the
 * UnityPlayer stand-in; what the device shows is printed here. It asserts nothing.
 * Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * The host activity, which nextStarted reads started intents from.
     */
    Activity game;

    static void show(String what, Object result) {
        System.out.println("  " + what + " -> " + result);
    }

    /**
     * Unlike the tests, gives "nothing started" instead of failing when no activity was started.
     */
    String nextStarted() {
        Intent intent = shadowOf(game).getNextStartedActivity();
        return intent == null ? "nothing started" : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void run() throws Exception {
        game = UnityHost.start();

        System.out.println("== MSIAP on Google Play (its billing service is the stand-in: nothing is ever paid)");
        // The store must be registered before init binds to the billing service.
        UnityHost.registerPlayStore(new InAppBillingServiceStandIn(game));
        MSIAP iap = new MSIAP();
        iap.init("[\"coins\"]", "[\"noads\"]", "game-public-key");
        UnityHost.idleUntil(() -> iap.isReady());
        // refreshProducts and reload are called only once the plugin is ready.
        iap.refreshProducts();
        iap.reload();
        show("isReady()", iap.isReady());
        show("getProductInfo(coins)", iap.getProductInfo("coins"));
        iap.purchaseProduct("coins");
        // Only create runs, which is enough for the purchase screen to have issued its intent
        // sender request.
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class,
                shadowOf(game).getNextStartedActivity()).create().get();
        // the store's purchase screen answers: canceled, unpaid
        shadowOf(screen).callOnActivityResult(shadowOf(screen).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_CANCELED, null);
        iap.restoreProducts(null);
        // The run times out after ten seconds unless restore ends in iap_restore_failed.
        UnityHost.idleUntil(() -> UnityHost.last("iap_restore_failed") != null);

        System.out.println("== MSSysUtils");
        // Without this, runNotificationService would take the billing bind intent instead of the
        // notification service's.
        shadowOf(game.getApplication()).clearStartedServices(); // the billing bind
        MSSysUtils.rateMe();
        show("rateMe()", nextStarted());
        new MSSysUtils().openAppInStore("com.talmedor.othergame");
        show("openAppInStore(com.talmedor.othergame)", nextStarted());

        MSSysUtils.showAlert("Saved", "Your game was saved", "OK", "Cancel");
        // The alert is built on the main thread, so the looper idles before the dialog is read.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        show("showAlert(...)", shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() + " (the player taps OK)");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        AlarmManager alarms = game.getSystemService(AlarmManager.class);
        NotificationManager notifications = game.getSystemService(NotificationManager.class);
        MSSysUtils.scheduleNotification("Your pie is ready", "pie", 60);
        // Integer division of the milliseconds left by 1000, so a 60-second delay may print as 59
        // s.
        show("scheduleNotification(..., pie, 60)", "alarm in "
                + (shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis()) / 1000 + " s");
        // Fires the alarm; the service run that follows shows the notification.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        UnityHost.runNotificationService();
        UnityHost.idleUntil(() -> shadowOf(notifications).size() == 1);
        show("the alarm fires", "notification: " + shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        MSSysUtils.cancelNotification("pie");
        UnityHost.runNotificationService();
        UnityHost.idleUntil(() -> shadowOf(notifications).size() == 0);
        // Prints the number of alarms still scheduled after the cancel.
        show("cancelNotification(pie)", shadowOf(alarms).getScheduledAlarms().size() + " alarms, 0 notifications");
        MSSysUtils.cancelAllNotifications();
        // Runs the service so that cancelAllNotifications takes effect, as in the tests.
        UnityHost.runNotificationService();
        show("cancelAllNotifications()", "service ran");

        MSSysUtils.openWebView("https://news.example/today");
        MSWebViewActivity page = Robolectric.buildActivity(MSWebViewActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        WebView shown = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        show("openWebView(https://news.example/today)", "MSWebViewActivity loaded " + shadowOf(shown).getLastLoadedUrl());

        show("getAppId()", MSSysUtils.getAppId());
        show("getLocaleCountryCode()", MSSysUtils.getLocaleCountryCode());
        MSSysUtils.openFacebookCommunity("talmedor");
        // Nothing in this run installs the Facebook app, so this follows the no-app branch.
        show("openFacebookCommunity(talmedor)", nextStarted());

        UnityHost.installMailApp();
        // The mail app was installed just above, so a mailto: intent is started.
        MSSysUtils.sendEmail("{\"recipients\":[\"support@talmedor.example\"],\"subject\":\"Help\",\"body\":\"<b>Hi</b>\",\"isHtml\":true}");
        show("sendEmail(...)", nextStarted());
        // Nothing in this run installs this package.
        show("isAppInstalled(com.facebook.katana)", MSSysUtils.isAppInstalled("com.facebook.katana"));

        UnityHost.showWebView(0, 0, 200, 100);
        File shot = new File(game.getCacheDir(), "capture.jpg");
        // Captures the whole 200 × 100 frame into a 100 × 100 JPEG with a white background.
        MSSysUtils.captureWebview(0, 0, 200, 100, shot.getPath(), 100, 100, "FFFFFF");
        ShadowLooper.idleMainLooper();
        // File.length gives 0 if nothing was written.
        show("captureWebview(...)", shot.length() + " bytes of JPEG");

        MSSysUtils.copyTextToClipboard("promo-code-42");
        // Idles in case the copy is posted to the main thread, then reads the primary clip's first
        // item.
        ShadowLooper.idleMainLooper();
        show("copyTextToClipboard(promo-code-42)",
                game.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }
}
