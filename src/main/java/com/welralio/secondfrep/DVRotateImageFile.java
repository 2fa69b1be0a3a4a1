package com.welralio.secondfrep;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * The rotate dialog: a picture from a file with the quarter turn that makes it upright.
 * "Remember" keeps the turn for pictures of the same shape; "keep area" (when the editor has a
 * capture) captures the same area of the new picture. Both boxes start as last time.
 */
public class DVRotateImageFile extends LinearLayout {
    public static final int[] ROTATION_IDS = {R.id.rotate_0, R.id.rotate_90, R.id.rotate_180, R.id.rotate_270};

    public boolean cancelled = false;
    public boolean clickHandled = false;
    public Selections.AppRef app = null;
    public int initialRotation = 0;
    public boolean landscape = false;
    public boolean altInitial = false;
    public boolean modeInitial = false;

    public DVRotateImageFile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setup(Bitmap thumbnail, String name, int savedRotation, Selections.AppRef app) {
        this.app = app;
        this.landscape = thumbnail.getWidth() > thumbnail.getHeight();
        this.initialRotation = savedRotation & 3;
        ((TextView) findViewById(R.id.rotate_name)).setText(name);
        ((ImageView) findViewById(R.id.rotate_preview)).setImageBitmap(thumbnail);
        ((RadioGroup) findViewById(R.id.rotate_group)).check(ROTATION_IDS[this.initialRotation]);
        this.altInitial = (AppSettings.modeFlags & 1) == 0;
        this.modeInitial = (AppSettings.modeFlags & 4) == 0;
        ((CheckBox) findViewById(R.id.rotate_alt)).setChecked(this.altInitial);
        final CheckBox mode = findViewById(R.id.rotate_mode);
        mode.setChecked(this.modeInitial);
        mode.setVisibility(app != null ? View.VISIBLE : View.GONE);
        setProcessed(false);
    }

    /** The saved turn of pictures of one shape (index: which set of pictures). */
    public static int getSavedRotation(SharedPreferences prefs, int index, boolean landscape) {
        return prefs != null ? prefs.getInt("rotimg" + index + (landscape ? "l" : "p"), 0) : 0;
    }

    /** The turn chosen (0 to 3); with "remember" checked it is kept for pictures of this shape. */
    public final int getResultRotation() {
        final int checked = ((RadioGroup) findViewById(R.id.rotate_group)).getCheckedRadioButtonId();
        int rotation = 0;
        for (int i = 0; i < ROTATION_IDS.length; i++) {
            if (ROTATION_IDS[i] == checked) rotation = i;
        }
        if (isAltChecked()) {
            getContext().getSharedPreferences("frep2act", Context.MODE_PRIVATE).edit()
                    .putInt("rotimg0" + (this.landscape ? "l" : "p"), rotation).apply();
        }
        return rotation;
    }

    public final boolean isRotationSet() {
        final int checked = ((RadioGroup) findViewById(R.id.rotate_group)).getCheckedRadioButtonId();
        return checked != ROTATION_IDS[this.initialRotation];
    }

    public final boolean isOrientationSet() {
        return true;
    }

    public final boolean isLandscape() {
        return this.landscape;
    }

    public final boolean isAltChecked() {
        return ((CheckBox) findViewById(R.id.rotate_alt)).isChecked();
    }

    public final boolean isAltChanged() {
        return isAltChecked() != this.altInitial;
    }

    public final boolean isModeChanged() {
        return this.app != null && ((CheckBox) findViewById(R.id.rotate_mode)).isChecked() != this.modeInitial;
    }

    /** The capture whose area the new picture keeps, or null. */
    public final Selections.AppRef getSelectedApp() {
        return this.app != null && ((CheckBox) findViewById(R.id.rotate_mode)).isChecked() ? this.app : null;
    }

    /** Whether the picture is being loaded; a failed load allows another try. */
    public final void setProcessed(boolean processing) {
        findViewById(R.id.rotate_progress).setVisibility(processing ? View.VISIBLE : View.GONE);
        findViewById(R.id.rotate_ok).setEnabled(!processing);
        if (!processing) this.clickHandled = false;
    }
}
