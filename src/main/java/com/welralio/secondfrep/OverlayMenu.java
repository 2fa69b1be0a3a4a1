package com.welralio.secondfrep;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The player's menu, opened from the panel: play, stop, pause, record, save, load (the macro
 * list), edit, settings, screenshot, move, close. ActionRunnable2 kind 7 styles it and refreshes
 * the buttons and, while recording, the count of screenshots and the length of the touches.
 */
public final class OverlayMenu extends LinearLayout implements View.OnClickListener {
    public final ActivityContext player;
    public final WindowManager windowManager;
    public final WindowManager.LayoutParams layoutParams;
    public OverlayRecordScreen recordScreen;
    public String recordInfoText = "";
    public int backgroundRes = R.drawable.overlay_panel_background;
    public boolean useColorFilter = false;
    public ColorFilter colorFilter = null;
    public final Button mainButton;
    public final Button recordButton;
    public final Button playButton;
    public final Button stopButton;
    public final Button pauseButton;
    public final Button saveButton;
    public final Button loadButton;
    public final Button editButton;
    public final Button settingsButton;
    public final Button closeButton;
    public final Button moveButton;
    public final Button screenshotButton;
    public final TextView recordInfo;
    public int mainButtonColor = Color.rgb(0, 121, 107);
    public int mainButtonShadowColor = Color.BLACK;
    public int buttonColor = Color.rgb(69, 90, 100);
    public int buttonShadowColor = Color.BLACK;
    public boolean showRecordInfo = false;
    public boolean open = false;
    /** The menu sits on the right of the screen when true. */
    public boolean onRight = false;

    public OverlayMenu(ActivityContext player) {
        super(player);
        this.player = player;
        setOrientation(VERTICAL);
        this.windowManager = (WindowManager) player.getSystemService(Context.WINDOW_SERVICE);
        this.layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        this.layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        this.mainButton = button(R.string.panel_menu);
        this.playButton = button(R.string.panel_play);
        this.stopButton = button(R.string.panel_stop);
        this.pauseButton = button(R.string.panel_pause);
        this.recordButton = button(R.string.panel_record);
        this.saveButton = button(R.string.panel_save);
        this.loadButton = button(R.string.panel_load);
        this.editButton = button(R.string.panel_edit);
        this.settingsButton = button(R.string.panel_settings);
        this.screenshotButton = button(R.string.panel_screenshot);
        this.moveButton = button(R.string.panel_move);
        this.closeButton = button(R.string.panel_close);
        this.recordInfo = new TextView(player);
        addView(this.recordInfo);
    }

    private Button button(int textId) {
        final Button b = new Button(getContext());
        b.setText(textId);
        b.setOnClickListener(this);
        addView(b);
        return b;
    }

    /** Gives a button its colour and text shadow. */
    public static void styleButton(TextView button, int color, int shadowColor) {
        final GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(8f);
        button.setBackground(shape);
        button.setTextColor(Color.WHITE);
        button.setShadowLayer(2f, 1f, 1f, shadowColor);
    }

    public final void show() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getContext())) return;
        this.recordScreen = this.player.recordScreen;
        this.open = true;
        try {
            if (getParent() == null) this.windowManager.addView(this, this.layoutParams);
        } catch (RuntimeException ignore) {
            this.open = false;
        }
        this.player.handler.post(new ActionRunnable2(this, 7));
    }

    public final void hide() {
        this.open = false;
        if (getParent() != null) {
            try {
                this.windowManager.removeViewImmediate(this);
            } catch (RuntimeException ignore) {
            }
        }
    }

    /** Enables the buttons that fit what the player is doing. */
    public final void updateButtonStates() {
        final boolean playing = this.player.isPlaying();
        final boolean recording = this.recordScreen != null && this.recordScreen.recording;
        this.playButton.setEnabled(!playing && !recording && this.player.currentItem != null);
        this.stopButton.setEnabled(playing || recording);
        this.pauseButton.setEnabled(playing);
        this.recordButton.setEnabled(!playing && !recording);
        this.saveButton.setEnabled(this.recordScreen != null && !this.recordScreen.groups.isEmpty());
        this.editButton.setEnabled(this.player.currentItem != null);
        this.pauseButton.setText(getContext().getText(this.player.stopSignal.paused ? R.string.panel_resume : R.string.panel_pause));
        this.showRecordInfo = recording;
    }

    /** Puts the menu on the side the user chose. */
    public final void updateLayout() {
        final int side = this.onRight ? Gravity.RIGHT : Gravity.LEFT;
        if ((this.layoutParams.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != side) {
            this.layoutParams.gravity = Gravity.CENTER_VERTICAL | side;
            if (getParent() != null) this.windowManager.updateViewLayout(this, this.layoutParams);
        }
    }

    /** Dims the buttons that cannot be used now. */
    public final void updateIcons() {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            child.setAlpha(child.isEnabled() ? 1f : 0.4f);
        }
    }

    public final void updateRecordInfo() {
        this.recordInfo.setText(this.recordInfoText);
        this.recordInfo.setVisibility(this.showRecordInfo ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        final ActivityContext p = this.player;
        if (v == this.playButton) {
            p.handleSession(p.getSession(), null);
        } else if (v == this.stopButton) {
            if (p.isPlaying()) p.stopPlaying();
            else p.stopRecording();
        } else if (v == this.pauseButton) {
            p.togglePause();
        } else if (v == this.recordButton) {
            p.startRecording();
            this.recordScreen = p.recordScreen;
        } else if (v == this.saveButton) {
            new Thread(p::saveRecording, "FREPSAVE").start();
        } else if (v == this.loadButton) {
            p.showList(p.getCurrentFolder(), p.currentItem);
        } else if (v == this.editButton || v == this.settingsButton) {
            final Intent intent = new Intent(p, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (v == this.editButton && p.currentItem != null) intent.putExtra("fid", p.currentItem.fileId);
            if (v == this.settingsButton) intent.putExtra("settings", true);
            p.startActivity(intent);
        } else if (v == this.screenshotButton) {
            p.requestScreenshot();
        } else if (v == this.moveButton) {
            this.onRight = !this.onRight;
        } else if (v == this.closeButton) {
            FingerServiceHelper.stopFingerService(p);
            return;
        } else if (v == this.mainButton) {
            hide();
            return;
        }
        p.updateOverlay();
        p.handler.post(new ActionRunnable2(this, 7));
    }
}
