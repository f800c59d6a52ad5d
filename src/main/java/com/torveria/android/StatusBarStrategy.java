package com.torveria.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Shows the update offer as a status-bar notification. remind() is always false, so this strategy
 * never asks for a reminder.
 */
public final class StatusBarStrategy extends Strategy {
    private String statusBarTitle;
    private String statusBarDescription;
    private String hash;
    private static final String CHANNEL_ID = "pushlinkChannelId";
    private static final String CHANNEL_NAME = "Pushlink Notifications";
    // Default importance level for the notification channel.
    private static final int CHANNEL_IMPORTANCE = NotificationManager.IMPORTANCE_DEFAULT;

    StatusBarStrategy() {
        super();
    }

    @Override
    void notifyUser(final Intent intent, final Context context, final int icon, final String hash) {
        this.hash = hash;
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pi;
        // From API 31 a PendingIntent must state whether it is mutable; older releases get no
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pi = PendingIntent.getActivity(context, 0, intent, 0);
        }
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder notificationBuilder = new Notification.Builder(context).setContentTitle(statusBarTitle)
                    .setContentText(statusBarDescription).setSmallIcon(icon).setContentIntent(pi);

            // From API 26 a notification without a channel is not shown. The channel must exist
            // before the builder is given its id. Reflection reaches both calls without a
            // compile-time reference to NotificationChannel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel(notificationManager);
                setChannelId(notificationBuilder);
            }

            notification = notificationBuilder.build();

        } else {
            notification = new Notification(icon, statusBarTitle, System.currentTimeMillis());
            notification.setLatestEventInfo(context, statusBarTitle, statusBarDescription, pi);
        }
        // NO_CLEAR keeps the user from swiping the notification away or removing it with
        // clear-all.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.defaults |= Notification.DEFAULT_SOUND;
        // The id is the package name's hash, so this app has at most one update notification.
        // Cancelling first replaces any earlier one.
        notificationManager.cancel(context.getPackageName().hashCode());
        notificationManager.notify(context.getPackageName().hashCode(), notification);
    }

    @Override
    void unNotifyUser(final Context context) {
        // Only the update notification, posted under the package name's hash, is removed.
        this.hash = null;
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(context.getPackageName().hashCode());
    }

    @Override
    boolean remind() {
        return false;
    }

    /**
     * Errors are only logged; notifyUser still posts, and on API 26+ the notification may then not
     * appear.
     */
    private void createNotificationChannel(final NotificationManager notificationManager) {
        try {
            Class<?> notificationChannelClass = Class.forName("android.app.NotificationChannel");
            Constructor<?> notificationChannelConstructor = notificationChannelClass.getDeclaredConstructor(String.class, CharSequence.class, int.class);
            Object notificationChannel = notificationChannelConstructor.newInstance(CHANNEL_ID, CHANNEL_NAME, CHANNEL_IMPORTANCE);

            Method createNotificationChannelMethod = notificationManager.getClass().getDeclaredMethod("createNotificationChannel", notificationChannelClass);
            createNotificationChannelMethod.invoke(notificationManager, notificationChannel);

            Log.d("PUSHLINK", "Notification channel created successfully");
        } catch (Exception e) {
            Log.e("PUSHLINK", "Creating notification channel failed", e);
        }
    }

    private void setChannelId(final Notification.Builder notificationBuilder) {
        try {
            Method setChannelMethod = notificationBuilder.getClass().getDeclaredMethod("setChannelId", String.class);
            setChannelMethod.invoke(notificationBuilder, CHANNEL_ID);

            Log.d("PUSHLINK", "Channel set successfully");
        } catch (Exception e) {
            Log.e("PUSHLINK", "Channel set failed", e);
        }
    }

    public String getStatusBarTitle() {
        return statusBarTitle;
    }

    public void setStatusBarTitle(final String statusBarTitle) {
        this.statusBarTitle = statusBarTitle;
    }

    public String getStatusBarDescription() {
        return statusBarDescription;
    }

    public void setStatusBarDescription(final String statusBarDescription) {
        this.statusBarDescription = statusBarDescription;
    }

    @Override
    public String getHash() {
        return hash;
    }

    @Override
    public void setHash(final String hash) {
        this.hash = hash;
    }
}
