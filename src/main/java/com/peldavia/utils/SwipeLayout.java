/*
 * Lets the last child follow a horizontal drag to the left, uncovering the first child behind it.
 * onInterceptTouchEvent claims the gesture once the finger has moved more than 24 pixels from
 * downX. onTouchEvent then moves the front child, and on release snaps it fully open or back to
 * closed. downX is shared by both handlers.
 */
package com.peldavia.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A list row whose last child slides left when swiped, revealing the action behind it (the
 * first child). reset() closes it.
 */
public class SwipeLayout extends FrameLayout {
    private float downX;
    private boolean dragging;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private View front() {
        return getChildAt(getChildCount() - 1);
    }

    private int revealWidth() {
        return getChildAt(0).getVisibility() == VISIBLE ? getChildAt(0).getWidth() : 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > 24) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clamped between minus the reveal width and zero: with a 200-pixel reveal, a drag of -150
        // gives -150, -300 gives -200, and +30 gives 0. If the first child is not visible, the
        // width is 0 and nothing moves.
        float offset = Math.max(-revealWidth(), Math.min(0, event.getX() - downX));
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            front().setTranslationX(offset);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Snaps at the halfway mark: with a 200-pixel reveal, -120 opens fully to -200, while
            // -80 goes back to 0.
            front().setTranslationX(offset < -revealWidth() / 2f ? -revealWidth() : 0);
            dragging = false;
        }
        return true;
    }

    public void reset() {
        front().setTranslationX(0);
    }
}
