package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * The body of the step editor's dialog for the waits after picture searches: the wait after a
 * found picture and after a timeout, in seconds. Empty keeps the steps' values; "off" removes the
 * wait.
 */
public class DVEditNextWait extends LinearLayout {
	public CheckBox onlyFlaggedBox, includeMarkedBox;
	public int onSuccess = -2, onTimeout = -2;

	public DVEditNextWait(Context context) {
		super(context);
	}

	public DVEditNextWait(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setup(ArrayList<AppEntry> items) {
		this.onlyFlaggedBox = findViewById(R.id.next_only_flagged);
		this.includeMarkedBox = findViewById(R.id.next_include_marked);
		boolean marked = false;
		for (AppEntry item : items) {
			if (item != null && item.isMarked()) marked = true;
		}
		this.includeMarkedBox.setVisibility(marked ? VISIBLE : GONE);
	}

	/** -1 off, -2 keep, else milliseconds. */
	static int read(EditText field, CheckBox off) {
		if (off.isChecked()) return -1;
		int ms = DVEditWait.millis(field, -2);
		return ms < 0 ? -2 : ms;
	}

	public final void applyInput() {
		this.onSuccess = read((EditText) findViewById(R.id.next_success), (CheckBox) findViewById(R.id.next_success_off));
		this.onTimeout = read((EditText) findViewById(R.id.next_timeout), (CheckBox) findViewById(R.id.next_timeout_off));
	}

	public final int getOnSuccess() {
		return this.onSuccess;
	}

	public final int getOnTimeout() {
		return this.onTimeout;
	}
}
