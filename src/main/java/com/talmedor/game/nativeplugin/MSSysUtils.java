/*
 * Static helpers the Unity game calls for platform features, all working on
 * UnityPlayer.currentActivity: store links, alert dialogs, local notifications, email, clipboard,
 * installed-app checks and saving an on-screen WebView as a JPEG. Results that arrive later, such
 * as a dialog button press or a finished capture, go back to the game as events through
 * MSNative.dispatchInterfaceEvent, so MSNative.init must already have run. Notifications are
 * scheduled as alarms that start MSNotificationService, and both sides key them by the hash of the
 * same key string.
 */
package com.talmedor.game.nativeplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import de.cketti.mailto.EmailIntentBuilder;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MSSysUtils {
    
    /**
     * Event names sent to the game: the two alert events when a dialog closes, and the capture
     * event when a WebView capture ends, with or without a saved file.
     */
    public static String EVENT_ALERT_OK = "sys_alert_ok";
    public static String EVENT_ALERT_CANCEL = "sys_alert_cancel";
    public static String EVENT_CAPTURED_WEBVIEW = "sys_captured_webview";
    
    /**
     * Created lazily by initAlertHandler and reused for every alert.
     */
    private static Handler _alertHandler;
    
    /**
     * Cached on first use, so they keep the objects obtained from whichever activity was current
     * at that first call.
     */
    private static ClipboardManager _sClipboardMgr;
    private static PackageManager _sPackageManager;

    /**
     * Opens the store web page for this app's own package, starting the activity on the UI thread.
     */
    public static void rateMe() {
        final Activity act = UnityPlayer.currentActivity;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String appPackageName = act.getApplication().getPackageName();
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="+appPackageName);
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
                act.startActivity(rateIntent);
            }
        });
    }
    
    /**
     * Uses the market: scheme with the given package id and does nothing for a null or empty id.
     */
    public void openAppInStore(final String appId) {
        final Activity act = UnityPlayer.currentActivity;
        if (appId == null || appId.length() <= 0) {
            return;
        }
        
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse("market://details?id=" + appId);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                act.startActivity(goToMarket);
            }
        });
    }

    /**
     * Only the first call builds the handler and later calls return at once. It needs a current
     * activity to reach the main looper.
     */
    protected static void initAlertHandler() {
        if (_alertHandler == null) {
            final Activity act = UnityPlayer.currentActivity;
            // Bound to the main looper so the dialog is built and shown on the UI thread, whatever
            // thread calls showAlert. It is built once; each dialog is built on the activity that is
            // current when it is shown.
            _alertHandler = new Handler(act.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case SHOW_DIALOG:
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(UnityPlayer.currentActivity);
                            AlertDlgConfig dlgConfig = (AlertDlgConfig)msg.obj;
                            alertBuilder.setTitle(dlgConfig.title);
                            alertBuilder.setMessage(dlgConfig.msg);
                            alertBuilder.setPositiveButton(dlgConfig.yesStr, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    MSNative.dispatchInterfaceEvent(EVENT_ALERT_OK);
                                }
                            });
                            // A null cancelStr gives a one-button dialog. A cancel event can then
                            // still come from the cancel listener below.
                            if (dlgConfig.cancelStr != null) {
                                alertBuilder.setNegativeButton(dlgConfig.cancelStr, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        MSNative.dispatchInterfaceEvent(EVENT_ALERT_CANCEL);
                                    }
                                });
                            }
                            // Back or a tap outside cancels the dialog, as the cancel button does.
                            alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    MSNative.dispatchInterfaceEvent(EVENT_ALERT_CANCEL);
                                }
                            });
                            AlertDialog dialog = alertBuilder.create();
                            dialog.show();
                            break;
                    }
                }
            };
        }
    }

    /**
     * Message code recognised by the handler's switch; any other code is ignored.
     */
    private static final int SHOW_DIALOG = 1;
    /**
     * Can be called from any thread: it only packs the strings into an AlertDlgConfig and posts
     * it, and the dialog appears later on the main thread. The choice comes back as an
     * EVENT_ALERT_OK or EVENT_ALERT_CANCEL event.
     */
    public static void showAlert(String title, String msg, String yesStr, String cancelStr) {
        initAlertHandler();
        Message m = _alertHandler.obtainMessage();
        m.what = SHOW_DIALOG;

        AlertDlgConfig config = new AlertDlgConfig();
        config.title = title;
        config.msg = msg;
        config.yesStr = yesStr;
        config.cancelStr = cancelStr;
        m.obj = config;
        
        m.sendToTarget();
    }
    
    /**
     * Carries one dialog's strings through Message.obj from showAlert to the handler.
     */
    private static class AlertDlgConfig {
        public String title;
        public String msg;
        public String yesStr;
        public String cancelStr;
    }

    /**
     * Sets a one-shot alarm that starts MSNotificationService with the notify action; for example,
     * a delaySeconds of 60 sets it to the current time plus 60000 ms. The request code is
     * key.hashCode(), so scheduling again with the same key replaces the pending alarm and its
     * extras. The current activity's class name travels along so that a tap on the notification
     * reopens that activity.
     */
    public static void scheduleNotification(String msg, String key, long delaySeconds) {
        Activity act = UnityPlayer.currentActivity;

        Intent intent = new Intent(act, MSNotificationService.class);
        intent.putExtra("action", "notify");
        intent.putExtra("msg", msg);
        intent.putExtra("key", key);
        intent.putExtra("className", act.getClass().getName());

        PendingIntent pendingIntent = PendingIntent.getService(act, key.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)act.getSystemService(Context.ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(cal.getTimeInMillis() + delaySeconds*1000);
        // RTC uses wall-clock time and does not wake the device; the alarm fires once the device
        // is next awake.
        alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
    }

    /**
     * Removes a scheduled alarm, then asks the service to remove any notification already shown
     * for the key.
     */
    public static void cancelNotification(String key) {
        Activity act = UnityPlayer.currentActivity;

        Intent intent = new Intent(act, MSNotificationService.class);
        // PendingIntent matching ignores extras, so this bare intent with the same component and
        // request code finds the one made in scheduleNotification.
        PendingIntent pendingIntent = PendingIntent.getService(act, key.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmMgr = (AlarmManager)act.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pendingIntent);
        
        // The extras are added only after the PendingIntent lookup; the same intent object then
        // carries the cancel action to the service.
        intent.putExtra("action", "cancel");
        intent.putExtra("key", key);
        act.startService(intent);
    }
    
    /**
     * Clears notifications already shown; scheduled alarms are left in place.
     */
    public static void cancelAllNotifications() {
        Activity act = UnityPlayer.currentActivity;
        Intent intent = new Intent(act, MSNotificationService.class);
        intent.putExtra("action", "cancelAll");
        act.startService(intent);
    }

    public static void openWebView(final String url) {
        final Activity act = UnityPlayer.currentActivity;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passes the url to MSWebViewActivity as the "url" extra, started from the UI
                // thread.
                Intent intent = new Intent(act, MSWebViewActivity.class);
                intent.putExtra("url", url);
                act.startActivity(intent);
            }
        });
    }

    public static String getAppId() {
        Activity act = UnityPlayer.currentActivity;
        return act.getApplication().getPackageName();
    }


    /**
     * Prefers the SIM's country and falls back to the default locale's country when there is no
     * telephony service or the SIM gives none. The result is uppercased, so "us" becomes "US"; the
     * locale fallback can still be an empty string.
     */
    public static String getLocaleCountryCode() {
        Activity act = UnityPlayer.currentActivity;

        String countryCode = null;
        TelephonyManager tm = (TelephonyManager)act.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            countryCode = tm.getSimCountryIso();
        }

        if (countryCode == null || countryCode.isEmpty()) {
            countryCode = Locale.getDefault().getCountry();
        }

        if (countryCode != null) {
            countryCode = countryCode.toUpperCase();
        }

        return countryCode;
    }

    public static void openFacebookCommunity(String pageHandle) {
        Activity act = UnityPlayer.currentActivity;

        String facebookUrl = "https://www.facebook.com/" + pageHandle;
        final PackageManager packageManager = act.getPackageManager();
        // Stays the https URL unless the lookup below finds the app installed.
        String uriStr = facebookUrl;

        try {
            PackageInfo info = packageManager.getPackageInfo("com.facebook.katana", 0);
            int version = info.versionCode;
            // Installed versions at or above this version code get the facewebmodal link that
            // wraps the web URL; older ones get the page link with the bare handle.
            if (version >= 3002850) {
                uriStr = "fb://facewebmodal/f?href=" + facebookUrl;
            } else {
                uriStr = "fb://page/" + pageHandle;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Any failure to start an activity, such as no app for the URI, is swallowed silently.
        try {
            Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
            Uri facebookUri = Uri.parse(uriStr);
            facebookIntent.setData(facebookUri);
            act.startActivity(facebookIntent);
        } catch (Exception e) {

        }
    }

    /**
     * Expects a JSON object with the optional keys subject, recipients, cc, bcc, body and isHtml.
     * A missing key or one of the wrong type falls back to a default: subject "No Subject", no
     * recipients, empty body, plain text, and no cc or bcc. Gson maps JSON arrays to ArrayList and
     * booleans to Boolean, and the instanceof checks rely on that.
     */
    public static void sendEmail(String jsonParams) {
        if (jsonParams == null) {
            return;
        }

        Gson gson = new Gson();
        Map params = gson.fromJson(jsonParams, Map.class);
        if (params == null) {
            return;
        }

        Object subjectObj = params.get("subject");
        String subject = "No Subject";
        if (subjectObj instanceof String) {
            subject = (String)subjectObj;
        }

        Object recipientsObj = params.get("recipients");
        ArrayList<String> recipients = new ArrayList<String>();
        if (recipientsObj instanceof ArrayList<?>) {
            recipients = (ArrayList<String>)recipientsObj;
        }

        Object ccObj = params.get("cc");
        ArrayList<String> cc = null;
        if (ccObj instanceof ArrayList<?>) {
            cc = (ArrayList<String>)ccObj;
        }

        Object bccObj = params.get("bcc");
        ArrayList<String> bcc = null;
        if (bccObj instanceof ArrayList<?>) {
            bcc = (ArrayList<String>)bccObj;
        }

        Object bodyObj = params.get("body");
        String body = "";
        if (bodyObj instanceof String) {
            body = (String)bodyObj;
        }

        Object isHtmlObj = params.get("isHtml");
        boolean isHtml = false;
        if (isHtmlObj instanceof Boolean) {
            isHtml = (boolean)isHtmlObj;
        }

        EmailIntentBuilder emailBuilder = EmailIntentBuilder.from(UnityPlayer.currentActivity)
                .to(recipients)
                .subject(subject);
        if (cc != null) {
            emailBuilder.cc(cc);
        }

        if (bcc != null) {
            emailBuilder.bcc(bcc);
        }
        
        // HTML is turned into plain text with the markup stripped, so "<b>Hi</b>" becomes "Hi".
        // The overload that takes flags exists only from Android N on.
        if (isHtml) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                body = Html.fromHtml(body, 0).toString();
            } else {
                body = Html.fromHtml(body).toString();
            }
        }
        emailBuilder.body(body);

        Intent intent = emailBuilder.build();

        Activity act = UnityPlayer.currentActivity;
        // If no app can handle the mail intent, nothing is started and no event is sent.
        if (intent.resolveActivity(act.getPackageManager()) != null) {
            act.startActivity(intent);
        }
    }

    public static boolean isAppInstalled(String packageName) {
        if (_sPackageManager == null) {
            Activity act = UnityPlayer.currentActivity;
            _sPackageManager = act.getPackageManager();
        }
        
        boolean installed = false;
        try {
            _sPackageManager.getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            
        }
        return installed;
    }

    /**
     * Searches the current window for each WebView whose position and size are all within 3 px of
     * x, y, width and height, and posts a capture to each one it finds. A capture is saved as a
     * JPEG at savePath, optionally letterboxed to destWidth by destHeight. It is reported by an
     * EVENT_CAPTURED_WEBVIEW event whose map holds "path" only when a file was written. With no
     * match, the event is sent at once without a path.
     */
    public static void captureWebview(final int x, final int y, int width, int height, final String savePath,
                                      final int destWidth, final int destHeight, final String background) {

        Activity act = UnityPlayer.currentActivity;
        Window window = act.getWindow();
        View decorView = window.getDecorView();

        boolean webviewFound = false;

        List<View> views = MSSysUtils.getAllChildViews(decorView);
        for (View view : views) {
            if (view instanceof WebView) {
                float viewX = view.getX();
                float viewY = view.getY();
                float viewWidth = view.getWidth();
                float viewHeight = view.getHeight();

                if(Math.abs(x-viewX) < 3
                        && Math.abs(y-viewY) < 3
                        && Math.abs(viewWidth - width) < 3
                        && Math.abs(viewHeight - height) < 3) {

                    webviewFound = true;

                    final WebView webView = (WebView)view;
                    // Drawing runs later on the view's thread, so the event is sent from there
                    // after captureWebview has returned.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            HashMap map = new HashMap();
                            try {
                                Bitmap bitmap = MSSysUtils.getWebviewBitmap(webView);
                                if (bitmap != null) {
                                    // A zero or negative target size keeps the captured size, and
                                    // so does a size already within 3 px of the target.
                                    if (destWidth > 0 && destHeight > 0) {
                                        int w = bitmap.getWidth();
                                        int h = bitmap.getHeight();
                                        if(Math.abs(w-destWidth) > 3 || Math.abs(h-destHeight) > 3) {
                                            //scale to fit, keeping aspect ratio
                                            float scale = (float)destWidth/w;
                                            // Takes the smaller ratio so the whole capture fits.
                                            // For example, 400x300 into 200x200 gives 0.5 and
                                            // 0.667, so 0.5 is used and a 200x150 image is drawn
                                            // at offset 0, 25.
                                            float scale1 = (float)destHeight/h;
                                            if (scale1 < scale) {
                                                scale = scale1;
                                            }
                                            int dw = (int)(w * scale);
                                            int dh = (int)(h * scale);
                                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, dw, dh, true);
                                            bitmap.recycle();

                                            // The output has exactly the requested size. The
                                            // border around the scaled image takes the background
                                            // colour, or stays unpainted when none is given.
                                            bitmap = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
                                            Canvas canvas = new Canvas(bitmap);
                                            if (!TextUtils.isEmpty(background)) {
                                                // background is an RGB hex string with no prefix,
                                                // such as "FF8800", and the OR makes it fully
                                                // opaque. A non-hex string throws and is caught
                                                // below, so no path is reported.
                                                int bgColor = Integer.parseInt(background, 16);
                                                bgColor = 0xff000000 | bgColor;  //set full alpha
                                                canvas.drawColor(bgColor);
                                            }

                                            int dx = (destWidth - dw) / 2;
                                            int dy = (destHeight - dh) / 2;
                                            canvas.drawBitmap(scaledBitmap, dx, dy, null);

                                            scaledBitmap.recycle();
                                        }
                                    }
                                    // Written at JPEG quality 80. An exception here, for example
                                    // from an unwritable savePath, leaves out the path entry, but
                                    // the event is still sent.
                                    FileOutputStream fos = new FileOutputStream(savePath);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                                    bitmap.recycle();
                                    fos.flush();
                                    fos.close();

                                    map.put("path", savePath);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Sent for every matched WebView, so several matches produce several
                            // events.
                            MSNative.dispatchInterfaceEvent(EVENT_CAPTURED_WEBVIEW, map);
                        }
                    });
                }
            }
        }

        if (!webviewFound) {
            MSNative.dispatchInterfaceEvent(EVENT_CAPTURED_WEBVIEW);
        }
    }

    /**
     * Renders the view at its current on-screen size and returns null when it has no size yet
     * (zero width or height).
     */
    private static Bitmap getWebviewBitmap(WebView webview) {
        int w = webview.getWidth();
        int h = webview.getHeight();

        Bitmap bitmap = null;
        if (w > 0 && h > 0) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            webview.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Depth-first, with each child listed before its own descendants; the starting view itself is
     * not included.
     */
    private static List<View> getAllChildViews(View view) {
        List<View> list = new ArrayList<View>();
        if (view == null) {
            return list;
        }

        if (view instanceof ViewGroup) {
            ViewGroup vp = (ViewGroup) view;
            for (int i = 0; i < vp.getChildCount(); i++) {
                View viewChild = vp.getChildAt(i);
                list.add(viewChild);
                list.addAll(getAllChildViews(viewChild));
            }
        }
        return list;
    }

    private interface GetClipboardCallback {
        public void OnComplete(ClipboardManager cpMgr);
    }
    /**
     * Runs on the UI thread, fetches the ClipboardManager once and passes it to the callback
     * there.
     */
    private static void getClipboardManager(final GetClipboardCallback callback) {
        final Activity act = UnityPlayer.currentActivity;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_sClipboardMgr == null) {
                    _sClipboardMgr = (ClipboardManager)act.getSystemService(Context.CLIPBOARD_SERVICE);
                }
                if (callback != null) {
                    callback.OnComplete(_sClipboardMgr);
                }
            }
        });
    }
    /**
     * Null is copied as an empty string. The copy happens on the UI thread, after this method has
     * returned.
     */
    public static void copyTextToClipboard(String text) {
        final String data = (text == null ? "" : text);
        getClipboardManager(new GetClipboardCallback() {
            @Override
            public void OnComplete(ClipboardManager cpMgr) {
                if (cpMgr != null) {
                    ClipData clip = ClipData.newPlainText("data", data);
                    cpMgr.setPrimaryClip(clip);
                }
            }
        });
    }
}
