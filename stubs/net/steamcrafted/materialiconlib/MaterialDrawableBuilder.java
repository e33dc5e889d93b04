/*
 * Stand-in for net.steamcrafted:materialiconlib, which no registry serves here: builds a plain
 * placeholder icon, a solid circle in the given colour with the icon's name on it.
 */
package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class MaterialDrawableBuilder {

    public enum IconValue { SHUFFLE, REPEAT, REPEAT_OFF, REPEAT_ONCE }

    private final Context context;
    private IconValue icon = IconValue.SHUFFLE;
    private int color = Color.BLACK;
    private int sizeDp = 24;

    private MaterialDrawableBuilder(Context context) {
        this.context = context;
    }

    public static MaterialDrawableBuilder with(Context context) {
        return new MaterialDrawableBuilder(context);
    }

    public MaterialDrawableBuilder setIcon(IconValue icon) {
        this.icon = icon;
        return this;
    }

    public MaterialDrawableBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public MaterialDrawableBuilder setSizeDp(int sizeDp) {
        this.sizeDp = sizeDp;
        return this;
    }

    /**
     * The icon's name is written in lower case on a circle, so REPEAT_ONCE gives "repeat once".
     * The library instead draws the icon's glyph from its Material Design icon font.
     */
    public Drawable build() {
        int px = (int) (sizeDp * context.getResources().getDisplayMetrics().density);
        return new IconDrawable(icon.name().toLowerCase().replace('_', ' '), color, px);
    }

    /** A solid circle in the icon colour with a word in a contrasting colour. */
    static class IconDrawable extends Drawable {
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        final String word;
        final int size;

        IconDrawable(String word, int color, int size) {
            this.word = word;
            this.size = size;
            setColor(color);
            text.setTextAlign(Paint.Align.CENTER);
        }

        void setColor(int color) {
            fill.setColor(color);
            boolean light = Color.red(color) + Color.green(color) + Color.blue(color) > 384;
            text.setColor(light ? Color.BLACK : Color.WHITE);
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            float cx = getBounds().exactCenterX(), cy = getBounds().exactCenterY();
            float r = Math.min(getBounds().width(), getBounds().height()) / 2f;
            canvas.drawCircle(cx, cy, r, fill);
            if (word != null) {
                text.setTextSize(r / 2.5f);
                canvas.drawText(word, cx, cy - (text.descent() + text.ascent()) / 2, text);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            fill.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            fill.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
