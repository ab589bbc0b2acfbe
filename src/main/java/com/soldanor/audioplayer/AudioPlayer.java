/*
 * Plays sounds through Android's MediaPlayer, keeping at most one player in the player field. Both
 * play methods build and prepare a MediaPlayer, log and return on failure, and hand a ready player
 * to start. start stops the previous player before installing the new one. On completion the
 * finished player is released, the field is cleared only if it still holds that player, and the
 * listener is told when notifyEnd was set. stop and release may be called at any time, even when
 * nothing is playing.
 */
package com.soldanor.audioplayer;

import android.content.Context;
import android.media.MediaPlayer;

import com.soldanor.catchexception.CatchException;

import java.io.IOException;

/**
 * Plays one sound at a time, from an app resource or a file. Failures are logged, not thrown.
 */
public class AudioPlayer {
    private final Context context;
    /**
     * The sound now playing; null when idle, after stop, or once its completion callback has run.
     */
    private MediaPlayer player = null;
    private AudioPlayerListener listener = null;

    public AudioPlayer(Context context) {
        this.context = context;
    }

    public void setListener(AudioPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Plays the resource named rawName of type resType ("raw" when null).
     */
    public void playByNameAlternative(String rawName, String resType, boolean notifyEnd) {
        final String type = resType == null ? "raw" : resType;
        // getIdentifier returns 0 when the app's package has no resource of that name and type,
        // which the next check catches.
        final int resId = context.getResources().getIdentifier(rawName, type, context.getPackageName());
        if (resId == 0) {
            CatchException.log("AudioPlayer: no " + type + " resource " + rawName);
            return;
        }
        // create prepares the player itself, so start can run at once; it returns null when the
        // resource cannot be opened.
        final MediaPlayer mp = MediaPlayer.create(context, resId);
        if (mp == null) {
            CatchException.log("AudioPlayer: cannot create a player for " + type + "/" + rawName);
            return;
        }
        start(mp, notifyEnd);
    }

    /**
     * Plays the sound file at path.
     */
    public void playByPathAlternative(String path, boolean notifyEnd) {
        final MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(path);
            // prepare is synchronous, so start is only reached with a player ready to play; on
            // failure the player is released here because nothing else holds it.
            mp.prepare();
        } catch (IOException | RuntimeException e) {
            mp.release();
            CatchException.log("AudioPlayer: cannot play " + path);
            CatchException.logException(e);
            return;
        }
        start(mp, notifyEnd);
    }

    /** Stops and releases the current player, if any. */
    public void stop() {
        if (player == null)
            return;
        final MediaPlayer mp = player;
        // Cleared before stopping, so the field never points at a released player, even when stop
        // throws.
        player = null;
        try {
            mp.stop();
        } catch (IllegalStateException e) {
            // A player in the error state cannot stop; it is released below all the same.
            CatchException.logException(e);
        }
        mp.release();
    }

    /** Stops playback and forgets the listener. */
    public void release() {
        stop();
        listener = null;
    }

    private void start(MediaPlayer mp, boolean notifyEnd) {
        // Only one sound plays at a time.
        stop();
        player = mp;
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer completed) {
                // A finished player that start has already replaced is no longer the field's
                // value, so the newer player is left in place.
                if (completed == player)
                    player = null;
                completed.release();
                if (notifyEnd && listener != null)
                    listener.setOnEndListener();
            }
        });
        mp.start();
    }
}
