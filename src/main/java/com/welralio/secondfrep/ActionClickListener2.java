package com.welralio.secondfrep;

import android.app.Dialog;
import android.view.View;

/**
 * Click handler whose effect depends on action: 0 backs out of the menu, 3 dismisses it, and every
 * other value cancels one of the fragment's dialogs.
 */
public final class ActionClickListener2 implements View.OnClickListener {
    public final int action;
    public final ActionMenuFragment fragment;

    public ActionClickListener2(ActionMenuFragment dialog, int action) {
        this.action = action;
        this.fragment = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                ActionMenuFragment fragment = this.fragment;
                // allowBack doubles as a one-shot guard, so repeated clicks before it is cleared
                // do nothing.
                if (!fragment.allowBack) {
                    fragment.allowBack = true;
                    // In action mode 8 the editor's image path is cleared and its memory control
                    // marked changed before dismissing. Editors of any other type are left
                    // untouched.
                    if (fragment.actionMode == 8) {
                        EditorItem ei = fragment.editorView;
                        if (ei != null) {
                            if (ei instanceof UnitEditorImageView) {
                                UnitEditorImageView ei2 = (UnitEditorImageView) ei;
                                ei2.varState.setKeyValue("imagepath:", null);
                                ei2.setMemoryControlChanged(true);
                            } else if (ei instanceof UnitEditorVarOCRView) {
                                UnitEditorVarOCRView ei2 = (UnitEditorVarOCRView) ei;
                                ei2.varState.setKeyValue("imagepath:", null);
                                ei2.setMemoryControlChanged(true);
                            } else if (ei instanceof UnitEditorMLOCRView) {
                                UnitEditorMLOCRView ei2 = (UnitEditorMLOCRView) ei;
                                ei2.varState.setKeyValue("imagepath:", null);
                                ei2.setMemoryControlChanged(true);
                            }
                        }
                    }
                    fragment.dismissPending();
                }
                break;
            }
            // Cases 1, 2 and 4 to 7 cancel activeDialog, while 8 and default cancel secondDialog.
            // A null dialog is skipped.
            case 1:
                Dialog dialog = fragment.activeDialog;
                if (dialog != null) {
                    dialog.cancel();
                }
                break;
            case 2:
                Dialog dialog1 = fragment.activeDialog;
                if (dialog1 != null) {
                    dialog1.cancel();
                }
                break;
            case 3:
                fragment.dismissPending();
                break;
            case 4:
                Dialog dialog2 = fragment.activeDialog;
                if (dialog2 != null) {
                    dialog2.cancel();
                }
                break;
            case 5:
                Dialog dialog3 = fragment.activeDialog;
                if (dialog3 != null) {
                    dialog3.cancel();
                }
                break;
            case 6:
                Dialog dialog4 = fragment.activeDialog;
                if (dialog4 != null) {
                    dialog4.cancel();
                }
                break;
            case 7:
                Dialog dialog5 = fragment.activeDialog;
                if (dialog5 != null) {
                    dialog5.cancel();
                }
                break;
            case 8:
                Dialog dialog6 = fragment.secondDialog;
                if (dialog6 != null) {
                    dialog6.cancel();
                }
                break;
            // Reached for any action above 8 or below 0.
            default:
                Dialog dialog7 = fragment.secondDialog;
                if (dialog7 != null) {
                    dialog7.cancel();
                }
                break;
        }
    }
}
