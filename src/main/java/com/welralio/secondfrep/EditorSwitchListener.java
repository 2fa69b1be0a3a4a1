/*
 * Applies a switch change from an item editor to the editor view's variable state, with the
 * constructor's mode choosing which setting and flag (16 or 32) is touched.
 */
package com.welralio.secondfrep;

public final class EditorSwitchListener implements ItemEditSwitchSec.ItemEditSwitchListener {

    public final int mode;
    public final UnitEditorMLOCRView view;

    public EditorSwitchListener(UnitEditorMLOCRView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void onSwitchChanged(int mode, boolean valueToAdd) {

            // Any mode other than 0 falls through default into case 1.
            switch (this.mode) {
                case 0:{
                boolean flagDiff=view.varState.hasFlag(16)!=valueToAdd;
                // setMemoryControlChanged is called only when the value changed but the flag did
                // not, because updateFlag handles the case where the flag changed.
                if(view.varState.getMs(true)!=mode) {
                    view.varState.setMs(mode, true);
                    if(!flagDiff){
                        view.setMemoryControlChanged(true);
                    }
                }
                if(flagDiff){
                view.updateFlag(16,valueToAdd);
                }
                    break;
                }
                default:
                case 1:{
                    boolean flagDiff=view.varState.hasFlag(32)!=valueToAdd;
                    // This branch compares against readIntKey with this key, but writes through
                    // setMs with false.
                    if(view.varState.readIntKey("failms:")!=mode){
                        view.varState.setMs(mode,false);
                        if(!flagDiff){
                            view.setMemoryControlChanged(true);
                    }
                }
                if(flagDiff){
                    view.updateFlag(32,valueToAdd);
                }
                    break;
                }
            }
    }
}
