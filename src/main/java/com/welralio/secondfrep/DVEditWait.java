package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import java.util.ArrayList;

/**
 * The body of the step editor's wait dialog: the waits (in seconds) of the selected steps that lie
 * between a lower and an upper bound (empty: open) are set to, increased by, decreased by,
 * multiplied or divided by a value. targetType 1 changes recorded touches and waits, 2 only
 * recorded touches, 3 only waits.
 */
public class DVEditWait extends LinearLayout {
	public int targetType = 1;
	public CheckBox includeMarkedCheck;
	public int rangeMin = -1, rangeMax = -1, milliValue = 0, mode = 0;

	public DVEditWait(Context context) {
		super(context);
	}

	public DVEditWait(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** kind 1 offers the choice of targets; includeMarkedCheck shows when a step is skipped. */
	public final void setup(int kind, ArrayList<AppEntry> items) {
		this.includeMarkedCheck = findViewById(R.id.wait_include_marked);
		boolean marked = false;
		for (AppEntry item : items) {
			if (item != null && item.isMarked()) marked = true;
		}
		this.includeMarkedCheck.setVisibility(marked ? VISIBLE : GONE);
		findViewById(R.id.wait_target).setVisibility(kind == 1 ? VISIBLE : GONE);
	}

	static int millis(EditText field, int empty) {
		String text = field.getText().toString().trim();
		if (text.length() == 0) return empty;
		try {
			return (int) Math.round(Double.parseDouble(text) * 1000.0);
		} catch (NumberFormatException e) {
			return empty;
		}
	}

	/** Reads the fields. */
	public final void commitInput() {
		this.rangeMin = millis((EditText) findViewById(R.id.wait_min), -1);
		this.rangeMax = millis((EditText) findViewById(R.id.wait_max), -1);
		this.milliValue = millis((EditText) findViewById(R.id.wait_value), 0);
		int modeId = ((RadioGroup) findViewById(R.id.wait_mode)).getCheckedRadioButtonId();
		int[] modes = {R.id.wait_mode_set, R.id.wait_mode_add, R.id.wait_mode_sub, R.id.wait_mode_mul, R.id.wait_mode_div};
		this.mode = 0;
		for (int i = 0; i < modes.length; i++) {
			if (modes[i] == modeId) this.mode = i;
		}
		View target = findViewById(R.id.wait_target);
		if (target.getVisibility() == VISIBLE) {
			int targetId = ((RadioGroup) target).getCheckedRadioButtonId();
			this.targetType = targetId == R.id.wait_target_touches ? 2 : targetId == R.id.wait_target_waits ? 3 : 1;
		}
	}

	public final int getRangeMin() {
		return this.rangeMin;
	}

	public final int getRangeMax() {
		return this.rangeMax;
	}

	public final int getMilliValue() {
		return this.milliValue;
	}

	/** 0 set, 1 add, 2 subtract, 3 multiply, 4 divide (SegmentUtils.applyResizeMode). */
	public final int getMode() {
		return this.mode;
	}
}
