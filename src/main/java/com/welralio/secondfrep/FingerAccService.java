package com.welralio.secondfrep;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The accessibility service that replays macros: the player hands it touch groups, which it
 * dispatches as gestures one at a time, and key presses, which it performs as global actions. It
 * also hosts the toast and rectangle overlays of OverlayManager and reports the foreground app to
 * the monitor service.
 */
public class FingerAccService extends AccessibilityService {
    public static boolean serviceRunning = false;

    /** Set while a gesture of GestureDispatcher kind 0 waits for its callback. */
    public static final class GestureLock {
        public boolean pending = false;
    }

    /** Touch groups waiting to be dispatched; a cancelled gesture drops them all. */
    public static final class GestureQueue {
        public boolean cancelled = false;
        public final ArrayList<GestureBuilder.StrokeGroup> pending = new ArrayList<>();
    }

    public final GestureLock gestureLock = new GestureLock();
    public final GestureCallback gestureCallback = new GestureCallback(this);
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final GestureQueue gestureQueue = new GestureQueue();
    public volatile boolean gestureCancelled = false;
    public volatile boolean gestureCompleted = false;

    public OverlayToast overlayToast = null;
    public float toastAlpha = 1.0f;
    public int overlayBaseOffset = 0;
    /** Distance of a bottom toast from the screen edge; negative until computed. */
    public int toastOffsetY = -1;
    public OverlayRect overlayRect = null;
    public int rectAlpha = 255;
    public final OverlayHideRunnable hideOverlayRunnable = new OverlayHideRunnable();

    /** Hides the toast and the rectangle that OverlayManager.showOverlay put up. */
    public final class OverlayHideRunnable implements Runnable {
        @Override
        public final void run() {
            if (overlayToast != null) {
                overlayToast.setVisibility(false);
                handler.post(overlayToast.toastRunnable);
            }
            if (overlayRect != null) {
                overlayRect.setVisibility(false);
                handler.post(overlayRect.updater);
            }
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        serviceRunning = true;
        DisplayUtil.accService = this;
        OverlayManager.getInstance(this).overlay = new ServiceHolder(this);
        this.toastAlpha = Settings2.PanelSettings.alpha / 255.0f;
        // The app monitor hears the window changes reported below.
        startService(new Intent(this, AppMonitorService.class));
    }

    /** Window changes report the foreground package to the monitor service (local broadcast). */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || event.getPackageName() == null) {
            return;
        }
        final Intent intent = new Intent("com.x0.welralio.frepsecond.action.PKGCHANGED");
        intent.putExtra("pkgname", event.getPackageName().toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onInterrupt() {
        cancelGestures();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        detach();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        detach();
        super.onDestroy();
    }

    private void detach() {
        serviceRunning = false;
        if (DisplayUtil.accService == this) {
            DisplayUtil.accService = null;
        }
        final OverlayManager manager = OverlayManager.instance;
        if (manager != null && manager.overlay != null && manager.overlay.service == this) {
            manager.overlay = null;
        }
        this.hideOverlayRunnable.run();
        cancelGestures();
        stopService(new Intent(this, AppMonitorService.class));
    }

    /** Called by the gesture callback: wakes the thread waiting in GestureDispatcher. */
    public final void onGestureResult() {
        synchronized (this.gestureLock) {
            this.gestureLock.pending = false;
            this.gestureLock.notifyAll();
        }
    }

    /** Drops the queued groups and releases a waiting dispatch. */
    public final void cancelGestures() {
        this.gestureQueue.cancelled = true;
        synchronized (this.gestureQueue.pending) {
            this.gestureQueue.pending.clear();
        }
        onGestureResult();
    }

    /**
     * Plays the touch groups of one step in time order, each as one gesture that this thread waits
     * for. Key groups (kind 2) are pressed as global actions. Returns false when a gesture was
     * cancelled, rejected or the player stopped.
     */
    public final boolean playGroups(ArrayList<GestureBuilder.StrokeGroup> groups, ActivityContext.StopSignal stop) {
        this.gestureQueue.cancelled = false;
        synchronized (this.gestureQueue.pending) {
            this.gestureQueue.pending.clear();
            this.gestureQueue.pending.addAll(groups);
        }
        final android.graphics.Point size = DisplayUtil.getScreenSize(this);
        GestureBuilder.screen.set(size.x, size.y);
        final long base = ActivityContext.now();
        final int first = groups.isEmpty() ? 0 : groups.get(0).start;
        while (true) {
            final GestureBuilder.StrokeGroup group;
            synchronized (this.gestureQueue.pending) {
                if (this.gestureQueue.pending.isEmpty()) break;
                group = this.gestureQueue.pending.remove(0);
            }
            if (this.gestureQueue.cancelled || stop.requested) return false;
            final long wait = base + (group.start - first) - ActivityContext.now();
            if (wait > 0 && stop.sleep(wait)) return false;
            if ((group.kind & 2) != 0) {
                final int action = GestureBuilder.mapCode(group.flags);
                if (action != 0) performGlobalAction(action);
                continue;
            }
            GestureBuilder.next = group;
            if (GestureBuilder.buildGesture() == null) continue;
            this.gestureCancelled = false;
            this.gestureCompleted = false;
            new GestureDispatcher(this, 0).run();
            if (this.gestureCancelled) return false;
        }
        return !this.gestureQueue.cancelled;
    }

    /** The screen as a bitmap (API 30 and up), or null when the system gives none within 3 s. */
    public Bitmap captureScreen() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
        final Bitmap[] shot = new Bitmap[1];
        final CountDownLatch done = new CountDownLatch(1);
        takeScreenshot(Display.DEFAULT_DISPLAY, getMainExecutor(), new TakeScreenshotCallback() {
            @Override
            public void onSuccess(ScreenshotResult result) {
                final HardwareBuffer buffer = result.getHardwareBuffer();
                if (buffer != null) {
                    final Bitmap hw = Bitmap.wrapHardwareBuffer(buffer, result.getColorSpace());
                    shot[0] = hw == null ? null : hw.copy(Bitmap.Config.ARGB_8888, false);
                    buffer.close();
                }
                done.countDown();
            }

            @Override
            public void onFailure(int errorCode) {
                done.countDown();
            }
        });
        try {
            done.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return null;
        }
        return shot[0];
    }
}
