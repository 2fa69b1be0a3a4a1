/*
 * Handles the DONE or GO key in a save-file name field. The typed name is sanitized. When it is
 * accepted and the fragment is in action mode 8, the save goes to whichever of three image editor
 * types is open, with the flag and the file list's current directory. A rejected name shows a
 * short warning snackbar and clears allowBack while a dialog is active. Any other action is left
 * to the default handling.
 */
package com.welralio.secondfrep;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

public final class SaveEditorActionListener implements TextView.OnEditorActionListener {
    public final ActionMenuFragment fragment;
    public final EditText nameInput;
    public final boolean flag;
    public final StrFileListView10 fileListView;

    public SaveEditorActionListener(ActionMenuFragment actionMenuFragment, EditText editText, boolean z, StrFileListView10 fileListView) {
        this.fragment = actionMenuFragment;
        this.nameInput = editText;
        this.flag = z;
        this.fileListView = fileListView;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        ActionMenuFragment fragment = this.fragment;
        boolean z = false;
        // Only IME_ACTION_DONE and IME_ACTION_GO are handled
        if (i == 6 || i == 2) {
            // dismissDialog runs before the name is checked, so a rejected name still triggers it.
            fragment.dismissDialog();
            String fileName = StorageEntry.sanitizeName(this.nameInput.getText().toString());
            StrFileListView10 fileListView = this.fileListView;
            // A null result from sanitizeName is the only case treated as a bad name.
            if (fileName != null) {
                // Only action mode 8 saves; any other mode goes straight to dismissPending.
                if (fragment.actionMode == 8) {
                    UnitEditorView editorView = fragment.editorView;
                    if (editorView != null) {
                        boolean z2 = this.flag;
                        // Editor types other than these three are passed over without a message;
                        // the dialog-button version of this flow also handles UnitEditorWaitView.
                        if (editorView instanceof UnitEditorImageView) {
                            ((UnitEditorImageView) editorView).saveImageTo(z2, fileListView.getCurrentDir(), fileName);
                        } else if (editorView instanceof UnitEditorVarOCRView) {
                            ((UnitEditorVarOCRView) editorView).saveImageTo(z2, fileListView.getCurrentDir(), fileName);
                        } else if (editorView instanceof UnitEditorMLOCRView) {
                            ((UnitEditorMLOCRView) editorView).saveImageTo(z2, fileListView.getCurrentDir(), fileName);
                        }
                    }
                }
                fragment.dismissPending();
            } else {
                // -1 is Snackbar.LENGTH_SHORT.
                Snackbar h2 = Snackbar.make(fileListView, fileListView.getResources().getText(R.string.file_name_bad), -1);
                h2.setTextColor(fragment.getResources().getColor(R.color.warn1));
                h2.show();
                // allowBack is cleared only when a dialog is still recorded as active.
                if (fragment.activeDialog != null) {
                    fragment.allowBack = false;
                }
            }
            // Every DONE or GO is consumed, whatever the name; other action ids return false.
            z = true;
        }
        return z;
    }
}
