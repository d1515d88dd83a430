package com.peldavia.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Answers true for a fling to the left, false for every other gesture.
 */
public class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MIN_VELOCITY = 200;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return e1 != null && e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                && Math.abs(velocityX) > SWIPE_MIN_VELOCITY
                && Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY());
    }
}
