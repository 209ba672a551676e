package com.soltarel.daisyphotolwp;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the sound bytes to a cache file and plays that file. The player is kept on the owner so
 * it can still be reached after run returns.
 */
class SoundPlaybackTask implements Runnable {
    private final Context context;
    private final byte[] soundData;
    private final float volume;
    final SceneManager owner;

    SoundPlaybackTask(SceneManager ownerInstance, final Context context, byte[] soundData, float volume) {
        this.owner = ownerInstance;
        this.context = context;
        this.soundData = soundData;
        this.volume = volume;
    }

    @Override
    public void run() {
        try {
            // MediaPlayer needs a file path, so the sound bytes go to a temporary file first
            File temp = File.createTempFile("TCL", "mp3", context.getCacheDir());
            // Each run creates a new file, deleted once the player has opened it; deleteOnExit
            // catches a run that fails before then.
            temp.deleteOnExit();
            try (FileOutputStream fos = new FileOutputStream(temp)) {
                fos.write(soundData);
            }
            owner.player = new MediaPlayer();
            owner.player.setDataSource(temp.getPath());
            owner.player.setVolume(volume, volume);
            owner.player.prepare();
            temp.delete();
            owner.player.start();
            // The listener is attached after start(). It clears the shared playing flag once
            // playback ends.
            owner.player.setOnCompletionListener(new PlaybackCompletionListener(this));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
