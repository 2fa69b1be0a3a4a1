/*
 * Opens a popup menu that summarizes an image test task's OCR settings. It lists a mode item and
 * three value items, each labelled with its current value. The values are unpacked from the task's
 * flagOverride and paramOverride, which TestRunClickListener fills for type 22 controls. A choice
 * is handled by an ImageTestMenuListener that wraps a ModeSelectListener for the same row index
 * and task.
 */
package com.welralio.secondfrep;

import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class ResultMenuClickListener implements View.OnClickListener {
    public final LinearLayout layout;
    public final DVImageTestView.ImageTestTask state;
    public final int index;
    public ResultMenuClickListener(int index, LinearLayout layout, DVImageTestView.ImageTestTask state) {
        this.layout = layout;
        this.state = state;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
                        LinearLayout layout = this.layout;
                        Resources resources = layout.getResources();
                        // Without resources no label can be built, so the click does nothing.
                        if (resources != null) {
                           DVImageTestView.ImageTestTask state = this.state;
                           int rangeValue = state.paramOverride;
                           // flagOverride holds the angle in its low byte and the mode in bits
                           // 8–15. For example, toIndex 30 and reservedInt 2 packed by
                           // TestRunClickListener give 542, read back here as angle 30 and mode 2.
                           int controlValue = state.flagOverride;
                           ArrayList items = new ArrayList();
                           String label = resources.getString(UnitEditorMLOCRView.getModeLabel(controlValue >> 8 & 255));
                           // Item ids 8 to 11 identify the entries. Ids 9 and 10 use the same
                           // numbering and byte layout as MemorySliderListener's sliders for the
                           // low and upper bytes of fromIndex.
                           items.add(new PopupMenuHelper.MenuItemData(label, 8));
                           label = resources.getString(R.string.ml_word_confidence, UnitEditorMLOCRView.formatValue(rangeValue & 255, resources));
                           items.add(new PopupMenuHelper.MenuItemData(label, 9));
                           label = resources.getString(R.string.ml_char_confidence, UnitEditorMLOCRView.formatValue(UnitEditorMLOCRView.getUpperValue(rangeValue), resources));
                           items.add(new PopupMenuHelper.MenuItemData(label, 10));
                           label = resources.getString(R.string.ml_angle, UnitEditorMLOCRView.formatValue(controlValue & 255, resources));
                           items.add(new PopupMenuHelper.MenuItemData(label, 11));
                           int index = this.index;
                           // New listeners are built on each click, bound to this row's index and
                           // task.
                           ModeSelectListener modeListener = new ModeSelectListener(index, layout, state);
                           ImageTestMenuListener menuListener = new ImageTestMenuListener(layout, modeListener, state, index);
                           PopupMenuHelper.showMenuAnchored(layout.getContext(), view, layout, 0, items, false, null, menuListener, 3, R.drawable.popup_menu_background);
                        }
                  }
}
