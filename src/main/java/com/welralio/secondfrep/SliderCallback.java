/*
 * Listens to a mask slider. Live changes are stored in AppSettings.maskAlpha, and a confirmed
 * value starts a thread named MaskCol that runs a SliderUpdateTask with the position and value.
 */
package com.welralio.secondfrep;

public final class SliderCallback
implements StrSliderView.OnValueListener {
    public final DVEditOCR owner;
    public final StrSliderView slider;
    public final int position;

    public SliderCallback(DVEditOCR owner, StrSliderView sliderView, int position) {
        this.owner = owner;
        this.slider = sliderView;
        this.position = position;
    }

    @Override
    public final void onValueChanged(int value) {
        // Negative values are not stored.
        if (value >= 0) {
            AppSettings.maskAlpha = value;
        }
    }

    @Override
    public final void onValueSelected(int value) {
        // A negative selected value, like onCancel, only dismisses the popup menu.
        if (value < 0) {
            PopupMenuHelper.dismiss();
        } else {
            // The SliderRunnable is posted to the view's UI thread, while the update task runs on
            // its own thread.
            this.owner.contentView.post(new SliderRunnable(this.slider, 0));
            Thread thread = new Thread(null, new SliderUpdateTask(this, this.position, value, this.slider, 0), "MaskCol");
            thread.start();
        }
    }

    @Override
    public final void onCancel() {
        PopupMenuHelper.dismiss();
    }
}
