package com.welralio.secondfrep;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Watches a running image match or text read for its caller (the player or the image test): the
 * caller cancels it through cancelled, the matcher records a failure in errorId and failed, and
 * shows statuses and messages to the user.
 */
public class TaskMonitor {
    public final Context context;
    public volatile boolean cancelled;
    public int errorId;
    public boolean failed;

    public TaskMonitor(final Context context) {
        this.context = context;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    // Shows the string messageId as the task's status.
    public void setStatus(final int icon, final int messageId) {
        showMessage(icon, this.context.getString(messageId), null, null, 2000);
    }

    /**
     * Shows message for about ms milliseconds, headed by the tag of the step it is about when
     * there is one. icon and extra are for an overlay that can show them; a toast shows the text.
     */
    public void showMessage(final int icon, final String message, final String tag, final Object extra, final int ms) {
        final String text = tag != null ? tag + ": " + message : message;
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(this.context, text, ms > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }
}
