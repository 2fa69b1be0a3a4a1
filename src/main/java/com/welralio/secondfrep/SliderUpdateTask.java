/*
 * Applies a slider value as mask alpha on an editor's image view and then posts a SliderRunnable
 * to that editor's handler. Mode 0 casts the owner to SliderCallback and uses its DVEditOCR, with
 * SliderRunnable mode 1; any other mode casts the owner to MaskSliderListener and uses its
 * DVEditRect, with SliderRunnable mode 3.
 */
package com.welralio.secondfrep;

public final class SliderUpdateTask implements Runnable {
    public final int mode;
    public final StrSliderView.OnValueListener owner;
    public final int row;
    public final int column;
    public final StrSliderView slider;

    @Override
    public final void run() {
        switch (mode) {
        case 0: {
            DVEditOCR dveditocr = ((SliderCallback) owner).owner;
            // The last argument is true only on the slider's first change. On success the change
            // count grows and column is saved as the global mask alpha. The follow-up runnable is
            // posted whether or not the call succeeded.
            if (dveditocr.imageView.applyMaskAlpha(row, column, slider.changeCount == 0)) {
                slider.changeCount = slider.changeCount + 1;
                AppSettings.maskAlpha = column;
            }
            dveditocr.handler.post(new SliderRunnable(slider, 1));
            break;
        }
        default: {
            DVEditRect dveditrect = ((MaskSliderListener) owner).editRect;
            if (dveditrect.imageView.applyMaskAlpha(row, column, slider.changeCount == 0)) {
                slider.changeCount = (slider.changeCount + 1);
                AppSettings.maskAlpha = column;
            }
            dveditrect.handler.post(new SliderRunnable(slider, 3));
            break;
        }
        }
    }

    /**
     * The owner must match the mode (SliderCallback for 0, MaskSliderListener otherwise), or run
     * throws ClassCastException on the cast.
     */
    public SliderUpdateTask(StrSliderView.OnValueListener steListener, int row, int column, StrSliderView slider, int mode) {
        this.mode = mode;
        this.owner = steListener;
        this.row = row;
        this.column = column;
        this.slider = slider;
    }
}
