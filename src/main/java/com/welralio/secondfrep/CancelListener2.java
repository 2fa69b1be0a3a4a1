/*
 * Cancel listener for ActionMenuFragment dialogs whose behaviour is selected by kind; flag is
 * either passed on to the editor or decides whether the fragment's action finishes.
 */
package com.welralio.secondfrep;

import android.app.Dialog;
import android.content.DialogInterface;

public final class CancelListener2 implements DialogInterface.OnCancelListener {
    public final int kind;
    public final ActionMenuFragment owner;
    public final boolean flag;

    public CancelListener2(ActionMenuFragment owner, boolean flag, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (this.kind) {
            // Kind 0 cancels pending work. When no dialog is still showing and actionMode is 8, it
            // updates the image or OCR editor's capture with flag and null values; other editor
            // types are left unchanged.
            case 0:
                ActionMenuFragment fragment0 = this.owner;
                fragment0.cancelPending();
                final Dialog dialog_1 = fragment0.activeDialog;
                if (dialog_1 == null || !dialog_1.isShowing()) {
                    if (fragment0.actionMode == 8) {
                        EditorItem editorItem = fragment0.editorView;
                        if ((editorItem != null)) {
                            if ((editorItem instanceof UnitEditorImageView)) {
                                ((UnitEditorImageView) editorItem).updateCapture(flag, null, null);
                            } else if ((editorItem instanceof UnitEditorVarOCRView)) {
                                ((UnitEditorVarOCRView) editorItem).updateCapture(flag, null, null);
                            } else if ((editorItem instanceof UnitEditorMLOCRView)) {
                                ((UnitEditorMLOCRView) editorItem).updateCapture(flag, null, null);
                            }
                        }
                    }
                }
                return;
            // Kind 1 dismisses the fragment's dialog. Only with flag set does it clear allowBack,
            // which lets ReloadClickListener act again, and finish the action.
            case 1:
                ActionMenuFragment fragment1 = this.owner;
                fragment1.dismissDialog();
                if (this.flag) {
                    fragment1.allowBack = false;
                    fragment1.finishAction();
                }
                return;
            // Any other kind always clears allowBack but finishes the action only with flag set.
            default:
                ActionMenuFragment fragment2 = this.owner;
                fragment2.allowBack = false;
                if (this.flag) {
                    fragment2.finishAction();
                }
        }
    }
}
