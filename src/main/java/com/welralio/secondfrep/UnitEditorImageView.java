package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Editor of an image step (type 1): the capture to find on the screen, how closely it must match
 * (fromIndex, in percent) and how it is compared (flag bits 0x10 and 0x20: exact pixels, a share
 * of differing pixels, or a weighted distance).
 */
public class UnitEditorImageView extends ImageUnitEditor {
    public static final int[] MODES = {0, 0x10, 0x20};

    public UnitEditorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getEditorType() {
        return 1;
    }

    @Override
    public boolean isMultiline() {
        return true;
    }

    @Override
    public void onFinishInflate() {
        findViewById(R.id.image_mode).setOnClickListener(this);
        final EditText similarity = findViewById(R.id.image_similarity);
        similarity.setOnFocusChangeListener(this);
        similarity.setOnEditorActionListener(this);
        super.onFinishInflate();
    }

    /** The icon of a comparison mode (flag bits 0x70). */
    public static int getIconResource(int flags) {
        switch (flags & 0x70) {
            case 0x10:
                return R.drawable.ic_image_mode1;
            case 0x20:
                return R.drawable.ic_image_mode2;
            default:
                return R.drawable.ic_image_mode0;
        }
    }

    /** The name of a comparison mode, 0 for a mode without one. */
    public static int getTitleResource(int type) {
        switch (type) {
            case 0:
                return R.string.image_mode_exact;
            case 0x10:
                return R.string.image_mode_share;
            case 0x20:
                return R.string.image_mode_distance;
            default:
                return 0;
        }
    }

    /** Whether the mode takes a tolerance, which the test shows and can change. */
    public static boolean hasEditMode(int type) {
        return type == 0x10 || type == 0x20;
    }

    @Override
    public void bindView(View view, AppEntry entry) {
        if (this.varState != null) {
            final TextView mode = findViewById(R.id.image_mode);
            final int type = this.varState.flag & 0x70;
            mode.setText(getTitleResource(type) != 0 ? getTitleResource(type) : R.string.image_mode_exact);
            mode.setCompoundDrawablesWithIntrinsicBounds(getIconResource(type), 0, 0, 0);
            final EditText similarity = findViewById(R.id.image_similarity);
            if (!similarity.hasFocus()) {
                similarity.setText(String.valueOf(this.varState.fromIndex));
            }
        }
        super.bindView(view, entry);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.image_mode && this.varState != null) {
            // the next comparison mode in turn
            final int type = this.varState.flag & 0x70;
            int next = 0;
            for (int i = 0; i < MODES.length; i++) {
                if (MODES[i] == type) next = MODES[(i + 1) % MODES.length];
            }
            this.varState.flag = (this.varState.flag & ~0x70) | next;
            setMemoryControlChanged(true);
            return;
        }
        super.onClick(v);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.image_similarity) {
            if (!hasFocus) commitSimilarity((EditText) v);
            return;
        }
        super.onFocusChange(v, hasFocus);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v.getId() == R.id.image_similarity) {
            commitSimilarity((EditText) v);
            return false;
        }
        return super.onEditorAction(v, actionId, event);
    }

    /** A similarity of 1 to 100 percent; other text is ignored. */
    public final void commitSimilarity(EditText field) {
        if (this.varState == null) return;
        try {
            final int value = Integer.parseInt(field.getText().toString().trim());
            if (value > 0 && value <= 100 && value != this.varState.fromIndex) {
                this.varState.fromIndex = value;
                setMemoryControlChanged(false);
            }
        } catch (NumberFormatException e) {
            // not a number: the value stays
        }
    }
}
