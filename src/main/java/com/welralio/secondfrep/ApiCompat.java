package com.welralio.secondfrep;

import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;

/**
 * Calls of newer platform levels, kept apart so that older levels never load them.
 */
public final class ApiCompat {
    /** Android 14 (API 34). */
    public static final class Api34 {
        /** The consent screen of a capture whose config is config. */
        public static Intent createCaptureIntent(MediaProjectionManager manager, MediaProjectionConfig config) {
            return manager.createScreenCaptureIntent(config);
        }

        /** A capture config that lets the user choose between the whole screen and one app. */
        public static MediaProjectionConfig createConfig() {
            return MediaProjectionConfig.createConfigForUserChoice();
        }
    }
}
