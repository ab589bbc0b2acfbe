// Stand-in for the VuMeterView library, which is not served here. A plain stand-in written for this
// project from its callers, not the library's code: while running it redraws a row of vertical
// blocks of random heights about every 100 ms; a slow stop lets the blocks fall first.
package io.gresse.hugo.vumeterlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;
import java.util.Random;

public class VuMeterView extends View {
    private static final int FRAME_MS = 100;
    private static final float STEP = 0.35f, FALL = 0.2f;
    private static final int STOPPED = 0, RUNNING = 1, FALLING = 2;

    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float[] heights = new float[3], targets = new float[3];
    private int state = STOPPED;

    public VuMeterView(Context context) {
        this(context, null);
    }

    public VuMeterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VuMeterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(0xFF43A047);
    }

    public void setBlockNumber(int blockNumber) {
        if (blockNumber < 1) throw new IllegalArgumentException("blockNumber must be at least 1");
        if (blockNumber != heights.length) {
            heights = Arrays.copyOf(heights, blockNumber);
            targets = Arrays.copyOf(targets, blockNumber);
            invalidate();
        }
    }

    /** Starts the blocks: they rise from their heights when animate, else jump to random ones. */
    public void resume(boolean animate) {
        for (int i = 0; i < heights.length; i++) {
            targets[i] = random.nextFloat();
            if (!animate) heights[i] = targets[i];
        }
        state = RUNNING;
        invalidate();
    }

    /** withAnimation lets the blocks fall before stopping; otherwise they clear at once. */
    public void stop(boolean withAnimation) {
        if (withAnimation && state != STOPPED) {
            state = FALLING;
        } else {
            state = STOPPED;
            Arrays.fill(heights, 0f);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float slot = (float) width / heights.length, gap = slot * 0.15f;
        float bottom = getPaddingTop() + height;
        for (int i = 0; i < heights.length; i++) {
            float left = getPaddingLeft() + i * slot + gap;
            canvas.drawRect(left, bottom - heights[i] * height, left + slot - 2 * gap, bottom, paint);
        }
        if (state != STOPPED) {
            nextFrame();
            postInvalidateDelayed(FRAME_MS);
        }
    }

    private void nextFrame() {
        boolean anyUp = false;
        for (int i = 0; i < heights.length; i++) {
            if (state == RUNNING) {
                heights[i] += (targets[i] - heights[i]) * STEP;
                if (Math.abs(targets[i] - heights[i]) < 0.05f) targets[i] = random.nextFloat();
            } else {
                heights[i] = Math.max(0f, heights[i] - FALL);
                anyUp |= heights[i] > 0f;
            }
        }
        if (state == FALLING && !anyUp) state = STOPPED;
    }
}
