package com.welralio.secondfrep;

import android.widget.LinearLayout;

/**
 * A slider of the ML OCR test: 9 the word confidence (low byte of paramOverride), 10 the
 * character confidence (its second byte), 11 the angle (low byte of flagOverride).
 */
public final class ImageTestSliderListener implements StrSliderView.OnValueListener {
    public final int position;
    public final DVImageTestView.ImageTestTask task;
    public final LinearLayout container;
    public final int type;

    public ImageTestSliderListener(int position, DVImageTestView.ImageTestTask task, LinearLayout container, int type) {
        this.position = position;
        this.task = task;
        this.container = container;
        this.type = type;
    }

    @Override
    public void onValueChanged(int value) {
    }

    @Override
    public void onValueSelected(int value) {
        final DVImageTestView.ImageTestTask task = this.task;
        if (value >= 0) {
            if (this.position == 9) {
                task.paramOverride = (task.paramOverride & ~0xff) | (value & 0xff);
            } else if (this.position == 10) {
                task.paramOverride = (task.paramOverride & ~0xff00) | ((value & 0xff) << 8);
            } else {
                task.flagOverride = (Math.max(0, task.flagOverride) & ~0xff) | (value & 0xff);
            }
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
