package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.function.IntUnaryOperator;

/** A grid that takes the height of all its rows, for use inside a scrolling page. */
public class StrFullExtendGridView extends GridView {
	public StrFullExtendGridView(Context context) {
		super(context);
	}

	public StrFullExtendGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
	}

	/** Lists the pictures numbered first to count - 1: each cell is an ImageView whose tag is its number. */
	protected final void setIconAdapter(final int first, final int count, final IntUnaryOperator iconOf) {
		setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return count - first;
			}

			@Override
			public Object getItem(int position) {
				return first + position;
			}

			@Override
			public long getItemId(int position) {
				return first + position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final ImageView cell = convertView instanceof ImageView ? (ImageView) convertView
						: new ImageView(parent.getContext());
				cell.setImageResource(iconOf.applyAsInt(first + position));
				cell.setTag(first + position);
				return cell;
			}
		});
	}
}
