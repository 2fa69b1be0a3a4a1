/*
 * Handles the IME action of an EditText in one of two ways, fixed by which constructor built the
 * handler: kind 0 serves an image test view and kind 1 a folder-name dialog in SecondFrepFragment.
 * owner, payload and target are stored as plain Object or View fields and cast back in
 * onEditorAction to the types the matching constructor received. Kind 1 guards with the fragment's
 * canDismiss flag, creates the sub-folder, reports it, registers it as changed and dismisses the
 * dialog.
 */
package com.welralio.secondfrep;

import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class EditorActionHandler implements TextView.OnEditorActionListener {

    /**
     * 0 or 1, and it must match the types stored in owner, payload and target, since
     * onEditorAction casts them by kind.
     */
    public final int kind;
    public final Object owner;
    public final Object payload;
    public final EditText input;
    public final View target;

    public EditorActionHandler(LinearLayout linearLayout, DVImageTestView.ImageTestTask imageTestTask, EditText editText, ImageView imageView) {
        this.kind = 0;
        this.owner = linearLayout;
        this.payload = imageTestTask;
        this.input = editText;
        this.target = imageView;
    }

    public EditorActionHandler(SecondFrepFragment secondFrepFragment, EditText editText, ArrayList arrayList, CheckBox checkBox) {
        this.kind = 1;
        this.owner = secondFrepFragment;
        this.input = editText;
        this.payload = arrayList;
        this.target = checkBox;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        View view = this.target;
        Object payload = this.payload;
        EditText editText = this.input;
        // Never changes, so kind 1 returns true for every DONE or GO event, including when the
        // guard below skips the work.
        boolean z = true;
        switch (this.kind) {
            case 0:
                LinearLayout linearLayout = (LinearLayout) this.owner;
                // Kind 0 ignores the action id: any action applies the input, clears focus and is
                // consumed.
                DVImageTestView.applyInput(linearLayout, (DVImageTestView.ImageTestTask) payload);
                DVImageTestView.setInputFocused(false, linearLayout.getContext(), editText, (ImageView) view);
                return true;
            default:
                SecondFrepFragment secondFrepFragment = (SecondFrepFragment) this.owner;
                // Only IME_ACTION_DONE and IME_ACTION_GO are handled
                if (i != 6 && i != 2) {
                    return false;
                }
                // canDismiss is set before the folder is created, so a second DONE or GO after the
                // first one skips this block.
                if (!secondFrepFragment.canDismiss) {
                    MainActivity activity = secondFrepFragment.getMainActivity();
                    if (activity != null) {
                        secondFrepFragment.canDismiss = true;
                        ActionItem current = secondFrepFragment.getCurrentEntry();
                        ActionItem createSubFolder = secondFrepFragment.createSubFolder(current, activity.getDatabase(), editText.getText().toString(), (ArrayList) payload);
                        // A null result or a fileId of 0 or less counts as failure: no message, no
                        // new list item and no refresh.
                        if (createSubFolder != null && createSubFolder.fileId > 0) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(secondFrepFragment.getString(R.string.sff_folder_created));
                            sb.append(" ");
                            sb.append(editText.getText());
                            activity.showMessage(sb.toString(), 0, 0);
                            secondFrepFragment.createItem(current, createSubFolder, (ArrayList) payload, (CheckBox) view);
                            // Adding the new folder to changedItems before flushPending and
                            // refreshViews lets those calls see it.
                            activity.changedItems.add(createSubFolder);
                            secondFrepFragment.flushPending();
                            activity.refreshViews();
                        }
                        // The dialog closes whether or not creation succeeded, but only when an
                        // activity was found.
                        secondFrepFragment.dialog.dismiss();
                    }
                }
                return z;
        }
    }

}
