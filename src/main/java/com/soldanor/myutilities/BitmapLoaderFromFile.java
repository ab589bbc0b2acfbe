/*
 * Decodes an image file in two passes, first reading only its dimensions and then decoding with a
 * power-of-two sample size from BitmapLoader, so large photos are not loaded at full resolution.
 */
package com.soldanor.myutilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.soldanor.catchexception.CatchException;

/**
 * Decodes picture files sampled to a requested size.
 */
public class BitmapLoaderFromFile {

    /**
     * Decodes the file with the largest power-of-two sampling that keeps it at least
     * reqWidth x reqHeight. Returns null when it cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromPath(Context context, String path, int reqWidth, int reqHeight,
                                                     Bitmap.Config prefConfig) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call allocates no pixels and only fills in the
        // dimensions; an unreadable file leaves the sample size at 1.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = BitmapLoader.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = prefConfig;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            CatchException.log("Out of memory decoding " + path + " for " + context.getPackageName());
            CatchException.logException(e);
            return null;
        }
    }
}
