/*
 * Background service that shows, cancels or clears notifications according to the "action" extra
 * of each intent it receives. MSSysUtils starts it directly for cancels and through a scheduled
 * alarm for "notify". As an IntentService it handles one intent at a time on a worker thread. Each
 * notification is identified by the hash of its "key" extra, so a later cancel with the same key
 * removes the one posted earlier.
 */
package com.talmedor.game.nativeplugin;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class MSNotificationService extends IntentService {

    private static String ChannelID = "com.talmedor.game.restaurantscapes.notification";
    private static String ServiceName = "MSNotificationService";

    private NotificationManager mNotificationManager;

    public MSNotificationService() {
        super(ServiceName);
    }

    /**
     * Fetches the NotificationManager once and keeps it for later intents. From Android O on,
     * notifications need the channel named by ChannelID, so it is registered here before any
     * notify.
     */
    protected void init() {
        if (mNotificationManager == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotificationManager = getSystemService(NotificationManager.class);
                NotificationChannel channel = new NotificationChannel(ChannelID, "Game notifications", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("Game notifications");
                channel.setShowBadge(true);
                mNotificationManager.createNotificationChannel(channel);
                
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mNotificationManager = getSystemService(NotificationManager.class);
                
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }
    }

    //当执行startService()的时候，就会调用IntentService的onHandleIntent()方法
    @Override
    protected void onHandleIntent(Intent workIntent) {
        
        // Runs before the null checks so the manager exists for every action below.
        init();

        if (workIntent == null) {
            return;
        }

        String action = workIntent.getStringExtra("action");
        if (action == null) {
            return;
        }
        
        if (action.equals("notify")) {
            String msg = workIntent.getStringExtra("msg");
            String key = workIntent.getStringExtra("key");
            String className = workIntent.getStringExtra("className");
            if (msg == null || key == null || className == null) {
                return;
            }
            
            try {
                ApplicationInfo myAppInfo = getApplicationInfo();
                String appName = null;
                // A label given as a literal string has no resource id (labelRes is 0), so its
                // text is read from nonLocalizedLabel instead.
                if (myAppInfo.labelRes == 0) {
                    appName = myAppInfo.nonLocalizedLabel.toString();
                } else {
                    appName = getString(myAppInfo.labelRes);
                }

                Class activityClass = Class.forName(className);
                Intent notificationIntent = new Intent(this, activityClass);
                // A tap brings back the existing activity instance rather than stacking a new one
                // on top of it.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The request code comes from the message hash, which keeps pending intents for
                // different messages apart. FLAG_UPDATE_CURRENT refreshes one that already
                // matches.
                PendingIntent contentIntent = PendingIntent.getActivity(this, msg.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ChannelID);
                builder.setContentTitle(appName);
                builder.setContentText(msg);
                builder.setSmallIcon(myAppInfo.icon);
                builder.setContentIntent(contentIntent);
                builder.setAutoCancel(true);
                builder.setDefaults(NotificationCompat.DEFAULT_ALL);
                Notification notification = builder.build();
                // Posting again with the same key replaces the earlier notification instead of
                // adding a second one.
                mNotificationManager.notify(key.hashCode(), notification);
            } catch (Exception e) {
                // A className that cannot be loaded, or any other failure while building, is
                // logged and no notification is shown.
                e.printStackTrace();
            }
            
        } else if (action.equals("cancel")) {
            String key = workIntent.getStringExtra("key");
            if (key == null) {
                return;
            }
            
            mNotificationManager.cancel(key.hashCode());
            
        } else if (action.equals("cancelAll")) {
            mNotificationManager.cancelAll();
        }
    }
}
