/*
 * Plain mutable holder whose progress view BitmapWorkerTask hides when a load ends.
 */
package com.soldanor.myutilities;

import android.view.View;

/**
 * Kept as an ImageView's tag while its picture loads: the row's progress view and its position.
 */
public class ImageHolder {
    public View progress;
    public int position;
}
