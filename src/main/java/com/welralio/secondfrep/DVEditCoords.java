package com.welralio.secondfrep;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * The body of the step editor's coordinates dialog: scale and offset for the touches of the
 * selected steps, the screen size they refer to, and what to change: the drawn touches (scale),
 * the recorded input (replay) and picture searches (image test). The last values are kept in
 * prefs under prefsKey.
 */
public class DVEditCoords extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
	public SharedPreferences prefs;
	public String prefsKey;
	/** What to change: 1 scale, 2 replay, 4 image test. */
	public int filterMode = 7;
	public boolean applyScale = true, applyReplay = true, applyImageTest = true;
	/** What the selected steps lack data for, in the bits of filterMode. */
	public int disabledFlags = 0;

	public DVEditCoords(Context context) {
		super(context);
	}

	public DVEditCoords(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setup(SharedPreferences prefs, String key, Point displaySize, ArrayList<AppEntry> items) {
		this.prefs = prefs;
		this.prefsKey = key;
		this.filterMode = prefs.getInt(key + "_filtermode", 7);
		text(R.id.coords_scale_x, String.valueOf(prefs.getFloat(key + "_scalex", 1.0F)));
		text(R.id.coords_scale_y, String.valueOf(prefs.getFloat(key + "_scaley", 1.0F)));
		text(R.id.coords_offset_x, String.valueOf(prefs.getInt(key + "_offsetx", 0)));
		text(R.id.coords_offset_y, String.valueOf(prefs.getInt(key + "_offsety", 0)));
		text(R.id.coords_size_x, String.valueOf(prefs.getInt(key + "_dispsizex", displaySize.x)));
		text(R.id.coords_size_y, String.valueOf(prefs.getInt(key + "_dispsizey", displaySize.y)));
		boolean pictures = false, records = false, images = false;
		for (AppEntry item : items) {
			if (item == null) continue;
			if (item.action != null && item.action.type == 12) images = true;
			for (SearchEntry row : item.rows) {
				if (row == null || row.extraInfo == null) continue;
				if (row.extraInfo.abuf != null) pictures = true;
				if (row.extraInfo.buf != null) records = true;
			}
		}
		this.disabledFlags = (pictures ? 0 : 1) | (records ? 0 : 2) | (images ? 0 : 4);
		box(R.id.coords_apply_scale, 1);
		box(R.id.coords_apply_replay, 2);
		box(R.id.coords_apply_image, 4);
		onCheckedChanged(null, false);
	}

	final void text(int id, String value) {
		((EditText) findViewById(id)).setText(value);
	}

	final void box(int id, int bit) {
		CheckBox box = findViewById(id);
		box.setChecked((this.filterMode & bit) != 0);
		box.setEnabled((this.disabledFlags & bit) == 0);
		box.setOnCheckedChangeListener(this);
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked) {
		this.applyScale = ((CheckBox) findViewById(R.id.coords_apply_scale)).isChecked();
		this.applyReplay = ((CheckBox) findViewById(R.id.coords_apply_replay)).isChecked();
		this.applyImageTest = ((CheckBox) findViewById(R.id.coords_apply_image)).isChecked();
		this.filterMode = (this.applyScale ? 1 : 0) | (this.applyReplay ? 2 : 0) | (this.applyImageTest ? 4 : 0);
	}

	final float number(int id, float fallback) {
		try {
			return Float.parseFloat(((EditText) findViewById(id)).getText().toString().trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	public final PointF getScaleParam() {
		return new PointF(number(R.id.coords_scale_x, 1.0F), number(R.id.coords_scale_y, 1.0F));
	}

	public final Point getOffsetParam() {
		return new Point((int) number(R.id.coords_offset_x, 0), (int) number(R.id.coords_offset_y, 0));
	}

	public final Point getDisplaySize() {
		return new Point((int) number(R.id.coords_size_x, 0), (int) number(R.id.coords_size_y, 0));
	}

	public final int getDisabledFlags() {
		return this.disabledFlags;
	}
}
