/*
 * Stand-in for com.turingtechnologies:materialscrollbar's AlphabetIndicator: the bubble beside the
 * scroll bar that shows the letter of the row the bar points at.
 */
package com.turingtechnologies.materialscrollbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class AlphabetIndicator {

    private final Paint bubble = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint letter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float size;

    public AlphabetIndicator(Context context) {
        size = 48 * context.getResources().getDisplayMetrics().density;
        bubble.setColor(Color.DKGRAY);
        letter.setColor(Color.WHITE);
        letter.setTextAlign(Paint.Align.CENTER);
        letter.setTextSize(size / 2);
    }

    void draw(Canvas canvas, float right, float y, Character c) {
        float cx = right - size, cy = Math.max(size / 2, y);
        canvas.drawCircle(cx, cy, size / 2, bubble);
        canvas.drawText(String.valueOf(c), cx, cy - (letter.descent() + letter.ascent()) / 2, letter);
    }
}
