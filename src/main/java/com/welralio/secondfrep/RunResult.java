package com.welralio.secondfrep;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * What a run of variable lines hands back to the player: the message of the line that failed,
 * and the toasts that "toast" lines ask for, shown on the main thread.
 */
public final class RunResult {
    public final Context context;
    public String errorMessage;

    public RunResult(Context context) {
        this.context = context;
    }

    public final void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this.context, text, Toast.LENGTH_SHORT).show());
    }
}
