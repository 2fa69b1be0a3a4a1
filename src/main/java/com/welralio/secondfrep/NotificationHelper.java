/*
 * Builds Android notifications and, on Android 8.0 and later, the notification channels they post
 * to. getChannel derives a channel id from whether sound and vibration are wanted. It reuses a
 * channel the system already has under that id, and otherwise creates one with a localized name.
 * buildNotification asks for the silent, non-vibrating channel and builds an ongoing notification
 * whose custom view comes from createRemoteViews. ProgressNotificationBuilder is a holder whose
 * fields are filled in first; its build method then turns them into a progress notification. The
 * static audio attributes are created on first need and shared by later sound channels.
 */
package com.welralio.secondfrep;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

public final class NotificationHelper {
    /**
     * Applied to every vibrating channel; the pattern passed into getChannel only decides whether
     * vibration is on, and its own values are not used.
     */
    public static final long[] VIBRATE_PATTERN;
    /**
     * Built lazily in getChannel the first time a sound channel is created, then shared by all
     * later ones.
     */
    public static AudioAttributes sAudioAttributes;
    public static final Uri sDefaultNotificationSound;

    static {
        sDefaultNotificationSound = RingtoneManager.getDefaultUri(2);
        VIBRATE_PATTERN = new long[] { 100L, 300L, 150L, 300L, 400L, 300L, 150L, 300L, 100L };
        sAudioAttributes = null;
    }

    public Notification notification;

    /**
     * Inflates notification_custom and fills its icon, title and text views; buildNotification
     * passes the same title, text and icon it sets on the builder, so the custom view matches the
     * standard fields.
     */
    public static RemoteViews createRemoteViews(Context context, CharSequence title,
            CharSequence text, int icon) {
        RemoteViews remoteViews = new RemoteViews(
                context.getPackageName(), R.layout.notification_custom);
        remoteViews.setImageViewResource(R.id.notif_icon, icon);
        remoteViews.setTextViewText(R.id.notif_title, title);
        remoteViews.setTextViewText(R.id.notif_text, text);
        return remoteViews;
    }

    /**
     * Returns null before Android 8.0 or with no context, so callers must fall back to a builder
     * without a channel.
     */
    public static NotificationChannel getChannel(Context context, boolean withSound, long[] vibratePattern) {
        NotificationChannel channel;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        if (context == null) {
            return null;
        }
        boolean vibrate;
        // A pattern needs more than two entries to count; null, empty, one-entry and two-entry
        // arrays all give a channel without vibration.
        if (vibratePattern != null && vibratePattern.length > 2) {
            vibrate = true;
        } else {
            vibrate = false;
        }
        // The id encodes both choices, so each of the four combinations has its own channel: sound
        // only gives "notsnd", both give "notsndvib", neither gives "not".
        String channelId = "not" + (withSound ? "snd" : "") + (vibrate ? "vib" : "");
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService("notification");
        // An existing channel is returned unchanged, so its sound and vibration stay whatever they
        // were when it was first created.
        channel = notificationManager.getNotificationChannel(channelId);
        if (channel != null) {
            return channel;
        }
        // The display name follows the same pattern as the id, appending the sound and vibrate
        // labels with a space before each.
        StringBuilder strBuilder = new StringBuilder(context.getText(R.string.notif_channel_name));
        if (withSound) {
            strBuilder.append(" ");
            strBuilder.append(context.getText(R.string.notif_channel_sound));
        }
        if (vibrate) {
            strBuilder.append(" ");
            strBuilder.append(context.getText(R.string.notif_channel_vibrate));
        }
        channel = new NotificationChannel(channelId, strBuilder.toString(), NotificationManager.IMPORTANCE_DEFAULT);
        if (withSound) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (sAudioAttributes == null) {
                    sAudioAttributes = new AudioAttributes.Builder().setUsage(5).setContentType(4).build();
                }
                channel.setSound(sDefaultNotificationSound, sAudioAttributes);
            } else {
                channel.setSound(sDefaultNotificationSound, null);
            }
        } else {
            // Passing null for the sound makes the channel silent instead of leaving a default
            // sound on it.
            channel.setSound(null, null);
        }
        if (vibrate) {
            channel.setVibrationPattern(VIBRATE_PATTERN);
        } else {
            // Vibration is switched off explicitly so the channel does not vibrate by default.
            channel.enableVibration(false);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            // Registering the channel makes it exist under channelId, so the next call with the
            // same flags returns it from the lookup above.
            notificationManager.createNotificationChannel(channel);
        }
        return channel;
    }

    /**
     * A mutable holder: callers set the public fields, then call build. channelId is used only on
     * Android 8.0 and later, and the progress bar is always determinate, showing progress out of
     * max.
     */
    public static final class ProgressNotificationBuilder {
        public CharSequence text;
        public CharSequence title;
        public int icon;
        public String channelId;
        public PendingIntent intent;
        public int progress;
        public int max;
        public Context activity;
        public boolean autoCancel;
        public long when;

        /**
         * Caps text at 5120 characters; null and shorter sequences come back as given, so a
         * 6000-character string returns its first 5120.
         */
        public static CharSequence truncate(CharSequence charSequence) {
            if (charSequence == null) {
                return charSequence;
            }
            if (charSequence.length() > 5120) {
                return charSequence.subSequence(0, 5120);
            }
            return charSequence;
        }

        public final Notification build() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = this.channelId;
                Notification notification =
                    new Notification.Builder(activity, channelId)
                        .setWhen(this.when)
                        .setContentTitle(this.title)
                        .setContentText(this.text)
                        .setSmallIcon(this.icon)
                        .setContentIntent(this.intent)
                        .setProgress(this.max, this.progress, false)
                        .setChannelId(channelId)
                            .setAutoCancel(this.autoCancel)
                            .build();
                return notification;
            } else {
                Notification notification = new Notification.Builder(activity)
                        .setWhen(when)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setSmallIcon(icon)
                        .setContentIntent(intent)
                        .setProgress(max, progress, false)
                        .setAutoCancel(autoCancel)
                        .build();
                return notification;
            }
        }
    }

    public static Notification buildNotification(Context context, CharSequence title,
            CharSequence text, int icon, PendingIntent pendingIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses the silent, non-vibrating channel "not"; when getChannel returns null, control
            // falls through to the builder without a channel below.
            NotificationChannel channel = getChannel(context, false, null);
            if (channel != null) {
                // Marked ongoing, so the user cannot swipe it away, and stamped with the current
                // time.
                Notification notification =
                        new Notification.Builder(context,
                                channel.getId())
                                .setWhen(System.currentTimeMillis())
                                .setContentTitle(title)
                                .setContentText(text)
                                .setOngoing(true)
                                .setSmallIcon(icon)
                                .setContentIntent(pendingIntent)
                                .setCustomContentView(createRemoteViews(context, title, text,
                                        icon))
                                .setChannelId(channel.getId())
                            .build();
                return notification;
            }
        }
        // Reached before Android 8.0 or when no channel could be got, for example with a null
        // context.
        Notification notification = new Notification.Builder(context)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setSmallIcon(icon)
                .setContentIntent(pendingIntent)
                .setCustomContentView(createRemoteViews(context, title, text,
                        icon))
                .build();
        return notification;
    }
}
