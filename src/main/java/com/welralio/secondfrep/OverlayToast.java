package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The toast that the accessibility service shows over other apps while a macro plays: a title
 * and a description line, each with an optional icon. OverlayManager fills it in and posts
 * toastRunnable, which adds, updates or removes its window.
 */
public final class OverlayToast extends LinearLayout {
    public final Context context;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    public int baseOffset;
    public String titleText;
    public String bodyText;
    public int titleIcon;
    public int bodyIcon;
    public boolean visible;
    public boolean attached;
    public final ToastRunnable toastRunnable = new ToastRunnable();

    public OverlayToast(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public final void setVisibility(boolean visible) {
        this.visible = visible;
    }

    /** Shows the texts and icons, and attaches or detaches the window to match visible. */
    public final class ToastRunnable implements Runnable {
        @Override
        public final void run() {
            final OverlayToast toast = OverlayToast.this;
            bind(R.id.overlay_toast_title, R.id.overlay_toast_title_icon, toast.titleText, toast.titleIcon);
            bind(R.id.overlay_toast_body, R.id.overlay_toast_body_icon, toast.bodyText, toast.bodyIcon);
            if (toast.windowManager == null || toast.layoutParams == null) return;
            toast.layoutParams.y += toast.baseOffset;
            try {
                if (toast.visible && !toast.attached) {
                    toast.windowManager.addView(toast, toast.layoutParams);
                    toast.attached = true;
                } else if (toast.visible) {
                    toast.windowManager.updateViewLayout(toast, toast.layoutParams);
                } else if (toast.attached) {
                    toast.attached = false;
                    toast.windowManager.removeViewImmediate(toast);
                }
            } catch (RuntimeException ignore) {
                // A window the system refuses (bad token, removed service) stays hidden.
            }
            toast.layoutParams.y -= toast.baseOffset;
        }

        private void bind(int textId, int iconId, String text, int icon) {
            final TextView tv = findViewById(textId);
            final ImageView iv = findViewById(iconId);
            if (tv != null) {
                tv.setText(text == null ? "" : text);
                tv.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
            }
            if (iv != null) {
                if (icon != 0) iv.setImageResource(icon);
                iv.setVisibility(icon != 0 ? View.VISIBLE : View.GONE);
            }
        }
    }
}
