/*
 * Stand-in for com.turingtechnologies:materialscrollbar's TouchScrollBar: a bar on the right edge
 * that scrolls the RecyclerView beside it in the same parent; while it is dragged, the indicator
 * shows the letter that the list's INameableAdapter gives for the row it points at.
 */
package com.turingtechnologies.materialscrollbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class TouchScrollBar extends View {

    private final Paint handle = new Paint();
    private AlphabetIndicator indicator;
    private Character letter;
    private float touchY;

    public TouchScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        handle.setColor(Color.GRAY);
    }

    /**
     * The second argument is ignored here. In the library it decides whether room is left at the
     * indicator's side.
     */
    public void setIndicator(AlphabetIndicator indicator, boolean addSpaceSide) {
        this.indicator = indicator;
    }

    private RecyclerView findRecyclerView() {
        ViewGroup parent = (ViewGroup) getParent();
        for (int i = 0; parent != null && i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof RecyclerView) {
                return (RecyclerView) parent.getChildAt(i);
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        RecyclerView list = findRecyclerView();
        if (list == null || list.getAdapter() == null || list.getAdapter().getItemCount() == 0) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            letter = null;
        } else {
            int count = list.getAdapter().getItemCount();
            touchY = Math.max(0, Math.min(event.getY(), getHeight()));
            int position = Math.min(count - 1, (int) (touchY / Math.max(1, getHeight()) * count));
            list.scrollToPosition(position);
            if (list.getAdapter() instanceof INameableAdapter) {
                letter = ((INameableAdapter) list.getAdapter()).getCharacterForElement(position);
            }
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = Math.min(getWidth(), 8 * getResources().getDisplayMetrics().density);
        canvas.drawRect(getWidth() - width, touchY, getWidth(), touchY + 4 * width, handle);
        if (letter != null && indicator != null) {
            indicator.draw(canvas, getWidth() - width, touchY, letter);
        }
    }
}
