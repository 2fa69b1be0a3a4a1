package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * The grid of the cursor icons of simple recording (Settings2.RecordSettings.getIconResource).
 * Each cell is an ImageView whose tag is its icon number.
 */
public class StrCursorGridView extends StrFullExtendGridView {
    /** Icon numbers 0 to 11 have their own icon. */
    public static final int ICON_COUNT = 12;

    public StrCursorGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Lists the icons from number first on. */
    public final void setCursorAdapter(final int first) {
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return ICON_COUNT - first;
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
                cell.setImageResource(Settings2.RecordSettings.getIconResource(first + position));
                cell.setTag(first + position);
                return cell;
            }
        });
    }
}
