// Stands in for the Live2D framework's touch manager: start and current point of a touch (the
// midpoint for two fingers), swipe distance and speed.
package live2d;

import android.os.SystemClock;

public class TouchTracker {
    /** A swipe faster than this many pixels per millisecond is fast. */
    static final float FAST_SWIPE = 0.5f;
    private float startX, startY, x, y;
    private long startTime;
    private boolean singleTouch;

    public void begin(float x, float y) {
        this.x = startX = x;
        this.y = startY = y;
        startTime = SystemClock.uptimeMillis();
        singleTouch = true;
    }

    public void beginTwoFinger(float x1, float y1, float x2, float y2) {
        begin((x1 + x2) / 2, (y1 + y2) / 2);
        singleTouch = false;
    }

    public void move(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getStartX() {
        return startX;
    }

    public float getStartY() {
        return startY;
    }

    /** A single-finger touch that has moved from its start. */
    public boolean isSwipe() {
        return singleTouch && getSwipeDistance() > 0;
    }

    public boolean isFastSwipe() {
        return getSwipeDistance() / Math.max(1, SystemClock.uptimeMillis() - startTime) > FAST_SWIPE;
    }

    public float getSwipeDistance() {
        return (float) Math.hypot(x - startX, y - startY);
    }

    /** Starts measuring again from the current point. */
    public void reset() {
        startX = x;
        startY = y;
        startTime = SystemClock.uptimeMillis();
    }
}
