package com.welralio.secondfrep;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.List;

/**
 * The root helper's client side (callers also name it RootHelper): finds the root server that
 * `su … app_process … .StrServ` starts, and tracks the start while it runs.
 */
public final class DeviceManager {
    /** Where Android keeps the su binary on rooted devices. */
    public static final String[] suPaths = new String[] {
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sbin/su", "/vendor/bin/su", "/debug_ramdisk/su"
    };

    /** Kind of the request that asks the root server for its version. */
    public static final byte VERSION_REQUEST = (byte) 118;

    public volatile boolean busy = false;
    /** Set while the server is being started; prepare's watcher clears it once the server answers. */
    public volatile boolean waitingForServer = false;
    /** Set while the screen-capture permission is being asked for. */
    public volatile boolean requesting = false;
    /** Sends the server to the background with its output dropped, so that su returns at once. */
    public final String commandSuffix = " 2>&1 &";

    /** Root mode is chosen in the settings and needs a device found rooted. */
    public static boolean isRootMode() {
        return Settings2.RootSettings.rootMode != 0 && Settings2.RootSettings.isRooted == 1;
    }

    /** The su binary of a rooted device, or null. */
    public static String findSu() {
        for (final String path : suPaths) {
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /** Whether su runs; the answer goes to the root state and, when prefs is given, to "isrooted". */
    public static boolean checkRoot(SharedPreferences prefs) {
        final String su = findSu();
        final boolean rooted = su != null && ShellRunner.run(su, new String[] {"id"}) == 0;
        Settings2.RootSettings.isRooted = rooted ? 1 : 0;
        if (prefs != null) {
            prefs.edit().putInt("isrooted", Settings2.RootSettings.isRooted).commit();
        }
        return rooted;
    }

    /**
     * Asks the root server for its version and returns the answer, or null when no server answers.
     * With retry the question is repeated every 300 ms for up to 8 seconds.
     */
    public static byte[] findServer(boolean retry) {
        final long deadline = System.currentTimeMillis() + (retry ? 8000L : 0L);
        final byte[] request = new byte[17];
        EventScript.writeHeaderBytes(request, VERSION_REQUEST, -1, 0, 0, 0);
        while (true) {
            final byte[] response = new byte[64];
            final int read = new SocketClient(response.length, null).requestInet(request, response);
            // A server answers at least one header.
            if (read >= 17) {
                final byte[] answer = new byte[read];
                System.arraycopy(response, 0, answer, 0, read);
                return answer;
            }
            if (System.currentTimeMillis() >= deadline) {
                return null;
            }
            try {
                Thread.sleep(300L);
            } catch (InterruptedException ex) {
                return null;
            }
        }
    }

    /**
     * Readies a server start: a watcher thread clears the activity's waitingForServer once the new
     * server answers.
     */
    public static void prepare(final MainActivity activity) {
        final DeviceManager manager = activity.deviceManager;
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (findServer(true) != null && manager != null) {
                    manager.waitingForServer = false;
                }
            }
        }, "waitserver").start();
    }

    /** Whether the player service runs in this app. */
    public static boolean isServiceRunning(Context context) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        final List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (final ActivityManager.RunningServiceInfo info : services) {
            if (info.service != null && ActivityContext.class.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
