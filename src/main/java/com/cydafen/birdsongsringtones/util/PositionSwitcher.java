/*
 * Reads the position_order integer array once, at construction, and maps display indices to base
 * positions through it.
 */
package com.cydafen.birdsongsringtones.util;

import android.content.Context;

import com.cydafen.birdsongsringtones.R;

/**
 * The display order of the base positions: row i of a group shows base position
 * position_order[i].
 */
public class PositionSwitcher {

    private final int[] positionOrder;

    public PositionSwitcher(Context context) {
        positionOrder = context.getResources().getIntArray(R.array.position_order);
    }

    public int size() {
        return positionOrder.length;
    }

    /**
     * The base position shown at display index i.
     */
    public int getSwitchedPosition(int i) {
        // There is no range check: an index outside 0 to size()-1 throws
        // ArrayIndexOutOfBoundsException.
        return positionOrder[i];
    }
}
