package com.valrirel.miops.customview.scenariolistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * ListView whose rows can be moved by touch. A long press on a row starts a drag (unless the
 * DragListener refuses it); while the finger moves, an image of the row follows it. Lifting the
 * finger more than half the list width to the side of where the drag began removes the row
 * (RemoveListener), otherwise the row is dropped on the row under the finger (DropListener).
 */
public class ExpandedListView extends ListView {

    /**
     * Each listener is optional. A null listener just skips its step.
     */
    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private DragListener mDragListener;

    /**
     * The row being dragged; null when no drag is running.
     */
    private View mDragView;
    /**
     * Adapter position when the drag began. It is passed unchanged to onDrop or onRemove.
     */
    private int mDragFrom;
    private Bitmap mDragImage;
    /**
     * Top of the row when the drag began. The image is drawn there, shifted by the finger's
     * travel.
     */
    private int mImageTop;
    /**
     * Where the finger went down, and where it is now.
     */
    private float mStartX, mStartY, mX, mY;

    public ExpandedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no item click follows it.
                return startDrag(view, position);
            }
        });
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        mRemoveListener = listener;
    }

    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    private boolean startDrag(View view, int position) {
        if (mDragListener != null && !mDragListener.onStartDrag(view)) {
            return false;
        }
        mDragView = view;
        mDragFrom = position;
        mImageTop = view.getTop();
        // A long press fires while the finger is still at the down point, so the image starts
        // exactly over the row.
        mX = mStartX;
        mY = mStartY;
        // Drawn after onStartDrag, so the image shows what the listener made of the row.
        mDragImage = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(mDragImage));
        invalidate();
        return true;
    }

    /**
     * While a drag runs, every event goes to the drag and neither the list nor its touch
     * listener sees it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mDragView == null) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Recorded only while no drag runs. A drag started by a long press takes this
                // point as its origin.
                mStartX = ev.getX();
                mStartY = ev.getY();
            }
            return super.dispatchTouchEvent(ev);
        }

        mX = ev.getX();
        mY = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (mDragListener != null) {
                    mDragListener.onDrag((int) mX, (int) mY, this);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The list and its touch listener saw the press start; let them forget it.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                // Only UP drops or removes the row. CANCEL ends the drag with onStopDrag alone.
                stopDrag(ev.getActionMasked() == MotionEvent.ACTION_UP);
                break;
        }
        return true;
    }

    private void stopDrag(boolean drop) {
        View view = mDragView;
        // Read before the drag state is cleared, from the last finger position.
        int to = positionAt((int) mY);
        mDragView = null;
        mDragImage = null;
        invalidate();

        if (mDragListener != null) {
            mDragListener.onStopDrag(view);
        }
        if (!drop) {
            return;
        }
        // Integer half width. Example: at width 1080, more than 540 px sideways removes the row,
        // whatever the vertical position.
        if (Math.abs(mX - mStartX) > getWidth() / 2) {
            if (mRemoveListener != null) {
                mRemoveListener.onRemove(mDragFrom);
            }
        } else if (mDropListener != null) {
            mDropListener.onDrop(mDragFrom, to);
        }
    }

    /**
     * Adapter position of the visible row at y; above the first row gives the first, below the
     * last gives the last.
     */
    private int positionAt(int y) {
        int i = 0;
        // Stops at the last child, so a y below the list maps to the last visible row.
        while (i < getChildCount() - 1 && y >= getChildAt(i).getBottom()) {
            i++;
        }
        return getFirstVisiblePosition() + i;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragImage != null) {
            // The image moves sideways by the finger's travel from x 0, and vertically from the
            // row's own top.
            canvas.drawBitmap(mDragImage, mX - mStartX, mImageTop + mY - mStartY, null);
        }
    }
}
