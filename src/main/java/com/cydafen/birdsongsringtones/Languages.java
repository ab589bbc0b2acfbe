/*
 * Lists the offered language codes beside their native names in two parallel arrays, and checks a
 * code against them by exact, case-sensitive match.
 */
package com.cydafen.birdsongsringtones;

/**
 * The languages the app offers. codes and names are parallel: names[i] is the native name of the
 * language with code codes[i].
 */
public class Languages {
    public final String[] codes = {"en", "de"};
    public final String[] names = {"English", "Deutsch"};

    /**
     * True when lang is one of the offered language codes. Null is never offered.
     */
    public boolean isOffered(String lang) {
        if (lang == null)
            return false;
        for (String code : codes) {
            // equals is case-sensitive and whole-string, so "EN" or "en-US" are not offered.
            if (code.equals(lang))
                return true;
        }
        return false;
    }
}
