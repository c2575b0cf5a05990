/*
 * Keeps the last position and time of up to five pointers and compares each new reading of a
 * tracked pointer with the stored one. This happens on move events and on events that carry
 * batched history. A jump of more than 100 pixels on either axis becomes a synthetic pointer-up
 * followed by a synthetic pointer-down at the new location, each passed back through onTouchEvent.
 * Historical samples are processed first, then the current sample, which also updates a pointer's
 * tracking flag for up and down actions. The view never consumes touches.
 */
package com.cynelor.keyboard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A small utility which fakes multitouch. It does this to the best of its abilities by examining the history
 * of the motion events and treating a large jump between readings as a pointer going up and down again.
 * 
 */
public class LegacyTouchUtils extends View {
    private static final String TAG = "TouchPreprocessingView";

    /**
     * Pointers beyond index 4 are ignored in both loops.
     */
    private static final int TOUCHES_TO_CONSIDER = 5;

    public LegacyTouchUtils(Context context) {
        super(context);
    }

    public LegacyTouchUtils(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * These constants match MotionEvent's packing, with the action in the low byte and the pointer
     * index in the next byte. For example, 0x0106 is action 6 for pointer 1.
     */
    private static final int ACTION_POINTER_INDEX_SHIFT = 8;
    private static final int ACTION_POINTER_INDEX_MASK  = 0xff00;
    private static final int ACTION_MASK                = 0xff;

    /**
     * These are the same values as MotionEvent.ACTION_POINTER_DOWN and ACTION_POINTER_UP.
     */
    private static final int ACTION_POINTER_DOWN = 5;
    private static final int ACTION_POINTER_UP = 6;

    /**
     * Slots are indexed by pointer index, not pointer id. Each slot is created on first use and
     * kept across events.
     */
    private TemporaryPointerInformation[] historicalPointerInformation =
                new TemporaryPointerInformation[TOUCHES_TO_CONSIDER];

    public boolean onTouchEvent(MotionEvent event) {
        final int historySize = event.getHistorySize();
        final int action = getActionMasked(event);
        
        // A single-sample event other than MOVE, such as a lone DOWN or UP, skips all processing
        // and leaves the stored state unchanged.
        if (historySize != 0 || action == MotionEvent.ACTION_MOVE) {

            final int touchpoints = event.getPointerCount();

            // This value matters only for pointer down and up actions; for MOVE the index bits are
            // zero, so it is 0.
            final int pointerIndex = getActionIndex(event);

            //Go through the history, and process any new readings we haven't considered
            for (int i = 0; i < historySize; i++) {
                for (int touch_point = 0; touch_point < touchpoints && touch_point < TOUCHES_TO_CONSIDER;
                            touch_point++) {
                    TemporaryPointerInformation tmpPointer =
                            historicalPointerInformation[touch_point];
                    if (tmpPointer == null) {
                        tmpPointer = new TemporaryPointerInformation();
                        historicalPointerInformation[touch_point] = tmpPointer;
                    }
                    // Each historical sample is compared with the stored reading and then replaces
                    // it, so consecutive samples are compared pairwise.
                    if (tmpPointer.active) {
                        testDifference(tmpPointer.x, tmpPointer.y, tmpPointer.eventTime,
                                event.getHistoricalX(touch_point, i),
                                event.getHistoricalY(touch_point, i),
                                event.getHistoricalEventTime(i), touch_point, event.getMetaState());
                    }

                    tmpPointer.x = (int) event.getHistoricalX(touch_point, i);
                    tmpPointer.y = (int) event.getHistoricalY(touch_point, i);
                    tmpPointer.eventTime = event.getHistoricalEventTime(i);
                    // Setting the slot active here means a pointer seen only in history is tracked
                    // from then on, even without a DOWN.
                    tmpPointer.active = true;
                }
            }

            for (int i = 0; i < touchpoints && i < TOUCHES_TO_CONSIDER; i++) {
                TemporaryPointerInformation tmpPointer =
                        historicalPointerInformation[i];
                if (tmpPointer == null) {
                    tmpPointer = new TemporaryPointerInformation();
                    historicalPointerInformation[i] = tmpPointer;
                }
                // The current sample is compared after all historical samples, so it is checked
                // against the latest historical reading.
                if (tmpPointer.active) {
                    testDifference(tmpPointer.x, tmpPointer.y,
                            tmpPointer.eventTime, event.getX(i),
                            event.getY(i), event.getEventTime(), i, event.getMetaState());
                }

                if (tmpPointer.active) {
                
                    // The lifting pointer stops being tracked and keeps its last position; for
                    // other pointers, the stored reading advances to the current one.
                    if (pointerIndex == i && (action == MotionEvent.ACTION_UP || action == ACTION_POINTER_UP)) {
                        tmpPointer.active = false;
                    } else {
                        tmpPointer.x = (int) event.getX(i);
                        tmpPointer.y = (int) event.getY(i);
                        tmpPointer.eventTime = event.getEventTime();
                    }
                } else {
  
                    // An inactive slot starts tracking only on a down action for its own index;
                    // other inactive pointers stay untracked.
                    if (pointerIndex == i && (action == MotionEvent.ACTION_DOWN || action == ACTION_POINTER_DOWN)) {
                        tmpPointer.active = true;
                        tmpPointer.x = (int) event.getX(i);
                        tmpPointer.y = (int) event.getY(i);
                        tmpPointer.eventTime = event.getEventTime();
                    }
                }
            }
        }
        // Returning false leaves every event unconsumed.
        return false;
    }

    protected static final int getActionMasked(MotionEvent event) {
        return event.getAction() & ACTION_MASK;
    }

    protected static final int getActionIndex(MotionEvent event) {
        // Example: action 0x0205 masks to 0x0200, and shifting right by 8 gives pointer index 2.
        return (event.getAction() & ACTION_POINTER_INDEX_MASK) >>
                ACTION_POINTER_INDEX_SHIFT;
    }

    private void testDifference(int x, int y, long eventTime, float historicalX, float historicalY,
                long historicalEventTime, int realIndex, int metaState) {
        // Each axis is tested on its own rather than by straight-line distance. Moving from
        // (10,10) to (90,90) is not a jump, but moving from (10,10) to (120,10) is.
        if (Math.abs(x - historicalX) > 100 || Math.abs(y - historicalY) > 100) {
            MotionEvent fakeMve1 = MotionEvent.obtain(historicalEventTime, historicalEventTime,
                        ACTION_POINTER_UP | (realIndex << ACTION_POINTER_INDEX_SHIFT),
                        historicalX, historicalY, metaState);
            // The call is virtual, so an overriding onTouchEvent receives the synthetic event. In
            // this class's own method, a single-sample event whose action is not MOVE fails the
            // first check, so the recursion stops there.
            onTouchEvent(fakeMve1);
            // Each synthetic event is recycled right after dispatch, so a handler must not keep a
            // reference to it.
            fakeMve1.recycle();

            MotionEvent fakeMve2 = MotionEvent.obtain(historicalEventTime, historicalEventTime,
                        ACTION_POINTER_DOWN | (realIndex << ACTION_POINTER_INDEX_SHIFT),
                        historicalX, historicalY, metaState);
            onTouchEvent(fakeMve2);
            
            fakeMve2.recycle();
        }
    }

    /**
     * A mutable per-slot record holding the last position truncated to int, its time, and whether
     * the slot is tracking a pointer.
     */
    final class TemporaryPointerInformation {
        public boolean active = false;
        public int x = 0, y = 0;
        public long eventTime = 0;
    }
}
