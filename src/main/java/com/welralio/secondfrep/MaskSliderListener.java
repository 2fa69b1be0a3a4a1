/*
 * Reacts to the mask slider. While dragging, it stores each non-negative value in
 * AppSettings.maskAlpha. On release, it posts a SliderRunnable to the edit rect's handler and
 * starts a thread named MaskCol that runs a SliderUpdateTask with the chosen value and colour.
 */
package com.welralio.secondfrep;

/**
 * Slider listener for the mask colour; a released value is applied on a background thread.
 */
public final class MaskSliderListener implements StrSliderView.OnValueListener {

    public final DVEditRect editRect;
    public final int maskColor;
    public final StrSliderView slider;

    public MaskSliderListener(DVEditRect editRect, StrSliderView slider, int maskColor) {
        super();
        this.editRect = editRect;
        this.slider = slider;
        this.maskColor = maskColor;
    }

    @Override
    public void onValueChanged(int value) {
        if(value >= 0) {
            AppSettings.maskAlpha = value;
        }
    }

    @Override
    public void onValueSelected(int value) {
        // A negative release value just dismisses the popup, as onCancel does, so no post is made
        // and no thread is started.
        if(value < 0) {
            PopupMenuHelper.dismiss();
            return;
        }

        DVEditRect rect = editRect;
        StrSliderView strSliderView = slider;
        rect.handler.post(new SliderRunnable(strSliderView, 2));
        new Thread(null,
                         new SliderUpdateTask(this, maskColor, value, strSliderView, 1),
            "MaskCol"
        )
           .start();
    }

    @Override
    public void onCancel() {
        PopupMenuHelper.dismiss();
    }
}
