/*
 * Classifies a touch gesture from its raw events: ACTION_DOWN resets per-gesture state, moves past
 * a small slop become drags, a second finger turns the gesture into a pinch, and ACTION_UP ends
 * it, possibly as a tap. Taps go through a main-thread Handler that delays the single tap until
 * the double-tap timeout passes, so a second tap can cancel it. Subclasses override only the hooks
 * they need.
 */
package com.teltario.aicam.aicam_android.Entity;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns the raw touches on a view into taps, double taps, one-finger moves and two-finger pinches.
 * A single tap is reported once the double-tap time has passed without a second tap; a second tap
 * inside that time is reported as a double tap instead. A pinch reports whether the distance
 * between the two fingers grew since the last move.
 */
public abstract class OnSwipeTouchListener implements View.OnTouchListener {
    /**
     * Pixel distance from the down point, on either axis, after which the gesture counts as a
     * move; e.g. down at (100,100) and a move to (115,122) gives dy 22 > 20, so it is a move.
     */
    private static final int TAP_SLOP = 20;

    /**
     * Created on first touch and bound to the main looper, so onSingleTap always runs on the main
     * thread.
     */
    private Handler tapHandler;
    private Runnable pendingSingleTap;
    /**
     * Event time of the last lone tap's up; reset to 0 after a double tap so a third tap starts a
     * new pair.
     */
    private long lastTapUpTime = 0;
    private int downX, downY;
    private boolean moved = false;
    private boolean multiTouch = false;
    /**
     * -1 means no baseline distance yet; a pinch is reported only once a baseline exists.
     */
    private float lastPinchDistance = -1;

    /**
     * All hooks are empty by default, so a subclass overrides only the callbacks it needs.
     */
    public void onSingleTap(int x, int y) {}

    public void onDoubleTap(int x, int y) {}

    public void onPinchMove(boolean isgrow) {}

    public void onTouchEnd(int x, int y) {}

    public void onTouchMove(int x, int y) {}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (tapHandler == null) {
            tapHandler = new Handler(Looper.getMainLooper());
        }
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                moved = false;
                multiTouch = false;
                lastPinchDistance = -1;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                // The second finger's arrival sets the baseline, so the first two-finger move can
                // already report grow or shrink.
                lastPinchDistance = pointerDistance(event);
                break;

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float distance = pointerDistance(event);
                    // An unchanged distance reports nothing; e.g. a baseline of 200 and a move to
                    // 230 reports onPinchMove(true).
                    if (lastPinchDistance >= 0 && distance != lastPinchDistance) {
                        onPinchMove(distance > lastPinchDistance);
                    }
                    lastPinchDistance = distance;
                } else if (!multiTouch) {
                    if (Math.abs(x - downX) > TAP_SLOP || Math.abs(y - downY) > TAP_SLOP) {
                        moved = true;
                    }
                    // moved stays true for the rest of the gesture, so later small moves back near
                    // the start still report.
                    if (moved) {
                        onTouchMove(x, y);
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Clearing the baseline makes the next two-finger move set a fresh distance
                // without reporting, so fingers that change do not report a false pinch.
                lastPinchDistance = -1;
                break;

            case MotionEvent.ACTION_UP:
                // The end is reported on every up, before any tap handling, so it comes before the
                // tap callbacks.
                onTouchEnd(x, y);
                if (!moved && !multiTouch) {
                    handleTap(x, y, event.getEventTime());
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture reports its end but never a tap.
                onTouchEnd(x, y);
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this listener.
        return true;
    }

    private void handleTap(final int x, final int y, long upTime) {
        long doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
        // With a 300 ms timeout, ups at 1000 and 1250 give 250 <= 300, so the pending single tap
        // is removed and a double tap is reported at the second tap's point. If the runnable has
        // already fired, pendingSingleTap is null and a new single tap is scheduled instead.
        if (pendingSingleTap != null && upTime - lastTapUpTime <= doubleTapTimeout) {
            tapHandler.removeCallbacks(pendingSingleTap);
            pendingSingleTap = null;
            lastTapUpTime = 0;
            onDoubleTap(x, y);
            return;
        }
        lastTapUpTime = upTime;
        pendingSingleTap = new Runnable() {
            @Override
            public void run() {
                // Cleared before the callback so the next tap starts a new pair and is not treated
                // as a second tap.
                pendingSingleTap = null;
                onSingleTap(x, y);
            }
        };
        tapHandler.postDelayed(pendingSingleTap, doubleTapTimeout);
    }

    /**
     * Uses only pointers 0 and 1; callers reach here only with at least two pointers. E.g. dx 3
     * and dy 4 give 5.
     */
    private static float pointerDistance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
