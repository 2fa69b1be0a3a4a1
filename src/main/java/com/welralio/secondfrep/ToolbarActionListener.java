/*
 * Handles clicks for two folder-based actions of ActionMenuFragment, chosen by mode. Mode 0 builds
 * an AppEntry whose action points at the folder shown in the file list and inserts it into the
 * owner. Any other mode opens a dialog asking for a text file name in that folder. Both modes use
 * the owner's allowBack flag as a once-only guard. It is set on entry and cleared only when a
 * folder check fails, so the user can pick another folder and click again.
 */
package com.welralio.secondfrep;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

public final class ToolbarActionListener implements View.OnClickListener {

    public final int mode;
    public final ActionMenuFragment owner;
    public final StrFileListView10 listView;

    public ToolbarActionListener(
            final ActionMenuFragment owner, final StrFileListView10 listView, final int mode) {
        this.mode = mode;
        this.owner = owner;
        this.listView = listView;
    }

    @Override
    public final void onClick(final View v) {
        StrFileListView10 listView = this.listView;
        ActionMenuFragment owner = this.owner;
        switch (this.mode) {
            case 0:
                // A click after the guard is set does nothing.
                if (!owner.allowBack) {
                    owner.allowBack = true;
                    StorageEntry dir = listView.getCurrentDir();
                    // Folder existence and write access are checked only on API 29 and above.
                    // Older versions go on with whatever directory is current.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // A null entry, a non-folder or an empty path each show the folder_missing
                        // message.
                        if (dir == null || !dir.isFolder() || dir.getFullPath() == null || dir.getFullPath().length() == 0) {
                            Snackbar snackbar = Snackbar.make(listView, listView.getResources().getText(R.string.folder_missing), -1);
                            snackbar.setTextColor(owner.getResources().getColor(R.color.warn1));
                            snackbar.show();
                            // Clearing the flag re-enables the button once a valid folder is
                            // chosen.
                            owner.allowBack = false;
                            return;
                        }
                        if (!StorageEntry.canWriteTo(owner.getContext(), dir, null)) {
                            Snackbar snackbar = Snackbar.make(listView, listView.getResources().getText(R.string.folder_not_writable), -1);
                            snackbar.setTextColor(owner.getResources().getColor(R.color.warn1));
                            snackbar.show();
                            owner.allowBack = false;
                            return;
                        }
                    }
                    owner.dismissPending();
                    ActionItem ai = owner.getCurrentItem();
                    if (ai != null) {
                        // In action mode 8 with a screenshot editor open, the folder is written
                        // into that editor's state instead of creating an entry. The method
                        // returns here even when dir2 is not a folder.
                        if (owner.actionMode == 8) {
                            EditorItem ei = owner.editorView;
                            if (ei != null && ei instanceof UnitEditorScreenshotView) {
                                UnitEditorScreenshotView piv = (UnitEditorScreenshotView) ei;
                                StorageEntry dir2 = listView.getCurrentDir();
                                if (dir2 != null && dir2.isFolder()) {
                                    piv.varState.setDir(true, dir2);
                                    piv.setMemoryControlChanged(true);
                                }
                                return;
                            }
                        }
                        // A fileId of 42 gives the content "screenshot42".
                        String content = "screenshot" + ai.fileId;
                        ControlTable.Control data = AppEntry.newAction(9, 0);
                        data.flag = 4;
                        data.content = content;
                        data.setDir(true, dir);

                        long noteId = ai.fileId;
                        String title = owner.getText(R.string.new_screenshot_title).toString();

                        AppEntry item = AppEntry.newWithAction(data, noteId, title);
                        item.getRow(0).order = 0;
                        item.startPage = 0;
                        // Sets the two lowest flag bits and keeps the rest before reset and
                        // insertion.
                        item.flags |= 3;
                        item.reset();
                        owner.insertEntry(item);
                    }
                }
                return;
            default:
                if (!owner.allowBack) {
                    owner.allowBack = true;
                    StorageEntry dir = listView.getCurrentDir();
                    // Unlike mode 0, this mode checks the folder on every API level, but it does
                    // not check write access.
                    if (dir == null || !dir.isFolder() || dir.getFullPath() == null || dir.getFullPath().length() == 0) {
                        Snackbar snackbar = Snackbar.make(listView, listView.getResources().getText(R.string.folder_missing), -1);
                        snackbar.setTextColor(owner.getResources().getColor(R.color.warn1));
                        snackbar.show();
                        owner.allowBack = false;
                        return;
                    } else {
                        {
                            // If the name dialog is already showing, dismissPending is called
                            // instead of building another dialog.
                            if (owner.secondDialog != null && owner.secondDialog.isShowing()) {
                                owner.dismissPending();
                            } else {
                                Context context = owner.getContext();
                                // Without a context it returns with allowBack still set.
                                if (context == null) {
                                    return;
                                }
                                LinearLayout fileNameLayout
                                        = (LinearLayout) LayoutInflater.from(context).inflate(
                                                R.layout.dialog_name_input, null);
                                EditText editText = fileNameLayout.findViewById(R.id.name_input);
                                // The default name is fully selected, so typing replaces it.
                                editText.setText("frep2.txt");
                                editText.selectAll();
                                TextView title = fileNameLayout.findViewById(R.id.name_title);
                                if (title != null) {
                                    // The title string depends on whether the device runs API 33
                                    // or above.
                                    title.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? R.string.new_text_file_title : R.string.new_text_file_title_legacy);
                                }

                                AlertDialog.Builder builder
                                        = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                                builder.setView(fileNameLayout);
                                builder.setCancelable(true);
                                // The cancel button, a back or outside-touch cancel and the
                                // keyboard action each get their own listener. Saving goes through
                                // OnSaveClick with the list view and the text field.
                                builder.setNegativeButton(R.string.button_cancel, new DialogClickListener(owner, 4));
                                builder.setPositiveButton(R.string.dialog_save, new OnSaveClick(owner, listView, editText, 0));

                                DialogDismissListener listener = new DialogDismissListener(owner, 15);
                                builder.setOnCancelListener(listener);

                                // The dialog is stored on the owner so that the isShowing check
                                // above finds it on the next click.
                                owner.secondDialog = builder.create();
                                owner.secondDialog.setCanceledOnTouchOutside(true);

                                TextView.OnEditorActionListener listener2
                                        = new FilenameEditorListener(owner, listView, editText);
                                editText.setOnEditorActionListener(listener2);

                                // show is not called in this method; the owner is updated through
                                // updateDialogState after the dialog is created.
                                owner.updateDialogState(false);
                            }
                        }
                        return;
                    }
                }
                return;
        }
    }
}
