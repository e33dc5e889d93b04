/*
 * Builds a blurred background from album art. It shrinks the bitmap, blurs its pixel array in
 * place with repeated horizontal and vertical box passes, then writes the pixels back and wraps
 * the bitmap in a BitmapDrawable.
 */
package com.evbevia.etmusicplayer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Blurred backgrounds made from album art.
 */
public class ArtworkUtils {

    /**
     * Shrinks the bitmap by inSampleSize, then blurs it with the radius of the blur level
     * setting (a box blur run across the rows and then the columns, three times over).
     */
    public static Drawable createBlurredDrawable(Bitmap source, Context context, int inSampleSize) {
        // Integer division floored at 1: a 500x300 bitmap with inSampleSize 4 becomes 125x75.
        // inSampleSize must not be 0.
        int width = Math.max(1, source.getWidth() / inSampleSize);
        int height = Math.max(1, source.getHeight() / inSampleSize);
        // The copy gives a mutable ARGB_8888 bitmap, so setPixels can write into it afterwards.
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true)
                .copy(Bitmap.Config.ARGB_8888, true);
        int radius = AppSettings.getInstance(context).getBlurLevel();
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        // Repeating the box blur three times in each direction brings it close to a Gaussian blur.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, width, height, radius, true);
            boxBlur(pixels, width, height, radius, false);
        }
        small.setPixels(pixels, 0, width, 0, 0, width, height);
        return new BitmapDrawable(context.getResources(), small);
    }

    private static void boxBlur(int[] pixels, int width, int height, int radius, boolean rows) {
        int lines = rows ? height : width;
        int length = rows ? width : height;
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) {
                line[i] = pixels[rows ? l * width + i : i * width + l];
            }
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the ends and n counts only the pixels summed, so edge
                // pixels average fewer neighbours. With radius 2, pixel 0 averages pixels 0 to 2
                // (n = 3).
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int c = line[k];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                // Alpha and colour are averaged separately and packed back. Sums are read from the
                // line copy taken before the pass, so pixels already written in this pass do not
                // feed into later ones.
                pixels[rows ? l * width + i : i * width + l] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
