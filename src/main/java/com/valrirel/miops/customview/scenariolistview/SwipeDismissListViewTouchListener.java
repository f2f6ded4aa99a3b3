/*
 * Turns sideways drags on list rows into swipe-to-dismiss gestures. A press remembers the row
 * under the finger only if canDismiss allows it, and starts a VelocityTracker. Moves start a swipe
 * once the drag is clearly horizontal, then shift and fade the row. On lift the row either
 * animates off the side and onDismiss is called, or slides back. The listener from
 * makeScrollListener shares mPaused with onTouch, so no gesture can begin while the list is being
 * touch-scrolled; both must be installed on the same list for that to hold.
 */
package com.valrirel.miops.customview.scenariolistview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Touch listener for a ListView: a row that the callbacks allow follows a horizontal swipe, and
 * when the finger is lifted past a third of the list width (or flings sideways) the row slides out
 * and onDismiss is called; otherwise it slides back.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * canDismiss is asked with the adapter position under the finger on each press. onDismiss runs
     * after the slide-out animation ends, with a one-element array, and the row view is already
     * back at translation 0 and alpha 1.
     */
    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop, mMinFlingVelocity, mMaxFlingVelocity;
    private final long mAnimationTime;

    private boolean mPaused, mSwiping;
    private float mDownX, mDownY;
    private int mDownPosition;
    /**
     * The row under the finger, when it may be dismissed; null otherwise.
     */
    private View mDownView;
    private VelocityTracker mVelocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // The platform's minimum fling speed is multiplied by sixteen, so only a fast flick counts
        // as a fling; slower releases must pass the one-third-width distance instead.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // Used for both the slide-out and the slide-back animation.
        mAnimationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    /**
     * Swiping is paused while the user scrolls the list.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only SCROLL_STATE_TOUCH_SCROLL pauses swiping; flinging or idle clears the flag,
                // so the next press can swipe again.
                mPaused = scrollState == SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Earlier gesture state is dropped first, so a paused or non-dismissable press
                // leaves mDownView null and MOVE and UP ignore the whole gesture.
                mDownView = null;
                mSwiping = false;
                if (mPaused) {
                    return false;
                }
                int position = mListView.pointToPosition((int) ev.getX(), (int) ev.getY());
                if (position != ListView.INVALID_POSITION && mCallbacks.canDismiss(position)) {
                    // pointToPosition gives an adapter position and getChildAt needs a child
                    // index: position 12 with first visible position 10 is child 2.
                    mDownView = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                    mDownPosition = position;
                    mDownX = ev.getX();
                    mDownY = ev.getY();
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(ev);
                }
                // The list still gets the press, for clicks and long presses.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mDownView == null || mPaused) {
                    break;
                }
                mVelocityTracker.addMovement(ev);
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                // Checked on each move until it passes: |dx| must exceed the slop and |dy| must
                // stay under half of |dx|. With slop 16 and dx 30, dy 10 starts a swipe (10 < 15)
                // but dy 20 does not.
                if (!mSwiping && Math.abs(dx) > mSlop && Math.abs(dy) < Math.abs(dx) / 2) {
                    mSwiping = true;
                    // From here on the list and its parents can't take the gesture over as a
                    // scroll.
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // The list stops treating the press as a click, long press or scroll.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    mDownView.setTranslationX(dx);
                    // Alpha drops by twice the dragged share of the width and is clamped at 0: on
                    // a 1000 px list, dx 250 gives 0.5 and dx 500 or more gives 0.
                    mDownView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(dx) / mListView.getWidth()));
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mDownView == null) {
                    break;
                }
                float dx = ev.getX() - mDownX;
                mVelocityTracker.addMovement(ev);
                // Units of 1000 give pixels per second, the same units as the ViewConfiguration
                // fling limits.
                mVelocityTracker.computeCurrentVelocity(1000);
                float vx = Math.abs(mVelocityTracker.getXVelocity());
                float vy = Math.abs(mVelocityTracker.getYVelocity());
                // A fling needs a horizontal speed within the min–max range, a sideways speed
                // above the vertical one, and the same direction as the drag, so a flick back
                // toward the start doesn't dismiss.
                boolean fling = vx >= mMinFlingVelocity && vx <= mMaxFlingVelocity && vy < vx
                        && (mVelocityTracker.getXVelocity() > 0) == (dx > 0);
                // CANCEL never dismisses, and an UP that never became a swipe doesn't either. The
                // third uses integer division: width 1000 needs |dx| above 333.
                boolean dismiss = mSwiping && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && (Math.abs(dx) > mListView.getWidth() / 3 || fling);

                final View row = mDownView;
                if (dismiss) {
                    // Copied because mDownPosition is overwritten by the next press, which may
                    // come before the animation ends.
                    final int position = mDownPosition;
                    row.animate().translationX(dx > 0 ? mListView.getWidth() : -mListView.getWidth())
                            .alpha(0).setDuration(mAnimationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The listener is cleared and the view reset before onDismiss.
                                    // row.animate() returns the same animator for the view, and
                                    // ListView reuses row views for other positions.
                                    row.animate().setListener(null);
                                    row.setTranslationX(0);
                                    row.setAlpha(1);
                                    mCallbacks.onDismiss(mListView, new int[]{position});
                                }
                            });
                } else if (mSwiping) {
                    // A swipe that falls short animates back; setListener(null) removes any
                    // listener still attached to this view's animator.
                    row.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }

                boolean swiped = mSwiping;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDownView = null;
                mSwiping = false;
                // True only for a swipe, so a plain tap's UP still reaches the list as a click.
                return swiped;
            }
        }
        return false;
    }
}
