package com.welralio.secondfrep;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * The app monitor: starts the macros bound to an app when that app comes to the foreground (the
 * accessibility service reports it through the local PKGCHANGED broadcast), and the macros tagged
 * with a broadcast's tag when that broadcast arrives.
 */
public class AppMonitorService extends BaseMonitorService {
    /** The player's action that plays the macro of the "fid" extra. */
    public static final String ACTION_PLAY = "com.welralio.secondfrep.action.PLAY";

    /** The broadcasts whose tags actionReceiver knows. */
    public static final String[] actions = new String[] {
        Intent.ACTION_HEADSET_PLUG, Intent.ACTION_LOCALE_CHANGED, Intent.ACTION_AIRPLANE_MODE_CHANGED,
        Intent.ACTION_DOCK_EVENT, Intent.ACTION_SCREEN_OFF, Intent.ACTION_CONFIGURATION_CHANGED,
        Intent.ACTION_SCREEN_ON, Intent.ACTION_MEDIA_BUTTON, Intent.ACTION_CAMERA_BUTTON,
        "com.x0.welralio.frep.action.NOTIFICATION", "com.x0.welralio.frepsecond.action.SILENTNOTIF",
        "com.x0.welralio.frep.action.PROTECTCLASS", "com.x0.welralio.frepsecond.action.MANAGECURRENT",
        "com.x0.welralio.frepsecond.action.EDITCURRENT", "com.x0.welralio.frepsecond.action.SWITCHAUTO"
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final IntentFilter filter = new IntentFilter();
        for (final String action : actions) {
            filter.addAction(action);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.actionReceiver, filter);
        }
        setAccessibilityActive(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onIntentChanged(Intent newIntent) {
        final ComponentName component = newIntent != null ? newIntent.getComponent() : null;
        if (component == null) {
            return;
        }
        final String pkg = component.getPackageName();
        final String cls = component.getClassName();
        for (final ActionItem finger : loadFingers(this)) {
            // Bound to an app (flag bits 0-1), autorun not disabled (0x100); a class, where both
            // sides name one, must match too.
            final int mode = finger.flags & 3;
            if (mode == 0 || (finger.flags & 0x100) != 0 || finger.isRemoved() || !pkg.equals(finger.packageName)) {
                continue;
            }
            if (mode == 3 && cls.length() > 0 && finger.className != null && finger.className.length() > 0 && !cls.equals(finger.className)) {
                continue;
            }
            startFinger(this, finger.fileId);
        }
    }

    @Override
    public void onAction(Intent intent, String tag) {
        for (final ActionItem finger : loadFingers(this)) {
            if ((finger.flags & 0x100) == 0 && !finger.isRemoved() && tag.equals(finger.tag)) {
                startFinger(this, finger.fileId);
            }
        }
    }

    /** Asks the player to play the macro fid. */
    public static void startFinger(Context context, long fid) {
        final Intent intent = new Intent(context, ActivityContext.class).setAction(ACTION_PLAY).putExtra("fid", fid);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** Every macro in the database, in the order of their rows; empty when the database is busy. */
    public static ArrayList<ActionItem> loadFingers(Context context) {
        final ArrayList<ActionItem> fingers = new ArrayList<>();
        final FrepSession session = FrepSession.getInstance(context, null);
        if (!session.ensureOpen(1500)) {
            return fingers;
        }
        final Cursor cursor = session.queryFingers();
        if (cursor != null) {
            // queryFingers leaves the cursor on the first row.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                final ActionItem finger = new ActionItem();
                if (session.fingerTable.readRecord(finger, cursor)) {
                    fingers.add(finger);
                }
            }
            cursor.close();
        }
        session.endOperation();
        return fingers;
    }
}
