package com.welralio.secondfrep;

/**
 * Runs on the player's handler when the screen recording has stopped: tells where the last
 * segment went and refreshes the panel and the notification.
 */
public final class RecordingFinishedTask implements Runnable {
    public final ActivityContext player;
    public final ScreenRecorder recorder;

    public RecordingFinishedTask(ActivityContext player, ScreenRecorder recorder) {
        this.player = player;
        this.recorder = recorder;
    }

    @Override
    public final void run() {
        this.player.captureStarted = false;
        final String path = this.recorder.getLastSegmentPath();
        if (path != null) {
            this.player.overlay.showMessage(R.drawable.ic_notify, this.player.getString(R.string.recording_saved, path));
        }
        this.player.refreshState();
        this.player.updateViews();
    }
}
