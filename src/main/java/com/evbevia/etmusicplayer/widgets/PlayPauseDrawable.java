/*
 * Draws the icon as a two-part path whose corners are interpolated by one progress value, between
 * a play triangle and two pause bars. transformToPause and transformToPlay either set progress at
 * once or animate it over 200 ms from its current value. Each step invalidates the drawable so
 * that draw picks up the new shape.
 */
package com.evbevia.etmusicplayer.widgets;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The play/pause button's icon: a triangle while paused (tap to play), two bars while playing
 * (tap to pause). With animate, the shape morphs from one to the other.
 */
public class PlayPauseDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /** 0 shows the play triangle, 1 the pause bars. */
    private float progress = 0f;
    private ValueAnimator animator;

    public PlayPauseDrawable() {
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
    }

    public void transformToPause(boolean animate) {
        moveTo(1f, animate);
    }

    public void transformToPlay(boolean animate) {
        moveTo(0f, animate);
    }

    private void moveTo(float target, boolean animate) {
        if (animator != null) {
            // Cancelling first stops an earlier animation from overwriting progress after the new
            // target is set.
            animator.cancel();
        }
        if (!animate) {
            progress = target;
            invalidateSelf();
            return;
        }
        // Starting from the current progress means a reversal mid-morph carries on from the shape
        // on screen, for example 0.4 back to 0 rather than from 1.
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        animator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The icon is a centred square 60% of the shorter side: bounds of 100x80 give s = 48 at x
        // = 26, y = 16.
        float s = Math.min(b.width(), b.height()) * 0.6f;
        float x = b.exactCenterX() - s / 2, y = b.exactCenterY() - s / 2;
        float bar = s / 3;
        // Each half of the triangle turns into one of the bars.
        path.reset();
        path.moveTo(x, y);
        // Left half: at progress 0 it is the triangle's left part, with its right edge at s/2
        // spanning s/4 to 3s/4. At 1 it is a full-height bar s/3 wide.
        path.lineTo(x + lerp(s / 2, bar), y + lerp(s / 4, 0));
        path.lineTo(x + lerp(s / 2, bar), y + lerp(s * 3 / 4, s));
        path.lineTo(x, y + s);
        path.close();
        // Right half: at 0 it runs from the middle to the triangle's tip at (s, s/2), where its
        // two tip points meet. At 1 it is the second bar, from 2s/3 to s, which leaves a gap of
        // s/3 between the bars.
        path.moveTo(x + lerp(s / 2, s - bar), y + lerp(s / 4, 0));
        path.lineTo(x + s, y + lerp(s / 2, 0));
        path.lineTo(x + s, y + lerp(s / 2, s));
        path.lineTo(x + lerp(s / 2, s - bar), y + lerp(s * 3 / 4, s));
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * With progress 0.5, lerp(s/2, s/3) gives 5s/12.
     */
    private float lerp(float play, float pause) {
        return play + (pause - play) * progress;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reports translucent whatever alpha the paint has.
        return PixelFormat.TRANSLUCENT;
    }
}
