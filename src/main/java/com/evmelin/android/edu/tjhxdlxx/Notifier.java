/*
 * Posts the notifications for a running Service: one ongoing foreground notification and one
 * notification per incoming message. The foreground builder is kept between calls, so the first
 * notifyFore starts the foreground state and later calls only change its text. Message
 * notifications take their title and text from the message payload and open either a named
 * launcher entry or MainActivity. lastMsgId records the last message id so clear() can remove it,
 * and lastSound limits sound and vibration to one burst per eight seconds across messages.
 */
package com.evmelin.android.edu.tjhxdlxx;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;

import com.evmelin.android.edu.tjhxdlxx.push.Push;

@SuppressWarnings("deprecation")
public class Notifier {
    private final int ICON_MESSAGE = R.drawable.ic_message;
    private final int ICON_SERVICE = R.drawable.ic_message;

    /**
     * IDX_SERVICE_ID is used both for startForeground and for later notify calls, so updates
     * replace the same notification. When grouped, every message uses IDX_MESSAGE_ID and replaces
     * the previous one.
     */
    private final int IDX_SERVICE_ID = 0x019B3;
    private final int IDX_MESSAGE_ID = 0x019BD;
    /**
     * Minimum gap of 8000 ms between messages that may play sound or vibrate.
     */
    private final long INTERVAL_SOUND = 1000 * 8;

    private Context                 context;
    private Service                 service;
    private NotificationManager     notificationManager;
    /**
     * Null means notifyFore has not started a foreground notification, or enfore(false) has
     * removed it.
     */
    private NotificationCompat.Builder foreNotificationBuilder;
    private long                    lastSound   = 0;
    /**
     * -1 means no message has been posted yet.
     */
    private int                     lastMsgId   = -1;

    public Notifier(Context context, Service service) {
        this.context = context;
        this.service = service;
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Removes every notification this manager posted and leaves the foreground state. The builder
     * is not reset, so the next notifyFore updates through notify instead of calling
     * startForeground again.
     */
    public void clearUp() {
        if(notificationManager != null) {
            notificationManager.cancelAll();
            service.stopForeground(true);
        }
    }

    /**
     * Cancels only the most recent message id. Earlier messages posted under other ids stay
     * visible.
     */
    public void clear() {
        if(notificationManager != null) {
            if(lastMsgId != -1) {
                notificationManager.cancel(lastMsgId);
            }
        }
    }

    /**
     * Turning this on only calls Push.hello. Turning it off stops the foreground state only if
     * notifyFore built one, then drops the builder so the next notifyFore starts over.
     */
    public void enfore(boolean enforeOn) {
        if(enforeOn) {
            Push.hello(context);
        }
        else {
            if(foreNotificationBuilder != null) {
                service.stopForeground(true);
                foreNotificationBuilder = null;
            }
        }
    }

    public void notifyFore(String label) {
        // Decides below whether to call startForeground or to update the existing notification.
        boolean firstTime = foreNotificationBuilder == null;
        Intent notificationIntent = new Intent(context, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("B_N_FORE", "TRUE");
        notificationIntent.putExtras(bundle);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|
                Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // on each call.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        String appName = context.getString(R.string.app_name);
        // Title, icon and time are set once. Later calls change only the text and the intent.
        if(firstTime) {
            foreNotificationBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle(appName)
                    .setSmallIcon(ICON_SERVICE)
                    .setWhen(System.currentTimeMillis());
        }

        // A null or empty label shows the login prompt, otherwise the current-user prefix followed
        // by the label.
        String content = TextUtils.isEmpty(label) ?
                                context.getString(R.string.notifi_login_first) :
                                context.getString(R.string.notifi_current_user) + label;
        foreNotificationBuilder
                .setContentText(content)
                .setContentIntent(contentIntent);

        if(firstTime) {
            service.startForeground(IDX_SERVICE_ID, foreNotificationBuilder.build());
        }
        else {
            if(notificationManager != null) {
                notificationManager.notify(IDX_SERVICE_ID, foreNotificationBuilder.build());
            }
        }
    }

    public void notifyMessage(int id, String mid, String message,
                              String pkgName, String entryClass,
                              boolean playSound, boolean playVibrate, boolean groupNotify) {
        // Grouping ignores the caller's id, so every grouped message shares one slot and one
        // PendingIntent.
        if(groupNotify) {
            id = IDX_MESSAGE_ID;
        }

        Intent notificationIntent;
        // open the given entry unless both package and class are the wildcard "*"
        if(null != pkgName && null != entryClass && !(pkgName.equals("*") && entryClass.equals("*"))) {
            notificationIntent = new Intent(Intent.ACTION_MAIN, null);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // The class name is built by appending the entry to the package, e.g. package "a.b"
            // and entry "Main" give "a.b.Main".
            ComponentName cn = new ComponentName(pkgName, pkgName + "." + entryClass);
            notificationIntent.setComponent(cn);
        }
        else {
            notificationIntent = new Intent(context, MainActivity.class);
        }
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                Intent.FLAG_ACTIVITY_NEW_TASK);

        // JSON fields are read from the HTML-stripped text, while the raw message is what goes
        // into the extras.
        String msg = Html.fromHtml(message).toString();
        String name = Helper.getJSONString(msg, "name");
        String type = Helper.getJSONString(msg, "type");
        String msgId = Helper.getJSONString(msg, "id");
        if(TextUtils.isEmpty(name)) {
            name = context.getString(R.string.notifi_content_title);
        }
        // Text falls back in this order: title, then content, then the whole stripped message,
        // then a default string.
        String content = Helper.getJSONString(msg, "title");
        if(TextUtils.isEmpty(content)) {
            content = Helper.getJSONString(msg, "content");
        }
        if(TextUtils.isEmpty(content)) {
            content = msg;
        }
        if(TextUtils.isEmpty(content)) {
            content = context.getString(R.string.notifi_content_body);
        }

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        Bundle bundle = new Bundle();
        long when = System.currentTimeMillis();
        bundle.putString("B_N_MSG", message);
        bundle.putString("B_N_MID", mid);
        bundle.putString("B_N_TYPE", type);
        bundle.putString("B_N_MSGID", msgId);
        notificationIntent.putExtras(bundle);

        // Using id as the request code keeps a separate PendingIntent per id. A repeated id
        // overwrites the earlier extras.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                id,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(ICON_MESSAGE)
                .setContentTitle(name)
                .setContentText(content)
                .setWhen(when)
                .setContentIntent(contentIntent)
                .build();
        // Assigned, not OR-ed, so each message starts with lights only.
        notification.defaults = Notification.DEFAULT_LIGHTS;
        long timestamp = System.currentTimeMillis();
        // If the last sound was at 10000 ms, a message at 15000 stays silent (5000 is not over
        // 8000), and one at 18001 may play. lastSound moves forward even when both flags are
        // false.
        if(timestamp - lastSound > INTERVAL_SOUND) {
            if(playSound) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
            if(playVibrate) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            lastSound = timestamp;
        }
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

        lastMsgId = id;
        notificationManager.notify(id, notification);
    }
}
