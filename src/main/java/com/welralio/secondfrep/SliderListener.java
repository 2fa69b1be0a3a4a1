/*
 * Slider callback for one field of the editor's OCR request, chosen by index. A selected value is
 * stored in that field and the popup is then dismissed, while a cancel only dismisses the popup.
 */
package com.welralio.secondfrep;

public final class SliderListener implements StrSliderView.OnValueListener {
    public final int index;
    public final DVEditMLOCR editor;

    public SliderListener(DVEditMLOCR editor_, int index_) {
        index = index_;
        editor = editor_;
    }

    @Override
    public final void onValueSelected(final int value) {
        // Negative values are not stored, but the popup is still dismissed below.
        if (value >= 0) switch (index) {
            // Index 9 sets the word confidence, 10 the character confidence and 11 the angle;
            // other indexes only dismiss the popup.
            case 9:
                DVEditMLOCR.OcrRequest req1 = editor.ocrRequest;
                if (value != req1.wordConfidence) req1.wordConfidence = value;
                break;
            case 10:
                DVEditMLOCR.OcrRequest req2 = editor.ocrRequest;
                if (value != req2.charConfidence) req2.charConfidence = value;
                break;
            case 11:
                DVEditMLOCR.OcrRequest req4 = editor.ocrRequest;
                if (value != req4.degree) req4.degree = value;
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

    /**
     * Intermediate values reported while the slider is dragged are ignored, so only a selected
     * value changes the request.
     */
    @Override
    public final void onValueChanged(final int value) {
    }
}
