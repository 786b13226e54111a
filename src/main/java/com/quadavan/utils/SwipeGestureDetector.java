/*
 * Acts as a GestureDetector listener that reports upward flings to an OnSwipeListener. Flings
 * count only when the vertical distance is between 50 and 1000 pixels, inclusive. Downward flings
 * are ignored.
 */
package com.quadavan.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

    private static int minSwipeDistance = 50;
    private static int maxSwipeDistance = 1000;
    private OnSwipeListener listener;

    public void setListener(OnSwipeListener listener) {

        this.listener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;// to consume event so that we get other events (onFling) of the feature.
    }

    @Override
    public boolean onFling(MotionEvent downEvent, MotionEvent currentEvent, float velocityX, float velocityY) {

        // Screen Y grows downward, so a positive change means the finger ended higher than it
        // started, which is an upward swipe.
        float changeY = downEvent.getY() - currentEvent.getY();
        float changeYAbsolute = Math.abs(changeY);
        if (changeYAbsolute >= minSwipeDistance && changeYAbsolute <= maxSwipeDistance) {
            if (changeY > 0) {

                // User swiped up
                listener.onSwipe(changeYAbsolute);

            }
        }
        // Every fling is reported as handled, whether or not the listener was called.
        return true;
    }

    public interface OnSwipeListener {

        public void onSwipe(float top);
    }
}
