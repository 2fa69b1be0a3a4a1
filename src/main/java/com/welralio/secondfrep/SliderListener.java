package com.welralio.secondfrep;

public final class SliderListener implements StrSliderView.SliderCallback {
    public final int index;
    public final DVEditMLOCR editor;

    public SliderListener(DVEditMLOCR editor_, int index_) {
        index = index_;
        editor = editor_;
    }

    @Override
    public final void onValueSelected(final int value) {
        // Negative values change nothing, but the popup is still dismissed.
        if (value >= 0) switch (index) {
            // Index 9 sets threshold, 10 sets minSize and 11 sets margin; other indexes only
            // dismiss the popup.
            case 9:
                DVEditMLOCR.OcrRequest req1 = editor.ocrRequest;
                if (value != req1.threshold) req1.threshold = value;
                break;
            case 10:
                DVEditMLOCR.OcrRequest req2 = editor.ocrRequest;
                if (value != req2.minSize) req2.minSize = value;
                break;
            case 11:
                DVEditMLOCR.OcrRequest req4 = editor.ocrRequest;
                if (value != req4.margin) req4.margin = value;
                break;
            default:
                break;
        }
        PopupMenuHelper.dismiss();
    }

    @Override
    public final void onCancel() {
        PopupMenuHelper.dismiss();
    }

    @Override
    public final void onProgress(final int whatever) {
    }
}
