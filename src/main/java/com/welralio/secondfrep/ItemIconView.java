package com.welralio.secondfrep;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A grid cell: an icon over a one-line label, with a tag that names what the cell stands for (a
 * key such as an app key or "#other", or a number such as a type).
 */
public class ItemIconView extends LinearLayout {
	public final ImageView iconView;
	public final TextView titleView;
	public String tagString = "";
	public int tagId = 0;

	public ItemIconView(Context context) {
		this(context, null);
	}

	public ItemIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOrientation(VERTICAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
		this.iconView = new ImageView(context);
		this.iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		this.addView(this.iconView, new LayoutParams(size, size));
		this.titleView = new TextView(context);
		this.titleView.setSingleLine(true);
		this.titleView.setGravity(Gravity.CENTER_HORIZONTAL);
		this.addView(this.titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public final void bindItem(int iconRes, int textRes, int id) {
		this.iconView.setImageResource(iconRes);
		this.titleView.setText(textRes);
		this.tagId = id;
		this.tagString = "";
	}

	public final void bindResource(int iconRes, int textRes, String tag) {
		this.iconView.setImageResource(iconRes);
		this.titleView.setText(textRes);
		this.tagString = tag;
	}

	public final void bindLabel(int iconRes, String label, String tag) {
		this.iconView.setImageResource(iconRes);
		this.titleView.setText(label);
		this.tagString = tag;
	}

	public final void bindDrawable(String label, String tag, Drawable icon) {
		this.iconView.setImageDrawable(icon);
		this.titleView.setText(label);
		this.tagString = tag;
	}

	/** The icon and label of a numbered cell; a titleId of 0 leaves the label empty. */
	public final void setIconState(int imgId, int titleId, int id) {
		this.iconView.setImageResource(imgId);
		if (titleId != 0) this.titleView.setText(titleId);
		else this.titleView.setText("");
		this.tagId = id;
	}

	public final String getTagString() {
		return this.tagString == null ? "" : this.tagString;
	}

	public final int getTagId() {
		return this.tagId;
	}

	public final String getTitle() {
		return this.titleView.getText().toString();
	}
}
