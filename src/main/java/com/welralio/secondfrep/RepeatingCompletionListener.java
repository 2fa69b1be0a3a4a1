/*
 * Loops a sound view's media player: each completion replays the sound from the start and
 * decrements loopsRemaining while it is positive, and otherwise stops playback.
 */
package com.welralio.secondfrep;

import android.media.MediaPlayer;

public final class RepeatingCompletionListener implements MediaPlayer.OnCompletionListener {
    public final UnitEditorSoundView soundView;

    public RepeatingCompletionListener(final UnitEditorSoundView soundView) {
        this.soundView = soundView;
    }

    @Override
    public final void onCompletion(final MediaPlayer obj) {
        // With loopsRemaining at 2, the sound plays three times in all: two replays, then the
        // stop.
        if (this.soundView.loopsRemaining <= 0) {
            this.soundView.stopPlayback();
        }
        else if (this.soundView.mediaPlayer != null) {
            --this.soundView.loopsRemaining;
            try {
                this.soundView.mediaPlayer.seekTo(0);
                this.soundView.mediaPlayer.start();
            }
            catch (IllegalArgumentException ex) {
                this.soundView.stopPlayback();
            }
        }
    }
}
