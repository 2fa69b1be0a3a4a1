package com.welralio.secondfrep;

/**
 * Posted around a mask change that runs off the UI thread: kinds 0 and 2 (OCR and rect dialog)
 * mark the slider busy before the work, kinds 1 and 3 free it again afterwards.
 */
public final class SliderRunnable implements Runnable {
    public final StrSliderView slider;
    public final int kind;

    public SliderRunnable(StrSliderView slider, int kind) {
        this.slider = slider;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.slider.setBusy(this.kind == 0 || this.kind == 2);
    }
}
