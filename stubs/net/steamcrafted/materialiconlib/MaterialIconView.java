/*
 * Stand-in for net.steamcrafted:materialiconlib's MaterialIconView: an ImageView that shows the
 * placeholder icon of MaterialDrawableBuilder, with its content description (or icon name) as the
 * word on it.
 */
package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class MaterialIconView extends AppCompatImageView {

    private MaterialDrawableBuilder.IconDrawable icon;

    public MaterialIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        CharSequence word = getContentDescription();
        icon = new MaterialDrawableBuilder.IconDrawable(word == null ? null : word.toString(), Color.WHITE, -1);
        setImageDrawable(icon);
    }

    public void setIcon(MaterialDrawableBuilder.IconValue value) {
        int color = icon.fill.getColor();
        icon = new MaterialDrawableBuilder.IconDrawable(value.name().toLowerCase().replace('_', ' '), color, -1);
        setImageDrawable(icon);
    }

    public void setColor(int color) {
        icon.setColor(color);
    }
}
