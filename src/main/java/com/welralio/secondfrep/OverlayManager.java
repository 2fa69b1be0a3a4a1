/*
 * Shows an overlay toast, and optionally a rectangle with a label and icon, as windows of the
 * running FingerAccService. getInstance returns one shared manager. showOverlay reaches the
 * service through the overlay holder and builds the toast and rectangle views when they are first
 * needed, using accessibility-overlay params that are neither focusable nor touchable. It then
 * positions the views, fills in text and icons, and posts their update runnables on the service's
 * handler. The service's hide runnable is removed and posted again on every call, so the newest
 * message decides when it runs.
 */
package com.welralio.secondfrep;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;

public final class OverlayManager {

    /**
     * Guards reads and replacement of instance.
     */
    public static final Object lock = new Object();
    public static OverlayManager instance;
    public ServiceHolder overlay;
    public ServiceHolder pendingOverlay;
    public final Context context;

    public OverlayManager(final Context context) {
        this.context = context;
    }

    /**
     * A new manager is made when none exists or when the stored one holds a different application
     * context, compared by reference. A replacement starts with both holder fields null.
     */
    public static OverlayManager getInstance(final Context context) {
        synchronized (lock) {
            OverlayManager manager = instance;
            if (manager == null) {
                instance = new OverlayManager(context.getApplicationContext());
            } else if (manager.context != context.getApplicationContext()) {
                instance = new OverlayManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    /** A message with its icon in the toast, at the bottom, for the usual time. */
    public final void showMessage(final int icon, final String text) {
        // Gravity 0 selects bottom-centre placement. A release time of 0 falls back to the 1500 ms
        // default, and a null rect leaves the rectangle untouched.
        showOverlay(0L, 0, text, icon, null, 0, null, null, 0);
    }

    /**
     * Does nothing unless an overlay holder is attached and the service reports that it is
     * running. A non-zero gravity is used as the window gravity with zero offsets.
     */
    public final void showOverlay(
            final long releaseTime,
            final int gravity,
            final String title,
            final int titleicon,
            final String description,
            final int descriptionicon,
            final Rect rect,
            final String cutoutText,
            final int cutoutType) {
        int semicircle;
        ServiceHolder serv = this.overlay;
        if (serv == null) {
            return;
        }
        if (!FingerAccService.serviceRunning) {
            return;
        }
        FingerAccService fas = serv.service;

        OverlayToast toast = fas.overlayToast;
        // An existing toast is reused only when all three window fields are set, and then only its
        // alpha is refreshed. Otherwise a fresh view is inflated and its params are rebuilt.
        if (toast != null && toast.context != null && toast.windowManager != null && toast.layoutParams != null) {
            toast.setAlpha(fas.toastAlpha);
        } else {
            toast = (OverlayToast)
                    LayoutInflater.from(fas).inflate(R.layout.overlay_toast, null);
            fas.overlayToast = toast;

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    , PixelFormat.TRANSLUCENT);

            lp.gravity = Gravity.TOP|Gravity.LEFT;
            lp.horizontalMargin = 0.0F;
            lp.verticalMargin = 0.0F;
            lp.windowAnimations = 0;
            lp.x = 0;
            lp.y = 0;
            toast.layoutParams = lp;

            // toast.context is read from the newly inflated view and must be non-null for
            // getSystemService.
            Context context = toast.context;
            WindowManager wm = (WindowManager) (context.getSystemService(Context.WINDOW_SERVICE));
            toast.windowManager = wm;

            toast.baseOffset = fas.overlayBaseOffset;
        }
        int y = fas.toastOffsetY;
        // A negative value means the offset has not been computed yet. It is cached as 64 dp, so
        // density 2.0 gives 128 px, and it stays at 128 if the metrics are null.
        if (y < 0) {
            y = 128;
            fas.toastOffsetY = 128;
            Resources resources = fas.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            if (dm != null) {
                y = (int) (64.0F * dm.density);
                fas.toastOffsetY = y;
            }
        }
        if (gravity == 0) {
            toast = fas.overlayToast;
            y = fas.toastOffsetY;
            WindowManager.LayoutParams semicircle1 = toast.layoutParams;
            // Bottom gravity makes y a distance up from the bottom edge of the screen.
            semicircle1.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
            semicircle1.x = 0;
            semicircle1.y = y;
        } else {
            toast = fas.overlayToast;
            WindowManager.LayoutParams layoutParams = toast.layoutParams;
            layoutParams.gravity = gravity;
            layoutParams.x = 0;
            layoutParams.y = 0;
        }

        OverlayRect semicircle1 = fas.overlayRect;
        semicircle = fas.rectAlpha;
        // The rectangle view uses the same reuse test as the toast.
        if (semicircle1 != null
                && semicircle1.context != null
                && semicircle1.windowManager != null
                && semicircle1.layoutParams != null) {
            semicircle1.setAlphaInt(semicircle);
        } else {
            semicircle1 = (OverlayRect)
                    LayoutInflater.from(fas).inflate(R.layout.overlay_rect, null);
            fas.overlayRect = semicircle1;

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            semicircle1.layoutParams = lp;

            // On API 28 and above, short-edges cutout mode lets the rectangle window extend into
            // display cutout areas.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }

            lp.gravity = Gravity.TOP|Gravity.LEFT;
            lp.horizontalMargin = 0.0F;
            lp.verticalMargin = 0.0F;
            lp.windowAnimations = 0;
            lp.x = 0;
            lp.y = 0;

            Context context = semicircle1.context;
            WindowManager wm = (WindowManager) (context.getSystemService(Context.WINDOW_SERVICE));
            semicircle1.windowManager = wm;
            // iconRes starts at 0, so the icon comparison below always marks the first real icon
            // dirty.
            semicircle1.alpha = semicircle;
            semicircle1.iconRes = 0;
        }

        Handler handler = fas.handler;
        FingerAccService.OverlayHideRunnable hide = fas.hideOverlayRunnable;
        if (rect != null) {
            handler.removeCallbacks(hide);
            OverlayRect rect1 = fas.overlayRect;
            rect1.setWindowRect(rect);
            int rid;
            // cutoutType 1 to 3 picks a matching drawable, and any other value uses the default.
            switch (cutoutType) {
                case 1:
                    rid = R.drawable.ic_cutout_1;
                    break;
                case 2:
                    rid = R.drawable.ic_cutout_2;
                    break;
                case 3:
                    rid = R.drawable.ic_cutout_3;
                    break;
                default:
                    rid = R.drawable.ic_cutout_default;
            }
            // The view is marked dirty only when the icon resource actually changes.
            if (rid != rect1.iconRes) {
                rect1.iconRes = rid;
                rect1.dirty = true;
            }
            rect1.label = cutoutText;
            rect1.setVisibility(true);

            ActionRunnable2 update = rect1.updater;
            // Removing the runnable before posting it keeps at most one rectangle update queued.
            handler.removeCallbacks(update);
            handler.post(update);
        }

        handler.removeCallbacks(hide);
        OverlayToast toast1 = fas.overlayToast;
        toast1.titleText = title;
        toast1.bodyText = description;
        toast1.titleIcon = titleicon;
        toast1.bodyIcon = descriptionicon;

        toast1.setVisibility(true);

        OverlayToast.ToastRunnable toastrunnable1 = toast1.toastRunnable;
        // Removing the runnable before posting it keeps at most one toast update queued.
        handler.removeCallbacks(toastrunnable1);
        handler.post(toastrunnable1);

        // releaseTime is either an absolute uptime or a delay in milliseconds
        long now = SystemClock.uptimeMillis();
        // With uptime at 100000, a value of 100500 hides at that moment and 2000 is taken as a 2 s
        // delay. Values of 0 or 8000 fall back to 1500 ms.
        if (releaseTime > now) {
            handler.postAtTime(hide, releaseTime);
        } else if (releaseTime >= 250L && releaseTime <= 5000L) {
            handler.postDelayed(hide, releaseTime);
        } else {
            handler.postDelayed(hide, 1500L);
        }
    }
}
