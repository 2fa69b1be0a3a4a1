// Stand-in for Google Play services' Tasks (com.google.android.gms.tasks): await only, which
// blocks until the task ends and gives its result or throws the failure as ExecutionException.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> TResult await(final Task<TResult> task) throws ExecutionException, InterruptedException {
        return task.future.get();
    }
}
