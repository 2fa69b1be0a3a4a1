/*
 * Completion handler that replays the owner's media player from the start while loops remain,
 * counting them down, and stops playback once none are left.
 */
package com.welralio.secondfrep;

import android.media.MediaPlayer;

public final class PlaybackLoopListener implements MediaPlayer.OnCompletionListener {
    public final ActivityContext owner;

    public PlaybackLoopListener(ActivityContext owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onCompletion(final MediaPlayer mp) {
        final int loopsLeft = owner.loopsRemaining + -1;
        // With loopsRemaining 2, the player restarts twice more and the third completion stops it.
        if (owner.loopsRemaining <= 0) owner.stopPlayback();
        else {
            // If the player is missing, the count stays unchanged.
            if (owner.mediaPlayer == null) return;
            owner.loopsRemaining = loopsLeft;
            try {
                owner.mediaPlayer.seekTo(0);
                owner.mediaPlayer.start();
            } catch (final IllegalArgumentException ex) {
                owner.stopPlayback();
            }
        }
    }
}
