/*
 * Closes the activity on a left-to-right fling. dispatchTouchEvent passes every touch through a
 * GestureDetector before normal delivery, and the detector's listener calls finish when the
 * gesture qualifies. The detector is created in onCreate, so subclasses must call super.onCreate.
 */
package com.bravedex.lyrix;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class SwipeAppCompatActivity extends AppLyrixActivity {

    private GestureDetector gestureDetector;
    /**
     * Fling limits: speed above 200 px/s, horizontal travel above 120 px, vertical drift of at
     * most 250 px.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;

    // Extend from SimpleOnGestureListener
    private class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {

            // E.g. a fling from (100,500) to (300,560) drifts 60 and travels 200, so it finishes
            // the activity if fast enough; a right-to-left fling gives negative travel and is
            // ignored.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                return false;
            }
            // left to right swipe
            if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                finish();
                return true;
            }

            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gesture
        gestureDetector = new GestureDetector(new SwipeDetector());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A gesture the detector consumes is not passed on to the views.
        if (gestureDetector != null && gestureDetector.onTouchEvent(ev))
            return true;
        else
            return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        return gestureDetector.onTouchEvent(me);
    }

}
