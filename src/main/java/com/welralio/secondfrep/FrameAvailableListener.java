package com.welralio.secondfrep;

import android.media.ImageReader;

public final class FrameAvailableListener implements ImageReader.OnImageAvailableListener {
    public final ScreenRecorder source;

    public FrameAvailableListener(ScreenRecorder source) {
        this.source = source;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        // Each image the reader reports sets paused; nothing is read from the reader here.
        source.paused = true;
    }
}
