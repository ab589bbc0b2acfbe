/*
 * Single-method callback that AudioPlayer invokes only after the finished player has been
 * released.
 */
package com.soldanor.audioplayer;

/**
 * Told by AudioPlayer when a sound played with notifyEnd has finished.
 */
public interface AudioPlayerListener {
    void setOnEndListener();
}
