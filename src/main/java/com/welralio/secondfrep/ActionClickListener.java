/*
 * Handles clicks for two action-menu cases, chosen by which constructor built the listener. Kind 0
 * applies the rectangle selected in a DVEditRect to the editor open in the ActionMenuFragment.
 * That rectangle becomes an image rect, an OCR region, a variable value, or a screen capture that
 * is registered and stored. Kind 1 builds a save dialog for a file name in the folder shown by a
 * StrFileListView10. Both kinds share host.allowBack as a re-entry guard: a click is ignored while
 * it is set, it is set at the start, and only some early failures clear it again so the user can
 * retry.
 */
package com.welralio.secondfrep;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Is 0 for the first constructor and 1 for the second; onClick switches on it, and any other
     * value falls to the default case and does nothing.
     */
    public final int kind;
    public final ActionMenuFragment host;
    /**
     * Holds a DVEditRect for kind 0 and a StrFileListView10 for kind 1; onClick casts it according
     * to kind, so the pairing set by the constructors must hold.
     */
    public final RelativeLayout target;
    public final boolean imageMode;
    /**
     * Holds the ControlTable.Control for kind 0, where null selects the shortcut-capture path, and
     * the dialog title String for kind 1, where null selects a default header.
     */
    public final Object extra;

    /**
     * Builds a kind-0 listener; actionData may be null.
     */
    public ActionClickListener(
            ActionMenuFragment host,
            boolean imageMode,
            DVEditRect rectView,
            ControlTable.Control actionData
    ) {
        kind = 0;
        this.host = host;
        this.imageMode = imageMode;
        target = rectView;
        extra = actionData;
    }

    /**
     * Builds a kind-1 listener; a null dialogTitle makes the dialog use a header string chosen by
     * imageMode.
     */
    public ActionClickListener(
            ActionMenuFragment host,
            StrFileListView10 fl,
            boolean imageMode,
            String dialogTitle
    ) {
        kind = 1;
        this.host = host;
        target = fl;
        this.imageMode = imageMode;
        extra = dialogTitle;
    }

    @Override
    public final void onClick(View v) {
        // The fields are copied into locals once, and the rest of the method reads only these
        // copies.
        final boolean imageMode = this.imageMode;
        final RelativeLayout target = this.target;
        final ActionMenuFragment host = this.host;

        final Object extra = this.extra;

        switch (kind) {
            case 0:
            {
                // A second click while a previous one is still being handled returns here without
                // doing anything.
                if (host.allowBack) {
                    return;
                }
                host.allowBack = true;

                final DVEditRect dispView = (DVEditRect) target;

                // Each branch runs inside a do-while(false), so a break leaves only that block and
                // control still reaches host.dismissPending after it.
                if (imageMode) do {
                    final EditorItem eView = host.editorView;
                    if (eView == null) {
                        break;
                    }
                    if (eView instanceof UnitEditorImageView) {
                        final UnitEditorImageView editView
                                = (UnitEditorImageView) eView;

                        final Rect selRect = dispView.getSelectedRect();
                        String sr = null;
                        if (selRect != null) {
                            // A selection covering the whole area leaves sr null, which clears the
                            // stored image rect. Any other selection is stored as text: for
                            // example, left 10, top 20, right 110, bottom 220 becomes "(10 20 110
                            // 220)".
                            if (!editView.isWholeArea(selRect)) {
                                final int left = selRect.left;
                                final int top = selRect.top;
                                final int right = selRect.right;
                                final int btm = selRect.bottom;
                                sr = new StringBuilder(32)
                                        .append('(').append(String.valueOf(left))
                                        .append(' ').append(String.valueOf(top))
                                        .append(' ').append(String.valueOf(right))
                                        .append(' ').append(String.valueOf(btm))
                                        .append(')').toString();
                            }
                        }

                        final ControlTable.Control ad = editView.varState;
                        final String prev = ad.readKey("imagerect:");
                        final boolean prevEmpty = prev == null || prev.length() <= 0;
                        final boolean newEmpty = sr == null || sr.length() <= 0;
                        // Nothing is written when both the old and the new value are empty.
                        // Otherwise the value is written only when it differs, so a changed rect
                        // or a cleared one marks the control as changed, and an identical rect
                        // does not.
                        if (!prevEmpty || !newEmpty) {
                            if (sr == null || !sr.equals(prev)) {
                                ad.setImageRect(sr);
                                editView.setMemoryControlChanged(true);
                            }
                        }
                    } else if (eView instanceof UnitEditorMLOCRView) {
                        final UnitEditorMLOCRView editView
                                = (UnitEditorMLOCRView) eView;

                        final Rect selRect = dispView.getSelectedRect();
                        // A null selection keeps whatever region the OCR view already had, while a
                        // whole-area selection sets the region to null.
                        if (selRect != null) {
                            if (editView.isWholeArea(selRect)) {
                                editView.region = null;
                            } else {
                                editView.region = new ScriptLine.FlatRect(selRect);
                            }
                        }

                        // With the whole-screen flag set, the region change above still applies,
                        // but the image rect stored on the control is left as it was.
                        if (UnitEditorMLOCRView.isWholeScreen(editView.varState.flag)) {
                            break;
                        }
                        final ControlTable.Control ad = editView.varState;
                        final String prev = ad.readKey("imagerect:");
                        final boolean prevEmpty = prev == null || prev.length() <= 0;
                        final boolean newEmpty = editView.region == null;
                        if (!prevEmpty || !newEmpty) {
                            // The checks for newEmpty and a null prev come first so that
                            // toRectString is never called on a null region.
                            if (newEmpty || prev == null || !prev.equals(editView.region.toRectString())) {
                                ad.setImageRect(newEmpty ? null : editView.region.toRectString());
                                editView.setMemoryControlChanged(true);
                            }
                        }
                    }
                } while (false); else do {
                    final ControlTable.Control ad
                            = (ControlTable.Control) extra;
                    // A control of type 257 takes the selection as a variable value in the "(l t r
                    // b)" text form. Every other control, and a null one, goes to the capture
                    // branch below.
                    if (ad != null && ad.type == 257) {
                        final EditorItem eView = host.editorView;
                        if (eView == null) {
                            break;
                        }
                        if (eView instanceof UnitEditorVariableView) {
                            final UnitEditorVariableView
                                    editView = (UnitEditorVariableView) eView;
                            final Rect selRect = dispView.getSelectedRect();
                            final int flags = ad.flag;
                            if (selRect != null) {
                                final DVVarContent vc = editView.varContentView;
                                final int left = selRect.left;
                                final int top = selRect.top;
                                final int right = selRect.right;
                                final int btm = selRect.bottom;
                                final String sr = new StringBuilder(32)
                                        .append('(').append(String.valueOf(left))
                                        .append(' ').append(String.valueOf(top))
                                        .append(' ').append(String.valueOf(right))
                                        .append(' ').append(String.valueOf(btm))
                                        .append(')').toString();
                                // A flag of exactly 4 writes the value to the secondary target;
                                // every other flag value writes it to the primary target.
                                vc.setValue(flags == 4
                                        ? vc.secondaryTarget : vc.primaryTarget, sr);
                            }
                        } else if (eView instanceof UnitEditorVarSwitchView) {
                            final UnitEditorVarSwitchView
                                    editView = (UnitEditorVarSwitchView) eView;
                            final Rect selRect = dispView.getSelectedRect();
                            final int flags = ad.flag;
                            if (selRect != null) {
                                final DVVarContent vc = editView.varContentView;
                                final int left = selRect.left;
                                final int top = selRect.top;
                                final int right = selRect.right;
                                final int btm = selRect.bottom;
                                final String sr = new StringBuilder(32)
                                        .append('(').append(String.valueOf(left))
                                        .append(' ').append(String.valueOf(top))
                                        .append(' ').append(String.valueOf(right))
                                        .append(' ').append(String.valueOf(btm))
                                        .append(')').toString();
                                vc.setValue(flags == 4
                                        ? vc.secondaryTarget : vc.primaryTarget, sr);
                            }
                        }
                    } else {
                        // The capture's precision follows the global AppSettings.preciseCapture
                        // setting.
                        final Selections.AppRef area
                                = dispView.captureResult(AppSettings.preciseCapture);
                        if (area == null) {
                            // no usable area selected
                            host.showSnackbar(dispView, R.string.capture_no_area, R.color.warn1);
                            // The guard is cleared and the method returns before dismissPending,
                            // so the selection view stays open and the user can select again and
                            // retry.
                            host.allowBack = false;
                            return;
                        }
                        // Every successful capture is registered with the host before it is
                        // attached anywhere.
                        host.registerResult(area);
                        // Without a control the capture becomes a new shortcut entry for the
                        // current item. When there is no current item, the capture is only
                        // registered.
                        if (ad == null) {
                            final ActionItem item = host.getCurrentItem();
                            if (item != null) {
                                host.insertEntry(AppEntry.createShortcut(item.fileId, 10000,
                                        host.getString(R.string.touch_shortcut_item), area, true, false));
                            }
                        } else {
                            final EditorItem eView = host.editorView;
                            // For any editor other than an image editor, registering the capture
                            // is the only effect.
                            if (eView instanceof UnitEditorImageView) {
                                final UnitEditorImageView editView
                                        = (UnitEditorImageView) eView;
                                final ControlTable.Control data = editView.varState;
                                // The capture's id and its flattened bounds are stored on the
                                // action as well as the editor view, so the saved action carries
                                // the capture area.
                                data.imgId = area.id;
                                data.content = area.bounds().flattenToString();
                                editView.updateCapture(true, area, null);
                            }
                        }
                    }
                } while (false);

                // Every kind-0 path reaches this line except the no-area return above.
                host.dismissPending();
                break;
            }
            case 1:
            {
                // Uses the same re-entry guard as kind 0.
                if (host.allowBack) {
                    return;
                }
                host.allowBack = true;

                // get currently-specified path
                final StrFileListView10 targetView = (StrFileListView10) target;
                final StorageEntry curdir = targetView.getCurrentDir();
                // The dialog needs a real folder with a non-empty full path. Otherwise a warning
                // snackbar is shown and no dialog is built.
                if (curdir == null || !curdir.isFolder()
                        || curdir.getFullPath() == null
                        || curdir.getFullPath().length() == 0
                ) {
                    // unable to determine folder path
                    final Snackbar snack = Snackbar.make(
                            targetView,
                            targetView.getResources()
                                    .getText(R.string.exarchive_err_array),
                            Snackbar.LENGTH_SHORT
                    );
                    snack.setTextColor(host.getResources()
                            .getColor(R.color.warn1));
                    snack.show();
                    // Clearing the guard lets the user choose another folder and click again.
                    host.allowBack = false;
                    break;
                }
                final Dialog sd1 = host.secondDialog;
                // If a save dialog from an earlier click is still showing, this click only calls
                // dismissPending instead of building a second one.
                if (sd1 != null && sd1.isShowing()) {
                    host.dismissPending();
                    break;
                }
                final Context c = host.getContext();
                // Without a context the click is dropped, and allowBack stays set.
                if (c == null) {
                    break;
                }
                final LinearLayout dialogf = (LinearLayout) LayoutInflater.from(c).inflate(
                        R.layout.dialog_actionmenu_listsheet,
                        null
                );

                final TextView titleText = dialogf.findViewById(
                        R.id.dialog_tv1
                );
                // The title comes from extra when it was given; otherwise the header depends on
                // imageMode.
                if ((String) extra == null) {
                    titleText.setText(imageMode
                            ? R.string.actionmenu_imageactionheader
                            : R.string.actionmenu_actionheader);
                } else {
                    titleText.setText((String) extra);
                }

                final String tmpStr = targetView.getTmpString();
                // The default-name button appears only when the list view supplies a non-empty
                // temporary string, which also serves as the button's label.
                final boolean firstButton = tmpStr != null && tmpStr.length() > 0;

                final EditText filenameEdit = dialogf.findViewById(R.id.dialog_text1);
                filenameEdit.setText(targetView.getFilename());
                // The preset name is fully selected, so typing replaces it rather than appending
                // to it.
                filenameEdit.selectAll();

                final Button defaultButton = dialogf.findViewById(R.id.dialog_default1);
                if (firstButton) defaultButton.setText(tmpStr);
                defaultButton.setVisibility(firstButton ? View.VISIBLE : View.GONE);
                if (firstButton) {
                    // The default-name button puts its label into the name field.
                    defaultButton.setOnClickListener(b -> {
                        filenameEdit.setText(tmpStr);
                        filenameEdit.selectAll();
                    });
                }

                final AlertDialog.Builder builder
                        = new AlertDialog.Builder(c, R.style.Theme_Welralio_Dialog_Alert);
                builder.setCancelable(true);
                builder.setView(dialogf);
                // Cancel and the cancel listener pass the host with different codes, 3 and 13.
                // Save goes through SaveFileDialogListener, which is given the same edit field,
                // mode and list view as the keyboard action listener below.
                builder.setNegativeButton(R.string.cancel,
                        new DialogClickListener(host, 3));
                builder.setPositiveButton(R.string.dialog_save,
                        new SaveFileDialogListener(host,
                                filenameEdit,
                                imageMode, targetView));
                builder.setOnCancelListener(new DialogDismissListener(host, 13));
                // The dialog is kept in host.secondDialog, which the isShowing check above reads
                // on the next click.
                host.secondDialog = builder.create();

                host.secondDialog.setCanceledOnTouchOutside(true);

                // Pressing the keyboard's editor action in the name field saves with the same
                // inputs as the Save button.
                filenameEdit.setOnEditorActionListener(
                        new SaveEditorActionListener(host,
                                filenameEdit,
                                imageMode, targetView));

                // This method creates the dialog but never calls show() on it. It ends with
                // host.updateDialogState(false), and allowBack remains set.
                host.updateDialogState(false);
                break;
            }
            // Any other kind ignores the click.
            default:
                break;
        }
    }
}
