/*
 * An ImageView that scales its image by width from the top-left corner and passes a displayed flag
 * to the drawables it shows. Each frame change sets a uniform scale on the image matrix from the
 * new width. Swapping the drawable marks the new one displayed and the old one not displayed,
 * descending into layer drawables. Detaching from the window clears the image, so the last
 * drawable is also marked not displayed.
 */
package com.cydafen.birdsongsringtones;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageViewAnimals extends ImageView {
    public CustomImageViewAnimals(Context con) {
        super(con);
    }
    public CustomImageViewAnimals(Context con, AttributeSet attr) {
        super(con,attr);
    }
    public CustomImageViewAnimals(Context con, AttributeSet attr, int def) {
        super(con,attr,def);
    }
    @Override
    protected void onDetachedFromWindow() {
        // This goes through the overridden setImageDrawable, so the current drawable gets its flag
        // set to false before the view leaves the window.
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        try {
            Matrix matrix = getImageMatrix();
            Drawable drawable = getDrawable();

            if (matrix != null && drawable != null) {
                // The scale fits the drawable's intrinsic width to the new frame's width, e.g. a
                // width of 540 with an intrinsic width of 1080 gives 0.5. Any exception is
                // swallowed so that super.setFrame still runs.
                float scaleFactor = (r - l) / (float) drawable.getIntrinsicWidth();
                matrix.setScale(scaleFactor, scaleFactor, 0, 0);

                // Hands the rescaled matrix back to the view.
                setImageMatrix(matrix);
            }
        } catch (Exception ignored) {
        }

        return super.setFrame(l, t, r, b);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // The old drawable must be read before super replaces it, or there would be nothing left
        // to mark as no longer displayed.
        Drawable previousDrawable = getDrawable();
        super.setImageDrawable(drawable);
        setDrawableDisplayed(drawable, true);
        setDrawableDisplayed(previousDrawable, false);
    }

    /**
     * Recursive. A RecyclingBitmapDrawable gets the flag directly. A LayerDrawable passes it to
     * each of its layers, to any nesting depth. Any other drawable is left alone, and so is null,
     * because instanceof is false for null.
     */
    private static void setDrawableDisplayed(Drawable drawable, boolean isDisplayed) {
        if (drawable instanceof RecyclingBitmapDrawable)
            ((RecyclingBitmapDrawable)drawable).setIsDisplayed(isDisplayed);
        else if (drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable)drawable;
            int layerCount = layerDrawable.getNumberOfLayers();
            for (int i = 0; i < layerCount; i++)
                setDrawableDisplayed(layerDrawable.getDrawable(i), isDisplayed);
        }
    }
}
