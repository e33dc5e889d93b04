/*
 * Draws a filled circle in the accent colour and animates the whole view's alpha. startGlow runs
 * an endless pulse. stopGlow replaces the pulse with a short fade to transparent, starting from
 * wherever the pulse was.
 */
package com.evbevia.etmusicplayer.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.evbevia.etmusicplayer.util.MediaUtils;

/**
 * A glowing dot shown in the middle of the library while the media scan runs: it pulses while
 * glowing and fades out when stopped.
 */
public class GlowView extends View {

    public float radius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ObjectAnimator pulse;

    public GlowView(Context context, int radius) {
        super(context);
        this.radius = radius;
        paint.setColor(MediaUtils.getAccentColor(context));
    }

    public void startGlow() {
        if (pulse != null) {
            pulse.cancel();
        }
        // Pulses between 30% and full opacity, 600 ms each way, reversing until it is cancelled.
        pulse = ObjectAnimator.ofFloat(this, "alpha", 0.3f, 1f);
        pulse.setDuration(600);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.start();
    }

    public void stopGlow() {
        if (pulse != null) {
            pulse.cancel();
        }
        // Starting from the current alpha avoids a jump: stopping at 0.6 fades from 0.6 to 0 over
        // 300 ms.
        pulse = ObjectAnimator.ofFloat(this, "alpha", getAlpha(), 0f);
        pulse.setDuration(300);
        pulse.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is capped at half the width, so a radius of 40 in a view 60 wide draws at 30.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(radius, getWidth() / 2f), paint);
    }
}
