/*
 * An AppBarLayout.Behavior that keeps the default nested-scroll handling and then runs one shared
 * edge check. Both nested-scroll callbacks pass their vertical delta to that check, which compares
 * it with the behavior's current top offset.
 */
package com.cydafen.birdsongsringtones;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

// Stops a non-touch (fling) nested scroll once the app bar has reached its top or bottom edge.
public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {
    @SuppressWarnings("unused")
    public FixAppBarLayoutBehavior() { }
    /**
     * CoordinatorLayout calls this constructor when the behavior is named in a layout attribute.
     */
    @SuppressWarnings("unused")
    public FixAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void stopNestedScrollAtEdge(int dy, AppBarLayout appBarLayout, View target, int type) {
        if (type == ViewCompat.TYPE_NON_TOUCH) {
            final int currOffset = getTopAndBottomOffset();
            // The offset runs from 0 (fully expanded) to -getTotalScrollRange() (fully collapsed).
            // With a range of 200, a negative dy stops the fling at offset 0 and a positive dy
            // stops it at -200.
            if ((dy < 0 && currOffset == 0) || (dy > 0 && currOffset == -appBarLayout.getTotalScrollRange()))
                ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
        }
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        // Checked after super, so the offset already includes what super consumed.
        stopNestedScrollAtEdge(dy, child, target, type);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);
        // Uses the unconsumed delta, the part the scrolling view could not take itself.
        stopNestedScrollAtEdge(dyUnconsumed, child, target, type);
    }
}
