package com.welralio.secondfrep;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The player's floating panel: the play/stop button with the macro's name, the running step and
 * a message under it, and the menu button. The player sets the fields and posts ActionRunnable2
 * kind 6, which applies them and adds or removes the window (requestedState 0 shown, 1 hidden).
 * Dragging the labels moves the panel; a long press on them folds it.
 */
public final class OverlayLayoutExtend extends LinearLayout implements View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener {
    public final ActivityContext player;
    public final WindowManager windowManager;
    public final WindowManager.LayoutParams layoutParams;
    public final TextView primaryLabel;
    public final TextView secondaryLabel;
    public final TextView extraLabel;
    public final Button mainButton;
    public final Button subButton;
    public final LinearLayout expandView;
    public final ImageView expandIcon;
    public CharSequence primaryLabelText = "";
    public CharSequence secondaryLabelText = "";
    public CharSequence extraLabelText = "";
    public int extraLabelVisibility = View.GONE;
    public int backgroundRes = R.drawable.overlay_panel_background;
    public boolean useColorFilter = true;
    public int mainTextColor = Color.WHITE;
    public int mainShadowColor = Color.BLACK;
    public int mainPaintFlags = 0;
    public CharSequence mainText = "";
    public int mainTintColor = Color.WHITE;
    public int subTextColor = Color.WHITE;
    public int subShadowColor = Color.BLACK;
    public CharSequence subText = "≡";
    public boolean expandable = true;
    /** 0 unfolded, 1 folded. */
    public int expandState = 0;
    public boolean sizeChanged = true;
    public Drawable subBackground;
    public Drawable mainBackground;
    public int backgroundAlpha;
    public CharSequence subDescription;
    public String mainDescription;
    public Drawable levelDrawable;
    public int drawableLevel = 0;
    public int shownState = 1;
    public int requestedState = 1;
    public boolean attached = false;
    public boolean layoutDirty = false;
    private float downX, downY;
    private int startX, startY;
    private boolean moved;

    public OverlayLayoutExtend(ActivityContext player) {
        super(player);
        this.player = player;
        setOrientation(VERTICAL);
        this.windowManager = (WindowManager) player.getSystemService(Context.WINDOW_SERVICE);
        this.layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        this.layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        this.layoutParams.y = 200;
        this.backgroundAlpha = Settings2.PanelSettings.alpha;
        final LinearLayout buttons = new LinearLayout(player);
        this.mainButton = new Button(player);
        this.subButton = new Button(player);
        buttons.addView(this.mainButton);
        buttons.addView(this.subButton);
        addView(buttons);
        this.expandView = new LinearLayout(player);
        this.expandView.setOrientation(VERTICAL);
        this.primaryLabel = new TextView(player);
        this.secondaryLabel = new TextView(player);
        this.extraLabel = new TextView(player);
        this.expandView.addView(this.primaryLabel);
        this.expandView.addView(this.secondaryLabel);
        this.expandView.addView(this.extraLabel);
        addView(this.expandView);
        this.expandIcon = new ImageView(player);
        this.expandIcon.setImageResource(R.drawable.overlay_rect_frame);
        addView(this.expandIcon, new LayoutParams(LayoutParams.MATCH_PARENT, 4));
        this.mainBackground = panelShape(Color.rgb(0, 121, 107));
        this.subBackground = panelShape(Color.rgb(69, 90, 100));
        this.levelDrawable = player.getDrawable(R.drawable.panel_state);
        this.mainButton.setCompoundDrawablesWithIntrinsicBounds(this.levelDrawable, null, null, null);
        this.subDescription = player.getText(R.string.panel_menu);
        this.mainButton.setOnClickListener(this);
        this.subButton.setOnClickListener(this);
        this.expandView.setOnTouchListener(this);
        this.expandView.setOnLongClickListener(this);
    }

    private static Drawable panelShape(int color) {
        final GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(12f);
        return shape;
    }

    /** Overlay windows need the "draw over other apps" permission. */
    public final boolean canShow() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getContext());
    }

    /** Applies the panel text size settings. */
    public final void applySize() {
        final float sp = Math.max(Settings2.PanelSettings.textMin, Settings2.PanelSettings.textSp);
        this.primaryLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        this.secondaryLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(Settings2.PanelSettings.textMin, sp - 2));
        this.extraLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(Settings2.PanelSettings.textMin, sp - 2));
        this.mainButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        this.subButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        this.sizeChanged = false;
        this.layoutDirty = true;
    }

    @Override
    public void onClick(View v) {
        if (v == this.mainButton) {
            if (this.player.isPlaying()) this.player.stopPlaying();
            else this.player.handleSession(this.player.getSession(), null);
        } else if (v == this.subButton) {
            this.player.toggleMenu();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (this.moved) return false;
        this.expandState = this.expandState == 0 ? 1 : 0;
        this.player.handler.post(new ActionRunnable2(this, 6));
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = event.getRawX();
                this.downY = event.getRawY();
                this.startX = this.layoutParams.x;
                this.startY = this.layoutParams.y;
                this.moved = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                final int dx = (int) (event.getRawX() - this.downX);
                final int dy = (int) (event.getRawY() - this.downY);
                if (Math.abs(dx) + Math.abs(dy) > 16) this.moved = true;
                if (this.moved) {
                    this.layoutParams.x = this.startX + dx;
                    this.layoutParams.y = this.startY + dy;
                    this.layoutDirty = true;
                    this.player.handler.post(new ActionRunnable2(this, 6));
                }
                break;
            }
        }
        return false;
    }
}
