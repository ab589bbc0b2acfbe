/*
 * Holds the state of one gallery row: its sound, text, wiki link, image size, count of extra
 * recordings and resource id, plus flags for playing, ringtone setting, the VU meter and
 * downloads. Every field is public and unguarded, so any code holding the object reads and changes
 * it directly.
 */
package com.cydafen.birdsongsringtones;

import java.util.ArrayList;

/**
 * One row of the gallery. cplxPosition starts at the base sound; the extension arrows change its
 * extPosition.
 */
public class ItemData {
    public ComplexSndPosition cplxPosition;
    /**
     * Index of the row when it was added, before any sorting.
     */
    public int itemIndex;
    public String itemText;
    public String itemWikiLink;
    public int imgSizeWidth;
    public int imgSizeHeight;
    /**
     * Number of extra recordings; 0 shows no arrows.
     */
    public int extPositionsCount;
    public int itemResId;
    /**
     * Both flags start false, and nothing in this class keeps them from being true at the same
     * time.
     */
    public boolean itemIsPlaying = false;
    public boolean itemIsRingtoneSetting = false;
    /**
     * SystemClock.uptimeMillis() of the last stop, for the VU meter's slow stop.
     */
    public long sndStoppedTime = 0;
    /**
     * The base position the VU meter runs for, or Gallery.NOT_ACTIVE.
     */
    public int isVuMeterActiveForSndPosition = Gallery.NOT_ACTIVE;
    /**
     * One entry per download running for this row; the progress shows while it is not empty.
     */
    public ArrayList<Boolean> showFileDownloadingProgress = new ArrayList<>();

    /**
     * position goes into the new cplxPosition and index into itemIndex; the two are stored
     * independently and need not be equal.
     */
    public ItemData(int position, int index, String txt, String wikiLink, int imgSizeW, int imgSizeH, int extPositionsCount, int resId) {
        // A row always starts on extension 0, the base sound, whatever position it is given.
        this.cplxPosition = new ComplexSndPosition(position, 0);
        this.itemIndex = index;
        this.itemText = txt;
        this.itemWikiLink = wikiLink;
        this.imgSizeWidth = imgSizeW;
        this.imgSizeHeight = imgSizeH;
        this.extPositionsCount = extPositionsCount;
        this.itemResId = resId;
    }
}
