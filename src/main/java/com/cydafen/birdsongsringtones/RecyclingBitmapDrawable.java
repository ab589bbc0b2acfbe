/*
 * Counts how many views display a bitmap drawable and recycles the bitmap when that count drops to
 * zero after at least one display. Every change goes through setIsDisplayed under the drawable's
 * own lock, so show and hide calls from different threads do not race on the count.
 */
package com.cydafen.birdsongsringtones;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that counts the views showing it and recycles its bitmap once the last of them
 * lets it go. CustomImageViewAnimals reports each change through setIsDisplayed.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

    private int displayCount = 0;
    /**
     * Stops a drawable that was never shown from being recycled by a stray false call: a false
     * first call leaves the count at -1 with nothing recycled.
     */
    private boolean hasBeenDisplayed = false;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /**
     * Counts one view more when isDisplayed is true and one less when false. When the count falls
     * to 0 after the drawable has been shown, a bitmap that is not yet recycled gets recycled.
     */
    public void setIsDisplayed(boolean isDisplayed) {
        synchronized (this) {
            if (isDisplayed) {
                displayCount++;
                hasBeenDisplayed = true;
            }
            else {
                displayCount--;
            }

            Bitmap bitmap = getBitmap();
            // Example: shown in two views (count 2), released by one (1), then by the other (0);
            // only the last release recycles. A recycled bitmap cannot be drawn, so the drawable
            // must not be shown again afterwards.
            if (displayCount <= 0 && hasBeenDisplayed && bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
        }
    }
}
