package com.welralio.secondfrep;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A frame that the accessibility service lays over the screen area a step works on (the image
 * found, the text read), with a label and a corner icon. ActionRunnable2 kind 8 (updater) applies
 * its state and adds or removes its window.
 */
public final class OverlayRect extends FrameLayout {
    public final Context context;
    public final FingerAccService host;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    public int alpha = 255;
    public int iconRes = 0;
    public boolean dirty = false;
    public String label;
    public TextView labelView;
    public boolean showBackground = true;
    public int backgroundRes = R.drawable.overlay_rect_frame;
    public int backgroundAlpha = 255;
    public boolean visible;
    public boolean attached;
    public final ActionRunnable2 updater = new ActionRunnable2(this, 8);
    private Drawable icon;

    public OverlayRect(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.host = context instanceof FingerAccService ? (FingerAccService) context : null;
        setWillNotDraw(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.labelView = findViewById(R.id.overlay_rect_label);
    }

    public final void setAlphaInt(int alpha) {
        this.alpha = alpha;
        this.backgroundAlpha = alpha;
    }

    public final void setVisibility(boolean visible) {
        this.visible = visible;
    }

    /** Places the window over rect (screen pixels). */
    public final void setWindowRect(Rect rect) {
        if (this.layoutParams == null) return;
        this.layoutParams.x = rect.left;
        this.layoutParams.y = rect.top;
        this.layoutParams.width = Math.max(1, rect.width());
        this.layoutParams.height = Math.max(1, rect.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.dirty || (this.icon == null && this.iconRes != 0)) {
            this.icon = this.iconRes != 0 ? getContext().getDrawable(this.iconRes) : null;
            this.dirty = false;
        }
        if (this.icon != null) {
            final int size = Math.min(Math.min(getWidth(), getHeight()), this.icon.getIntrinsicWidth() > 0 ? this.icon.getIntrinsicWidth() : 48);
            this.icon.setBounds(0, 0, size, size);
            this.icon.setAlpha(this.alpha);
            this.icon.draw(canvas);
        }
    }
}
