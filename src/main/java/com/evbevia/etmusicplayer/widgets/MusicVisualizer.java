/*
 * Redraws itself every 150 ms while visible, and each redraw gives its three bars new random
 * heights, so they seem to jump. The repeating runnable is posted when the view becomes visible
 * and removed when it is hidden or detached.
 */
package com.evbevia.etmusicplayer.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Marks the playing row of the queue: three bars in the given colour that jump while the view is
 * shown.
 */
public class MusicVisualizer extends View {

    private final Paint paint = new Paint();
    private final Random random = new Random();

    private final Runnable animateView = new Runnable() {
        @Override
        public void run() {
            invalidate();
            // Posting itself again makes a loop that stops only when removeCallbacks takes it out.
            postDelayed(this, 150);
        }
    };

    public MusicVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Removing first keeps a second loop from starting if the view is made visible twice in a
        // row.
        removeCallbacks(animateView);
        if (visibility == VISIBLE) {
            post(animateView);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Without this the loop would keep posting for a view no longer on screen.
        removeCallbacks(animateView);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The width is split into five columns, and the bars fill columns 0, 2 and 4. In a view 50
        // wide, bars 10 wide start at 0, 20 and 40.
        float barWidth = getWidth() / 5f;
        for (int i = 0; i < 3; i++) {
            float left = barWidth * (2 * i);
            // Each top falls between 20% and 90% of the height, so every bar keeps more than 10%
            // of the height.
            float top = getHeight() * (0.2f + 0.7f * random.nextFloat());
            canvas.drawRect(left, top, left + barWidth, getHeight(), paint);
        }
    }
}
