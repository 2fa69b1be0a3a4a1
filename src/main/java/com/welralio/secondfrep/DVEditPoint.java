package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Where on the area the text to read is looked for first when several boxes are read: nowhere in
 * particular, or one of nine points (flag bits 0x1000 to 0xF000: left, right or middle, top,
 * bottom or middle). Tapping it opens the list of points.
 */
public class DVEditPoint extends LinearLayout implements View.OnClickListener {
    public static final int[] GRAVITY = {0, 0x5000, 0x7000, 0x6000, 0xD000, 0xF000, 0xE000, 0x9000, 0xB000, 0xA000};
    public static final int[] LABELS = {R.string.point_none, R.string.point_top_left, R.string.point_top, R.string.point_top_right,
            R.string.point_left, R.string.point_center, R.string.point_right, R.string.point_bottom_left, R.string.point_bottom,
            R.string.point_bottom_right};

    public int selectedItem = 0;
    public ControlTable.Control editValue = null;
    public UnitEditorControl editor = null;

    public DVEditPoint(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        setOnClickListener(this);
    }

    /** Shows the point of the editor's step. */
    public final void bind(UnitEditorControl editor, ControlTable.Control value) {
        this.editor = editor;
        this.editValue = value;
        this.selectedItem = 0;
        for (int i = 0; i < GRAVITY.length; i++) {
            if (value != null && GRAVITY[i] == (value.flag & 0xF000)) this.selectedItem = i;
        }
        refresh();
    }

    public final void setSelectedItem(int item) {
        this.selectedItem = item >= 0 && item < GRAVITY.length ? item : 0;
    }

    /** Writes the point into the step's flag. */
    public final void applyItem(int item, ControlTable.Control value) {
        if (value == null || item < 0 || item >= GRAVITY.length) return;
        value.flag = (value.flag & ~0xF000) | GRAVITY[item];
        if (this.editor != null) this.editor.setMemoryControlChanged(true);
    }

    public final void refresh() {
        ((TextView) findViewById(R.id.point_label)).setText(LABELS[this.selectedItem]);
    }

    @Override
    public void onClick(View v) {
        final ArrayList<PopupMenuHelper.MenuItemData> items = new ArrayList<>();
        for (int i = 0; i < LABELS.length; i++) {
            items.add(new PopupMenuHelper.MenuItemData(getResources().getText(LABELS[i]), i));
        }
        PopupMenuHelper.showListMenu(getContext(), this, this, 0, items, false, new EditPointListener(this), R.drawable.hilite_border);
    }
}
