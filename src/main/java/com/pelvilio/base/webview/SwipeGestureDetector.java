/*
 * Detects a two-finger horizontal swipe on top of a GestureDetector whose listener only claims
 * double taps. onTouchEvent offers each event to the swipe tracker first; a true result from
 * onSwipeLeft or onSwipeRight consumes it, otherwise normal gesture detection runs. Tracking stays
 * off until setSwipeEnabled(true) is called.
 */
package com.pelvilio.base.webview;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureDetector extends GestureDetector {
    // Two Finger Swipe
    private float startX;
    private float currentX;
    private float lastX;
    private boolean swipeEnabled = false;
    /**
     * Set by a move that reverses or stalls, and cleared on the next second-finger touch.
     */
    private boolean gestureCancelled = false;

    public SwipeGestureDetector(Context context) {
        super(context, new GestureDetector.OnGestureListener()
        {
			@Override
			public boolean onDown(MotionEvent e) { 	return false; }
			@Override
			public void onShowPress(MotionEvent e) { }
			@Override
			public boolean onSingleTapUp(MotionEvent e) { return false; }
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
			@Override
			public void onLongPress(MotionEvent e) { }
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }
        });
        // Each double-tap callback reports the event as handled.
        setOnDoubleTapListener(new OnDoubleTapListener(){
			@Override
			public boolean onDoubleTap(MotionEvent e) 			{ return true; }
			@Override
			public boolean onDoubleTapEvent(MotionEvent e) 		{ return true; }
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) 	{ return true; }
        });
    }

	/**
	 * Detects a horizontal swipe made with two fingers.
	 */
	private boolean handleTwoFingerSwipe(MotionEvent event) {
		if (!swipeEnabled) {
			return false;
		}
		// During ACTION_POINTER_UP the lifting finger is still counted, so the release passes this
		// check.
		if (event.getPointerCount() != 2)
			return false;

		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // getX() without an index reads pointer 0, so the swipe follows that pointer.
                startX = event.getX(); // The second finger has touched
                lastX = startX;
                gestureCancelled = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (gestureCancelled) {
                    return false;
                }
                currentX = event.getX();
                // Example: a start of 100 and a release at 260 give 160, which is more than 150
                // and rightward, so onSwipeRight runs; a release at 200 gives 100 and nothing
                // fires.
                if (Math.abs(currentX - startX) > 150) {// 150px min distance when swipe mode
                    if (currentX > startX) {
                        if (onSwipeRight()) { // Swipe to right
                            return true;
                        }
                    } else {
                        if (onSwipeLeft()) { // Swipe to left
                            return true;
                        }
                    }
                }
                break;
            // Each move must go strictly further in one direction, and either direction is allowed
            // while lastX equals startX. Example: from 100, a move to 120 and then to 110 cancels
            // the swipe.
            case MotionEvent.ACTION_MOVE:
                // Observe move direction until finger up or hand jitters
                if (lastX >= startX && event.getX() > lastX) {
                    lastX = event.getX();
                } else if (lastX <= startX && event.getX() < lastX) {
                    lastX = event.getX();
                } else {
                    gestureCancelled = true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Both hooks return false unless overridden, so the event falls through to super.onTouchEvent.
     */
    public boolean onSwipeLeft() {
	    return false;
    }
    public boolean onSwipeRight() {
	    return false;
    }

    public void setSwipeEnabled(boolean enabled) {
    	swipeEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (handleTwoFingerSwipe(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
