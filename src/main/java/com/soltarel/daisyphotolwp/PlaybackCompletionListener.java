/*
 * Clears SceneManager.soundPlaying when MediaPlayer reports that playback has finished.
 */
package com.soltarel.daisyphotolwp;

import android.media.MediaPlayer;

class PlaybackCompletionListener  implements MediaPlayer.OnCompletionListener {
    final SoundPlaybackTask task;

    PlaybackCompletionListener(SoundPlaybackTask task) {
        this.task = task;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        SceneManager.soundPlaying = false;
    }
}
