/*
 * Dialog-button counterpart of the save-name editor action, with the same name check, bad-name
 * snackbar and action-mode 8 dispatch to three image editors. It adds a fourth case for
 * UnitEditorWaitView. There the image is fetched by its stored id from the session, decoded, has
 * its stored rotation undone, and is written as BMP or PNG into the current directory. Each
 * failure point in that path shows the same failed-save snackbar, and success shows a saved
 * message.
 */
package com.welralio.secondfrep;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.google.android.material.snackbar.Snackbar;

public final class SaveFileDialogListener implements DialogInterface.OnClickListener {
    public final ActionMenuFragment fragment;
    public final EditText nameInput;
    public final boolean flag;
    public final StrFileListView10 fileListView;

    public SaveFileDialogListener(ActionMenuFragment actionMenuFragment, EditText editText, boolean z, StrFileListView10 fileListView) {
        this.fragment = actionMenuFragment;
        this.nameInput = editText;
        this.flag = z;
        this.fileListView = fileListView;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        ActionMenuFragment fragment = this.fragment;
        // The button index is ignored; every click dismisses first and then validates the name.
        fragment.dismissDialog();
        String fileName = StorageEntry.sanitizeName(this.nameInput.getText().toString());
        StrFileListView10 fileListView = this.fileListView;
        if (fileName != null) {
            if (fragment.actionMode == 8) {
                UnitEditorView editorView = fragment.editorView;
                if (editorView != null) {
                    boolean z = this.flag;
                    if (editorView instanceof UnitEditorImageView) {
                        ((UnitEditorImageView) editorView).saveImageTo(z, fileListView.getCurrentDir(), fileName);
                    } else if (editorView instanceof UnitEditorVarOCRView) {
                        ((UnitEditorVarOCRView) editorView).saveImageTo(z, fileListView.getCurrentDir(), fileName);
                    } else if (editorView instanceof UnitEditorMLOCRView) {
                        ((UnitEditorMLOCRView) editorView).saveImageTo(z, fileListView.getCurrentDir(), fileName);
                    } else if (editorView instanceof UnitEditorWaitView) {
                        // The wait view has no save method of its own, so the image is rebuilt
                        // here from the id kept in its varState.
                        Context context = fragment.getContext();
                        long imageId = ((UnitEditorWaitView) fragment.editorView).varState.imgId;
                        StorageEntry currentDir2 = fileListView.getCurrentDir();
                        // Needs a context, a positive image id and a current directory; missing
                        // any one of them goes to the failure snackbar at the end.
                        if (context != null && imageId > 0 && currentDir2 != null) {
                            FrepSession resourceStore = fragment.getSession();
                            DecodedImage decoded = null;
                            // A missing session, or ensureOpen(500) returning false, is reported
                            // as a failed save and nothing is loaded.
                            if (resourceStore == null || !resourceStore.ensureOpen(500)) {
                                fragment.showSnackbar(null, R.string.image_save_failed, R.color.warn1);
                            } else {
                                Selections.AppRef appRef = new Selections.AppRef();
                                // decodeBitmap is called only when loadImageWithData succeeds;
                                // otherwise decoded stays null and the failure branch below runs.
                                if (resourceStore.loadImageWithData(appRef, imageId)) {
                                    decoded = FrepSession.decodeBitmap(0, 0, appRef, false);
                                }
                                // endOperation pairs with the successful ensureOpen and runs
                                // whether or not the load or the decode produced a bitmap.
                                resourceStore.endOperation();
                                if (decoded == null || decoded.bitmap == null) {
                                    fragment.showSnackbar(null, R.string.image_save_failed, R.color.warn1);
                                } else {
                                    if (appRef.isFlagged()) {
                                        // decodeBitmap applied the stored rotation (low two bits of the
                                        // type); the bitmap is turned by the negative angle to undo it.
                                        int rotation = appRef.rotation;
                                        // A stored rotation of 0 leaves the bitmap as decoded; any
                                        // other value turns it by the negated degrees from
                                        // rotationToDegrees.
                                        if (rotation != 0) {
                                            decoded.bitmap = FileUtils.rotateBitmap(decoded.bitmap, -FileUtils.rotationToDegrees(rotation));
                                        }
                                    }
                                    // The save helpers get the application context rather than the
                                    // fragment's context.
                                    Context applicationContext = context.getApplicationContext();
                                    // Only a name ending in the exact lowercase ".bmp" is written
                                    // as BMP; "shot.BMP" or "shot.jpg" go to savePng. A null
                                    // return from either helper means the write failed.
                                    if ((fileName.endsWith(".bmp") ? StorageEntry.saveBmp(applicationContext, decoded.bitmap, currentDir2, fileName) : StorageEntry.savePng(applicationContext, decoded.bitmap, currentDir2, fileName)) != null) {
                                        fragment.showSnackbar(null, R.string.image_saved, 0);
                                    } else {
                                        fragment.showSnackbar(null, R.string.image_save_failed, R.color.warn1);
                                    }
                                }
                            }
                        } else {
                            fragment.showSnackbar(null, R.string.image_save_failed, R.color.warn1);
                        }
                    }
                }
            }
            // Reached for every accepted name, including saves that failed or were skipped.
            fragment.dismissPending();
            return;
        }
        // -1 is Snackbar.LENGTH_SHORT; a rejected name leaves dismissPending uncalled.
        Snackbar h2 = Snackbar.make(fileListView, fileListView.getResources().getText(R.string.file_name_bad), -1);
        h2.setTextColor(fragment.getResources().getColor(R.color.warn1));
        h2.show();
        // allowBack is cleared only when a dialog is still recorded as active.
        if (fragment.activeDialog != null) {
            fragment.allowBack = false;
        }
    }
}
