// Stand-in for Google Mobile Ads' internal executors (not served here): a background thread and a
// pool.
package adsutil;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

public final class AdsExecutors {
    public static final Executor background = AsyncTask.SERIAL_EXECUTOR;
    public static final Executor pool = AsyncTask.THREAD_POOL_EXECUTOR;
}
