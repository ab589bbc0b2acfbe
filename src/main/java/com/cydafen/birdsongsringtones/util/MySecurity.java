/*
 * Provides one decryption entry point that never returns a value: AESDecrypt always throws
 * GeneralSecurityException, whatever its arguments, so every caller takes its failure path.
 */
package com.cydafen.birdsongsringtones.util;

import java.security.GeneralSecurityException;

/**
 * Decryption of the app's hidden strings. Their keys are not part of this build, so nothing is
 * decoded here: every call is refused.
 */
public class MySecurity {

    /**
     * Always refuses. The caller (the S3 presigned-URL path before API 24) logs the exception and
     * the download fails.
     *
     * @param encrypted The hidden string.
     * @param password The value the key would be derived from.
     * @throws GeneralSecurityException always, since the keys are not available in this build.
     */
    public static String AESDecrypt(String encrypted, String password) throws GeneralSecurityException {
        // The arguments are never read, so null input throws the same exception.
        throw new GeneralSecurityException("AESDecrypt: the keys are not available in this build");
    }
}
