/*
 * Tests MSSysUtils' static entry points against Robolectric shadows: started intents, alert
 * dialogs, AlarmManager and NotificationManager, the package manager, telephony, the clipboard and
 * a WebView capture. Each test starts from a fresh host activity with no recorded messages.
 * nextStartedUrl takes the next started VIEW intent, so each call under test must start exactly
 * one activity before it is read. Events sent back to Unity are read through UnityHost.
 */
package com.talmedor.game.nativeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.MailTo;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MSSysUtilsTest {

    Activity host;

    @Before
    public void setUp() {
        host = UnityHost.start();
    }

    /**
     * Takes the next started intent off the queue, requires it to be ACTION_VIEW and returns its
     * data URI.
     */
    String nextStartedUrl() {
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    @Test
    public void storePages() {
        // rateMe opens the web store page for the plugin's own package, while openAppInStore below
        // uses the market: scheme.
        MSSysUtils.rateMe();
        assertEquals("https://play.google.com/store/apps/details?id=com.talmedor.game.nativeplugin", nextStartedUrl());
        new MSSysUtils().openAppInStore("com.talmedor.othergame");
        assertEquals("market://details?id=com.talmedor.othergame", nextStartedUrl());
        // An empty package id starts nothing.
        new MSSysUtils().openAppInStore("");
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void alertButtonsSendTheirEvents() {
        // The dialog is built on the main thread, so the looper must idle before getLatestDialog
        // can find it.
        MSSysUtils.showAlert("Saved", "Your game was saved", "OK", "Cancel");
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Saved", shadowOf(dialog).getTitle());
        assertEquals("Your game was saved", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both buttons of one dialog are clicked; each sends its own event, posted to the main
        // thread, hence the idle before checking.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("sys_alert_ok", "sys_alert_cancel"), UnityHost.eventNames());

        MSSysUtils.showAlert("Saved", "Your game was saved", "OK", "Cancel");
        ShadowLooper.idleMainLooper();
        // Pressing back on the second dialog counts as cancel, appending a second
        // sys_alert_cancel.
        ShadowAlertDialog.getLatestDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("sys_alert_ok", "sys_alert_cancel", "sys_alert_cancel"), UnityHost.eventNames());

        MSSysUtils.showAlert("Note", "No way back", "OK", null);
        ShadowLooper.idleMainLooper();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Note", shadowOf(dialog).getTitle());
        // A null cancel label leaves the dialog without a visible negative button.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
    }

    @Test
    public void notificationsAreScheduledShownAndCanceled() {
        AlarmManager alarms = host.getSystemService(AlarmManager.class);
        NotificationManager notifications = host.getSystemService(NotificationManager.class);
        MSSysUtils.scheduleNotification("Your pie is ready", "pie", 60);
        // Computed between the two calls, so it is about 90 seconds from now, the delay of the
        // second call.
        long expected = System.currentTimeMillis() + 90000;
        // Scheduling again under the same key replaces the first alarm, so only one alarm stays
        // scheduled.
        MSSysUtils.scheduleNotification("Your pie is baked", "pie", 90);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // Allows 5 seconds of slack between the test's clock reading and the plugin's.
        assertTrue(Math.abs(alarm.triggerAtTime - expected) < 5000);

        // Firing the alarm starts MSNotificationService; runNotificationService then runs it as
        // Android would.
        shadowOf(alarms).fireAlarm(alarm);
        UnityHost.runNotificationService();
        UnityHost.idleUntil(() -> shadowOf(notifications).size() == 1);
        // The notification id is the key's hashCode, so one key maps to one notification.
        Notification shown = shadowOf(notifications).getNotification("pie".hashCode());
        assertEquals("Native Plugin", shadowOf(shown).getContentTitle());
        // The text from the second call shows that the replacement took effect.
        assertEquals("Your pie is baked", shadowOf(shown).getContentText());
        assertEquals(R.drawable.app_icon, shown.getSmallIcon().getResId());
        // Tapping the notification opens the host activity's class.
        assertEquals(host.getClass().getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // Cancelling removes the alarm at once; the next service run removes the notification
        // already shown.
        MSSysUtils.cancelNotification("pie");
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        UnityHost.runNotificationService();
        UnityHost.idleUntil(() -> shadowOf(notifications).size() == 0);

        for (String key : new String[] {"pie", "cake"}) {
            // Each key is scheduled and fired straight away, giving two notifications with
            // different ids.
            MSSysUtils.scheduleNotification("Ready: " + key, key, 1);
            shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
            UnityHost.runNotificationService();
        }
        UnityHost.idleUntil(() -> shadowOf(notifications).size() == 2);
        MSSysUtils.cancelAllNotifications();
        UnityHost.runNotificationService();
        UnityHost.idleUntil(() -> shadowOf(notifications).size() == 0);

        // The long literal keeps the math out of int range trouble: 30 × 24 × 3600 × 1000 =
        // 2,592,000,000 ms, which exceeds Integer.MAX_VALUE.
        long inThirtyDays = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        MSSysUtils.scheduleNotification("We miss you", "later", 30L * 24 * 3600);
        // Takes the latest trigger time of all alarms, so any alarm left from earlier steps cannot
        // be picked by mistake.
        long latest = shadowOf(alarms).getScheduledAlarms().stream().mapToLong(a -> a.triggerAtTime).max().getAsLong();
        assertTrue(Math.abs(latest - inThirtyDays) < 5000);
    }

    @Test
    public void webViewShowsThePage() {
        MSSysUtils.openWebView("https://news.example/today");
        Intent started = shadowOf(host).getNextStartedActivity();
        // setup runs the full lifecycle; the WebView is then the first child of the content frame.
        MSWebViewActivity page = Robolectric.buildActivity(MSWebViewActivity.class, started).setup().get();
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://news.example/today", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void appIdAndCountry() {
        assertEquals("com.talmedor.game.nativeplugin", MSSysUtils.getAppId());
        // The default locale is saved and restored in finally, so later tests keep it.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.JAPAN);
            shadowOf(host.getSystemService(TelephonyManager.class)).setSimCountryIso("fr");
            // A SIM country ("fr") takes precedence over the locale and comes back upper-cased.
            assertEquals("FR", MSSysUtils.getLocaleCountryCode());
            shadowOf(host.getSystemService(TelephonyManager.class)).setSimCountryIso("");
            // With an empty SIM country, the code falls back to the default locale's country, JP.
            assertEquals("JP", MSSysUtils.getLocaleCountryCode());
        } finally {
            Locale.setDefault(before);
        }
    }

    /**
     * Installs a package under the app's id with the given versionCode; a second install with a
     * new code changes the version seen by later calls.
     */
    void installFacebook(int versionCode) {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = versionCode;
        shadowOf(host.getPackageManager()).installPackage(facebook);
    }

    @Test
    public void facebookPageOpensInTheAppWhenItCan() {
        MSSysUtils.openFacebookCommunity("talmedor");
        // Without the app, the web page URL is opened.
        assertEquals("https://www.facebook.com/talmedor", nextStartedUrl());
        installFacebook(3002850);
        MSSysUtils.openFacebookCommunity("talmedor");
        // versionCode 3002850 gets the facewebmodal link, while 3002849 below gets the page link,
        // so the switch lies between those two codes.
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/talmedor", nextStartedUrl());
        installFacebook(3002849);
        MSSysUtils.openFacebookCommunity("talmedor");
        assertEquals("fb://page/talmedor", nextStartedUrl());
    }

    @Test
    public void emailReachesAMailApp() {
        String json = "{\"recipients\":[\"ann@example.com\"],\"cc\":[\"bob@example.com\"],\"bcc\":[\"cat@example.com\"],"
                + "\"subject\":\"Hi\",\"body\":\"<b>Bold</b> move\",\"isHtml\":true}";
        MSSysUtils.sendEmail(json);
        // With no activity able to take mailto: links, nothing is started.
        assertNull(shadowOf(host).getNextStartedActivity());

        UnityHost.installMailApp();

        MSSysUtils.sendEmail(json);
        // The mail is sent as a mailto: URI; bcc travels as an extra header, not a field of its
        // own.
        MailTo mail = MailTo.parse(shadowOf(host).getNextStartedActivity().getDataString());
        assertEquals("ann@example.com", mail.getTo());
        assertEquals("bob@example.com", mail.getCc());
        assertEquals("cat@example.com", mail.getHeaders().get("bcc"));
        assertEquals("Hi", mail.getSubject());
        // With isHtml true, the tags are stripped: "<b>Bold</b> move" becomes "Bold move".
        assertEquals("Bold move", mail.getBody());

        // Every field has the wrong JSON type; the test expects no exception, empty recipients and
        // body, and the default subject "No Subject".
        MSSysUtils.sendEmail("{\"recipients\":\"ann@example.com\",\"subject\":5,\"body\":[1],\"isHtml\":\"yes\"}");
        mail = MailTo.parse(shadowOf(host).getNextStartedActivity().getDataString());
        assertTrue(mail.getTo() == null || mail.getTo().isEmpty());
        assertEquals("No Subject", mail.getSubject());
        assertTrue(mail.getBody() == null || mail.getBody().isEmpty());
    }

    @Test
    public void installedApps() {
        // The app's own package always counts as installed under Robolectric.
        assertTrue(MSSysUtils.isAppInstalled("com.talmedor.game.nativeplugin"));
        assertFalse(MSSysUtils.isAppInstalled("com.not.installed"));
    }

    @Test
    public void webViewCaptures() {
        // Gives the WebView a frame of 200 × 100 pixels whose top left corner is at (10, 20).
        UnityHost.showWebView(10, 20, 210, 120);
        File shot = new File(host.getCacheDir(), "shot.jpg");

        // Captures that same rect into a 100 × 100 JPEG with an FF0000 background; the saved image
        // takes the requested output size, not the source size.
        MSSysUtils.captureWebview(10, 20, 200, 100, shot.getPath(), 100, 100, "FF0000");
        ShadowLooper.idleMainLooper();
        assertEquals(shot.getPath(), UnityHost.last("sys_captured_webview").get("path"));
        Bitmap image = BitmapFactory.decodeFile(shot.getPath());
        assertEquals(100, image.getWidth());
        assertEquals(100, image.getHeight());

        // An unreadable colour, then a rect outside the view with zero output size and a null
        // colour: each still sends sys_captured_webview, but without a path.
        MSSysUtils.captureWebview(10, 20, 200, 100, shot.getPath(), 100, 100, "not a colour");
        ShadowLooper.idleMainLooper();
        MSSysUtils.captureWebview(300, 300, 50, 50, shot.getPath(), 0, 0, null);
        ShadowLooper.idleMainLooper();
        assertEquals(3, UnityHost.events().size());
        // Events 1 and 2 are the two failed captures; event 0 is the first, successful one.
        for (Map<String, Object> event : UnityHost.events().subList(1, 3)) {
            assertEquals("sys_captured_webview", event.get("event_name"));
            assertFalse(event.containsKey("path"));
        }
    }

    @Test
    public void clipboardGetsTheText() {
        ClipboardManager clipboard = host.getSystemService(ClipboardManager.class);
        MSSysUtils.copyTextToClipboard("promo-code-42");
        assertEquals("promo-code-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying null puts an empty string on the clipboard.
        MSSysUtils.copyTextToClipboard(null);
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
