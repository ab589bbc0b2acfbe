/*
 * Declares a single callback, onNetworkReturn, for code that waits for connectivity to come back.
 */
package com.cydafen.birdsongsringtones;

/**
 * Told by BaseActivity's connectivity receiver when a connectivity change finds a network again.
 */
public interface NetworkReturnListener {
    void onNetworkReturn();
}
