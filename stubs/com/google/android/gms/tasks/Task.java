// Stand-in for Google Play services' Task (com.google.android.gms.tasks), which no registry here
// serves: the pending result of ML Kit text recognition, read back through Tasks.await.
package com.google.android.gms.tasks;

import java.util.concurrent.CompletableFuture;

public final class Task<TResult> {
    final CompletableFuture<TResult> future;

    public Task(final CompletableFuture<TResult> future) {
        this.future = future;
    }
}
