package com.valrirel.miops.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ListView;

/**
 * ListView that swaps in its own vertical overscroll limit, letting the list bounce past its ends
 * by a bounded amount.
 */
public class BounceListView extends ListView {

	private final Context mContext;
	private int mMaxYOverscrollDistance;
	private static final int MAX_Y_OVERSCROLL_DISTANCE = 25;

	public BounceListView(Context context) {
		super(context);
		mContext = context;
		initBounceListView();
	}

	public BounceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initBounceListView();
	}

	public BounceListView(Context context, AttributeSet attrs, int count) {
		super(context, attrs, count);
		mContext = context;
		initBounceListView();
	}

	/**
	 * Called by every constructor, so the limit is set before any scrolling can happen.
	 */
	private void initBounceListView() {
		// get the density of the screen and do some maths with it on the max overscroll distance
		// variable so that you get similar behaviors no matter what the screen size

		final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		final float density = metrics.density;

		// The limit is given in dp and converted to pixels; for example, at density 2.0 it becomes
		// 50 px.
		mMaxYOverscrollDistance = (int) (density * MAX_Y_OVERSCROLL_DISTANCE);
	}

	/**
	 * Only the vertical limit is replaced; the horizontal maxOverScrollX is passed through
	 * unchanged.
	 */
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
	                               int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// This is where the magic happens, we have replaced the incoming maxOverScrollY with our own custom variable mMaxYOverscrollDistance;
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
				mMaxYOverscrollDistance, isTouchEvent);
	}
}
