/*
 * Receives Firebase Cloud Messaging pushes and either hands them to in-app listeners or posts a
 * status-bar notification. onMessageReceived turns a data push into an Intent, and handleMessage
 * reads its extras. When listeners are enabled and at least one is registered, it builds a
 * PushMessage and passes it to each listener. Otherwise it shows a notification and updates the
 * launcher badge. Listener registration and the enabled and app-running flags are static, so
 * screens set them and every service instance reads them. A new token is stored and then sent to
 * the server on a PushRegistrationThread.
 */
package com.selrenor.appocrcustomer.fcm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.selrenor.appocrcustomer.MainActivity;
import com.selrenor.appocrcustomer.R;
import com.selrenor.appocrcustomer.push.C2DMessaging;
import com.selrenor.appocrcustomer.push.PushMessage;
import com.selrenor.appocrcustomer.screens.splash.SplashActivity;
import com.selrenor.appocrcustomer.utils.BadgeManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.CopyOnWriteArrayList;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Last used notification id; it cycles through 0 to MAX_NOTIFICATIONS-1, so at most that many
     * notifications from this class stay visible.
     */
    private static int notificationId = 0;
    private static final int MAX_NOTIFICATIONS = 10;
    /**
     * Copy-on-write, so listeners can be added or removed while notifyListeners iterates over a
     * snapshot.
     */
    private static CopyOnWriteArrayList<OnNewPushListener> eventListeners = new CopyOnWriteArrayList<>();
    /**
     * When false, pushes go to the status bar even if listeners are registered.
     */
    private static boolean listenersEnabled;
    /**
     * Chooses which activity a tapped notification opens.
     */
    private static boolean appRunning;

    public static void addListener(OnNewPushListener listener) {
        // A listener that is already registered is not added again, so each one is called once per
        // push.
        if (!eventListeners.contains(listener))
            eventListeners.add(listener);
    }

    public static void removeListener(OnNewPushListener listener) {
        eventListeners.remove(listener);
    }

    public static void enableListeners() {
        listenersEnabled = true;
    }

    public static void disableListeners() {
        listenersEnabled = false;
    }

    public static void setAppRunning(boolean running) {
        appRunning = running;
    }

    /**
     * A listener that throws is logged and skipped, so the remaining listeners still receive the
     * message.
     */
    private static void notifyListeners(PushMessage message) {
        for (OnNewPushListener listener : eventListeners) {
            try {
                listener.OnNewPushEvent(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        // The token is stored first because the thread's constructor reads the registration id
        // back through C2DMessaging.
        C2DMessaging.setRegistrationId(this, token);
        new PushRegistrationThread(this).start();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // process message data if it's not empty
        if (remoteMessage.getData().size() > 0) {
            Intent intent = remoteMessage.toIntent();
            handleMessage(intent);
        }
    }

    private void handleMessage(Intent intent) {
        try {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                // Both conditions are needed for in-app delivery; with listeners disabled or none
                // registered, the push becomes a status-bar notification instead.
                if (listenersEnabled && eventListeners.size() > 0) {
                    final PushMessage message = new PushMessage();
                    message.setMessage((String) extras.get("message"));
                    // Extra "A" selects the case below and how many params are read from extras
                    // "B" onward; a missing "A" makes the switch throw, which the outer catch
                    // logs, and a value other than "0" to "5" matches no case, so no listener is
                    // told.
                    message.setType((String) extras.get("A"));
                    switch (message.getType()) {

                        case "0":
                            message.setParams(new String[]{
                                    (String) extras.get("B"),
                                    (String) extras.get("C"),
                                    (String) extras.get("D"),
                                    (String) extras.get("E"),
                                    (String) extras.get("F")
                            });
                            notifyListeners(message);
                            break;
                        case "1":
                            message.setParams(new String[]{
                                    (String) extras.get("B"),
                                    (String) extras.get("C"),
                                    (String) extras.get("D")
                            });
                            notifyListeners(message);
                            break;
                        case "2":
                            message.setParams(new String[]{
                                    (String) extras.get("B"),
                                    (String) extras.get("C"),
                                    (String) extras.get("D")
                            });
                            notifyListeners(message);
                            break;
                        case "3":
                            message.setParams(new String[]{
                                    (String) extras.get("B"),
                                    (String) extras.get("C"),
                                    (String) extras.get("D"),
                                    (String) extras.get("E")
                            });
                            notifyListeners(message);
                            break;
                        case "4":
                            message.setParams(new String[]{
                                    (String) extras.get("B")
                            });
                            notifyListeners(message);
                            break;
                        // Type "5" carries only the message text, with no params.
                        case "5":
                            notifyListeners(message);
                            break;
                    }
                } else {
                    // The "Badge" extra must be a decimal string; if it is missing or not numeric,
                    // Integer.valueOf throws before the notification is built and the push is only
                    // logged.
                    createStatusBarNotification((String) extras.get("message"), Integer.valueOf((String) extras.get("Badge")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createStatusBarNotification(String message, int badge) {

        String appName = getResources().getString(R.string.app_name);
        long when = System.currentTimeMillis();

        Intent intent;
        // If the app is running, the tap reopens MainActivity; otherwise it starts from
        // SplashActivity.
        if (appRunning) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, SplashActivity.class);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, whose intent is replaced by the newest one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = getNotificationBuilder(this, "YLG")
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_push_icon)
                .setTicker(message)
                .setWhen(when)
                .setContentTitle(appName)
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                        + "://" + getPackageName() + "/" + R.raw.notification_tone))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .build();

        NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Example: starting from 0, the first ten calls use ids 1 to 9 and then 0, and the
        // eleventh reuses id 1, replacing the first notification.
        notificationId = (notificationId + 1) % MAX_NOTIFICATIONS;

        if (notifManager != null)
            notifManager.notify(notificationId, notification);

        // A badge of 0 or less clears the launcher badge rather than setting it.
        if (badge > 0) {
            BadgeManager.setBadge(this, badge);
        } else {
            BadgeManager.clearBadge(this);
        }
    }

    /**
     * On API 26 and above the channel must exist before notifying, so it is created here first; on
     * older versions NotificationCompat ignores the channel id.
     */
    private static NotificationCompat.Builder getNotificationBuilder(Context context, String channelId) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            prepareChannel(context, channelId);
            return new NotificationCompat.Builder(context, channelId);
        } else {
            return new NotificationCompat.Builder(context, channelId);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void prepareChannel(Context context, String id) {
        final String appName = context.getString(R.string.app_name);
        String description = context.getString(R.string.description_channel);
        final int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel is created only once; Android keeps a channel's importance and sound after
        // creation, so later changes to these settings do not affect devices where the channel
        // already exists.
        if (nm != null && nm.getNotificationChannel(id) == null) {
            NotificationChannel channel = new NotificationChannel(id, appName, importance);
            channel.setDescription(description);
            // From API 26 the channel's sound plays, not the builder's, so it gets the app's tone.
            channel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                            + "://" + context.getPackageName() + "/" + R.raw.notification_tone),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            nm.createNotificationChannel(channel);
        }
    }


    /**
     * Implemented by screens that want pushes in-app; a listener is registered with addListener
     * and is called only while listeners are enabled.
     */
    public interface OnNewPushListener {

        void OnNewPushEvent(PushMessage push);
    }

}
