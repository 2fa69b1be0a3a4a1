package com.welralio.secondfrep;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The macro list's thumbnails, kept by key (size and image id). Loads run on one thread each; the
 * listener hears of each on the main thread. A load that finds no image leaves a placeholder.
 */
public final class BitmapCache {

    /** Told on the main thread that the image id (its file name when it has one) is in the cache. */
    public interface LoadListener {
        void onLoaded(long id, String filename);
    }

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final LruCache<String, DecodedImage> images;
    /** Keys whose load failed, with the drawable shown instead. */
    public final HashMap<String, Integer> placeholders = new HashMap<>();
    public final HashSet<String> loading = new HashSet<>();
    /** Counts cancelAll calls: a load started before the last one drops its result. */
    public int generation;

    public BitmapCache(Context context) {
        this.context = context.getApplicationContext();
        this.images = new LruCache<String, DecodedImage>(FrepSession.pageCacheBytes) {
            @Override
            protected int sizeOf(String key, DecodedImage value) {
                return value.bitmap == null ? 1 : value.bitmap.getByteCount();
            }
        };
    }

    public static String buildKeyForId(int width, int height, long id, boolean highQuality) {
        return width + "x" + height + (highQuality ? "h" : "l") + id;
    }

    public final DecodedImage get(String key) {
        return this.images.get(key);
    }

    /** The drawable shown for a key whose image could not be loaded, else 0. */
    public final int getPlaceholder(String key) {
        synchronized (this.placeholders) {
            final Integer res = this.placeholders.get(key);
            return res == null ? 0 : res;
        }
    }

    /** Loads image id of db at most width x height under key, unless it is loading already. */
    public final void load(final String key, final LoadListener listener, final FrepSession db, final long id,
                           final boolean highQuality, final int width, final int height) {
        synchronized (this.loading) {
            if (!this.loading.add(key)) return;
        }
        final int started = this.generation;
        new Thread(null, new Runnable() {
            @Override
            public void run() {
                DecodedImage image = null;
                final Selections.AppRef media = new Selections.AppRef();
                if (db != null && db.ensureOpen(500)) {
                    try {
                        if (db.loadImageWithData(media, id)) {
                            image = db.loadThumbnail(width, height, media, false);
                            if (image == null) image = FrepSession.decodeBitmap(width, height, media, highQuality);
                        }
                    } finally {
                        db.endOperation();
                    }
                }
                final DecodedImage loaded = image;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (loading) {
                            loading.remove(key);
                        }
                        if (started != generation) return;
                        if (loaded != null && loaded.bitmap != null) images.put(key, loaded);
                        else synchronized (placeholders) {
                            placeholders.put(key, R.drawable.ic_warning_red_24dp);
                        }
                        if (listener != null) listener.onLoaded(id, media.fileName);
                    }
                });
            }
        }, "Thumbnail").start();
    }

    /** Drops the results of the loads under way. */
    public final void cancelAll() {
        this.generation++;
        synchronized (this.loading) {
            this.loading.clear();
        }
    }
}
