/*
 * A text view that applies one Open Sans Light typeface to every instance. The font is loaded from
 * assets once and cached in a static field. Two presets set gallery item text: the resource color
 * and size, or a fixed color at that size minus 8 pixels.
 */
package com.cydafen.birdsongsringtones;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

public class FontTextView extends AppCompatTextView {
    private static Typeface typeface;

    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The first instance loads the font; every later instance reuses the static copy.
        if (typeface == null) typeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Light.ttf");
        setTypeface(typeface);
    }

    public void  restoreDefaultParameters(Context context) {
        setTextColor(ContextCompat.getColor(context, R.color.gallery_item_text_color));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.gallery_item_text_size));
    }

    public void setDifferentParameters() {
        setTextColor(Color.parseColor("#EFEFEF"));
        // The dimension is read in pixels and 8 pixels are subtracted, so 40px becomes 32px at any
        // screen density.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.gallery_item_text_size) - 8);
    }
}
