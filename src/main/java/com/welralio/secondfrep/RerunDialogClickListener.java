/*
 * Dialog button handler that restarts the fragment's image test task on a new thread unless no
 * task exists or it is still running. Unless skipInputs is set, input from the layout is applied
 * to the task first, and a required but empty input shows a toast instead of starting. Every path
 * clears the fragment's allowBack flag.
 */
package com.welralio.secondfrep;

import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.Toast;

public final class RerunDialogClickListener implements DialogInterface.OnClickListener {
    public final ActionMenuFragment fragment;
    public final boolean skipInputs;
    public final LinearLayout layout;

    public RerunDialogClickListener(ActionMenuFragment clickListener, boolean skipInputs, LinearLayout linearLayout) {
        this.fragment = clickListener;
        this.skipInputs = skipInputs;
        this.layout = linearLayout;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        final ActionMenuFragment clickListener = this.fragment;
        boolean skipInputs = this.skipInputs;
        LinearLayout linearLayout = this.layout;
        DVImageTestView.ImageTestTask imageTestTask = clickListener.testTask;
        // a missing or still running task is not restarted; only allowBack is cleared.
        if (imageTestTask == null || imageTestTask.running) {
            clickListener.allowBack = false;
            return;
        }
        if (!skipInputs) {
            DVImageTestView.applyInput(linearLayout, clickListener.testTask);
        }
        final DVImageTestView.ImageTestTask imageTestTask2 = clickListener.testTask;
        // with skipInputs true this check uses whatever input the task already holds.
        if (!imageTestTask2.inputOptional && (imageTestTask2.input == null || imageTestTask2.input.length() == 0)) {
            Toast.makeText(clickListener.getContext(), R.string.error_input_required, Toast.LENGTH_SHORT).show();
        } else {
            // reset runs on the calling thread before the task runs on a new thread named RERUN.
            clickListener.testTask.reset();
            new Thread(clickListener.testTask, "RERUN").start();
        }
        clickListener.allowBack = false;
    }
}
