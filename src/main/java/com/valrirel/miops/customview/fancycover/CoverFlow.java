package com.valrirel.miops.customview.fancycover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Gallery;

/**
 * Carousel of images that keeps the selected one in the middle. The images follow a horizontal
 * drag; when the finger is lifted the carousel moves the selection by the number of images
 * dragged over (at least one), and a tap selects the image under the finger. Every selection
 * change reaches the OnItemSelectedListener.
 *
 * Gallery's own touch handling is replaced so that selection changes happen at once instead of
 * through its scrolling animation.
 */
public class CoverFlow extends Gallery {

    private final int mSlop;
    private int mDownX, mLastX;

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A lift within this distance of the down point counts as a tap.
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < getChildCount(); i++) {
                    // Children are moved directly, and the next layout puts them back.
                    // requestLayout forces that layout when a lift changes nothing or the gesture
                    // is cancelled.
                    getChildAt(i).offsetLeftAndRight(x - mLastX);
                }
                mLastX = x;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                int dx = x - mDownX;
                int target;
                if (Math.abs(dx) < mSlop) {
                    target = pointToPosition(x, (int) ev.getY());
                } else {
                    View selected = getSelectedView();
                    // Max(1, ...) avoids dividing by an unmeasured width. Example: width 200, dx
                    // -450 gives round(-2.25) = -2, so the target is the selected item + 2. A drag
                    // past the slop that rounds to 0 still moves one item by the sign of dx.
                    int steps = Math.round((float) dx / Math.max(1, selected.getWidth()));
                    target = getSelectedItemPosition() - (steps != 0 ? steps : Integer.signum(dx));
                }
                if (target != INVALID_POSITION && target != getSelectedItemPosition()) {
                    setSelection(target, true);
                } else {
                    requestLayout();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                requestLayout();
                break;
        }
        // Consumes every event, so Gallery's own touch handling never runs.
        return true;
    }
}
