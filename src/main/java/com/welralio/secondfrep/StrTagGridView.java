package com.welralio.secondfrep;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

/**
 * A grid of tag colours. Each cell is an ImageView whose tag is its colour as an Integer; 0 is no
 * colour (the panel's default).
 */
public class StrTagGridView extends StrFullExtendGridView {
	public static final int[] TAG_COLORS = {
		0xFFF44336, 0xFFFF9800, 0xFFFFEB3B, 0xFF8BC34A, 0xFF4CAF50, 0xFF009688,
		0xFF03A9F4, 0xFF3F51B5, 0xFF9C27B0, 0xFFE91E63, 0xFF795548, 0xFF9E9E9E,
	};

	public StrTagGridView(Context context) {
		super(context);
	}

	public StrTagGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Mode 2 offers "no colour" (0) first, other modes only the colours. */
	public final void setTagAdapter(int mode) {
		final int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());
		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(getContext(), 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView cell = (convertView instanceof ImageView) ? (ImageView) convertView : new ImageView(getContext());
				cell.setLayoutParams(new AbsListView.LayoutParams(size, size));
				int color = getItem(position);
				cell.setImageResource(color == 0 ? R.drawable.tag_none : R.drawable.tag);
				cell.setColorFilter(color == 0 ? Color.GRAY : color);
				cell.setTag(Integer.valueOf(color));
				return cell;
			}
		};
		if (mode == 2) adapter.add(0);
		for (int color : TAG_COLORS) adapter.add(color);
		setNumColumns(AUTO_FIT);
		setColumnWidth(size);
		setAdapter(adapter);
	}
}
