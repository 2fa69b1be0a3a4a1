package com.welralio.secondfrep;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

/**
 * Dialog body for the touch calibration: the margins of the touch axes in raw units (left, top,
 * right, bottom) and the rotation of the axes in quarter turns.
 */
public class DVAdjustTouch extends LinearLayout {
    public static final int[] rotationIds = {R.id.adjust_rot0, R.id.adjust_rot1, R.id.adjust_rot2, R.id.adjust_rot3};
    public EditText leftEdit;
    public EditText topEdit;
    public EditText rightEdit;
    public EditText bottomEdit;
    public RadioGroup rotationGroup;

    public DVAdjustTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.leftEdit = findViewById(R.id.adjust_left);
        this.topEdit = findViewById(R.id.adjust_top);
        this.rightEdit = findViewById(R.id.adjust_right);
        this.bottomEdit = findViewById(R.id.adjust_bottom);
        this.rotationGroup = findViewById(R.id.adjust_rotation);
    }

    /** Fills the fields; no margins leave them empty. */
    public final void setValues(Rect rect, int rotation) {
        this.leftEdit.setText(rect == null ? "" : String.valueOf(rect.left));
        this.topEdit.setText(rect == null ? "" : String.valueOf(rect.top));
        this.rightEdit.setText(rect == null ? "" : String.valueOf(rect.right));
        this.bottomEdit.setText(rect == null ? "" : String.valueOf(rect.bottom));
        this.rotationGroup.check(rotationIds[rotation & 3]);
    }

    /** The typed margins (empty fields count as 0), or null when all are 0. */
    public final Rect getRect() {
        final Rect rect = new Rect(readInt(this.leftEdit), readInt(this.topEdit), readInt(this.rightEdit), readInt(this.bottomEdit));
        return (rect.left | rect.top | rect.right | rect.bottom) == 0 ? null : rect;
    }

    /** The checked rotation, 0 to 3. */
    public final int getAdjustRot() {
        final int checked = this.rotationGroup.getCheckedRadioButtonId();
        for (int i = 0; i < rotationIds.length; i++) {
            if (rotationIds[i] == checked) {
                return i;
            }
        }
        return 0;
    }

    public static int readInt(EditText edit) {
        return SecondFrepSettingsFragment.parseIntOr(0, edit.getText().toString().trim());
    }
}
