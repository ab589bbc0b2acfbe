/*
 * Turns a base position into a fixed, hex-named file prefix through a 16-bit linear mapping.
 */
package com.cydafen.birdsongsringtones;

import java.util.Locale;

/**
 * Gives the sounds of each base position names that do not show the bird. The raw resources and
 * the CDN sound files use these names; extension N appends "_N" (see ImagesActivity).
 */
public class ResourceFileNamesMasker {

    /**
     * "snd" plus four hex digits of (basePosition * 40503 + 12345) mod 65536. Position 0 gives
     * "snd3039", position 1 "sndce70".
     */
    public String getMaskedFileName(int basePosition) {
        // The & 0xffff keeps the low 16 bits even when the product overflows int, and makes
        // negative positions non-negative, so the name always has exactly four hex digits.
        return String.format(Locale.ENGLISH, "snd%04x", (basePosition * 40503 + 12345) & 0xffff);
    }
}
