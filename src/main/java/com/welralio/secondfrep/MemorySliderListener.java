/*
 * Applies a value chosen on a slider popup to the OCR editor's control, then closes the popup.
 * Slider 9 sets the low byte of fromIndex, slider 10 sets the next byte, and any other id sets
 * toIndex as a whole. The control is marked changed only when the new value differs from the
 * stored one.
 */
package com.welralio.secondfrep;

public final class MemorySliderListener implements StrSliderView.OnValueListener {
    public final UnitEditorMLOCRView editor;
    public final int sliderId;

    /**
     * Values seen while dragging are ignored; only the final selection is applied.
     */
    @Override
    public final void onValueChanged(int progress) {
    }

    @Override
    public final void onValueSelected(int value) {
        // A negative value changes nothing, but the popup is still dismissed.
        if (value >= 0) {
           UnitEditorMLOCRView editor = this.editor;
           ControlTable.Control state;
           int current;
           switch(this.sliderId) {
              case 9:
                 state = editor.varState;
                 current = state.fromIndex;
                 if (value != (current & 255)) {
                    // Only 16 bits remain, the new low byte and the existing upper byte, so any
                    // bits above 15 are dropped.
                    state.fromIndex = value & 255 | (UnitEditorMLOCRView.getUpperValue(current) & 255) << 8;
                    editor.setMemoryControlChanged(true);
                 }
                 break;
              case 10:
                 state = editor.varState;
                 if (value != UnitEditorMLOCRView.getUpperValue(state.fromIndex)) {
                    // Example: fromIndex 773 (0x0305) with value 9 gives 9<<8 | 5 = 2309, and the
                    // low byte 5 is kept.
                    state.fromIndex = (value & 255) << 8 | state.fromIndex & 255;
                    editor.setMemoryControlChanged(true);
                 }
                 break;
              default:
                 ControlTable.Control target = editor.varState;
                 current = target.toIndex;
                 if (value != current) {
                    // toIndex takes the value without masking.
                    target.toIndex = value;
                    editor.setMemoryControlChanged(true);
                 }
           }
        }

        PopupMenuHelper.dismiss();
     }

     @Override
     public final void onCancel() {
        PopupMenuHelper.dismiss();
     }

   public MemorySliderListener(UnitEditorMLOCRView editor, int sliderId) {
      this.editor = editor;
      this.sliderId = sliderId;
   }
}
