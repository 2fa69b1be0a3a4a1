package com.welralio.secondfrep;

import android.widget.LinearLayout;

/**
 * A slider of the classic OCR test: byte id (0 to 2) of the edge thresholds (fromIndex) that the
 * test uses instead of the step's.
 */
public final class AlphaSliderListener implements StrSliderView.OnValueListener {
    public final int id;
    public final LinearLayout container;
    public final DVImageTestView.ImageTestTask task;

    public AlphaSliderListener(int id, LinearLayout container, DVImageTestView.ImageTestTask task) {
        this.id = id;
        this.container = container;
        this.task = task;
    }

    @Override
    public void onValueChanged(int value) {
    }

    @Override
    public void onValueSelected(int value) {
        final DVImageTestView.ImageTestTask task = this.task;
        if (value > 0 && value <= 255) {
            final int params = task.paramOverride > 0 ? task.paramOverride : (task.action != null ? task.action.fromIndex : 0);
            final int shift = this.id * 8;
            task.paramOverride = (params & ~(0xff << shift)) | (value << shift);
            task.modified = true;
            DVImageTestView.refresh(this.container, task);
        }
        PopupMenuHelper.dismiss();
    }

    @Override
    public void onCancel() {
        PopupMenuHelper.dismiss();
    }
}
