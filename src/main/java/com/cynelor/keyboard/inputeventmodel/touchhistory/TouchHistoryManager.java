/*
 * Keeps the touch points of the characters in the current composing word, one point a character,
 * and whether the user may undo back to the current position.
 */
package com.cynelor.keyboard.inputeventmodel.touchhistory;

import android.graphics.Point;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class TouchHistoryManager {

    /**
     * A run of touch points; copy, takeFirst and dropFirst cut it the way the text is cut.
     */
    public static final class TouchHistoryMarker {
        private final List<Point> mPoints;

        TouchHistoryMarker(List<Point> points) {
            mPoints = points;
        }

        public TouchHistoryMarker copy() {
            return new TouchHistoryMarker(new ArrayList<Point>(mPoints));
        }

        public TouchHistoryMarker takeFirst(int count) {
            return new TouchHistoryMarker(new ArrayList<Point>(mPoints.subList(0, Math.min(count, mPoints.size()))));
        }

        public TouchHistoryMarker dropFirst(int count) {
            return new TouchHistoryMarker(new ArrayList<Point>(mPoints.subList(Math.min(count, mPoints.size()), mPoints.size())));
        }

        public List<Point> getPoints() {
            return mPoints;
        }
    }

    private TouchHistoryMarker mCurrent = new TouchHistoryMarker(new ArrayList<Point>());
    private boolean mAllowUndo = true;

    public TouchHistoryMarker getCurrentTouchHistoryMarker() {
        return mCurrent;
    }

    public void setCurrentTouchHistoryMarker(TouchHistoryMarker marker) {
        mCurrent = marker;
    }

    public void addTouch(Point point) {
        mCurrent.mPoints.add(point);
    }

    public void removeLastTouch() {
        if (!mCurrent.mPoints.isEmpty()) {
            mCurrent.mPoints.remove(mCurrent.mPoints.size() - 1);
        }
    }

    public void clear() {
        mCurrent = new TouchHistoryMarker(new ArrayList<Point>());
        mAllowUndo = true;
    }

    public void setAllowUndoHere(boolean allow) {
        mAllowUndo = allow;
    }

    public boolean isUndoAllowed() {
        return mAllowUndo;
    }
}
