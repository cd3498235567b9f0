/*
 * WebView that acts as a nested scrolling child, so a nested parent can scroll before and after it
 * within one vertical drag. onTouchEvent splits each move between that parent and the page: the
 * parent may pre-consume part of the delta, the rest counts as the page's own scroll, and whatever
 * passes the top is offered back to the parent. Shifts the parent makes to this view's window
 * position are summed and added to later events, so the base WebView sees steady coordinates. The
 * NestedScrollingChild methods delegate to a NestedScrollingChildHelper, using touch-type
 * scrolling.
 */
package com.evvono.quran.Yoruba.translation;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Raw Y of the last move, corrected by window shifts from the parent, used to compute each
     * move's delta.
     */
    private int lastTouchY;

    /**
     * Total distance the parent has shifted this view during the current gesture; reset on
     * ACTION_DOWN.
     */
    private int nestedOffsetY;

    private NestedScrollingChildHelper childHelper;

    /**
     * Out-arrays reused on every move; index 1 holds the vertical distance the parent consumed or
     * the view's shift in the window.
     */
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initChildHelper();
    }

    private void initChildHelper() {
        childHelper = new NestedScrollingChildHelper(this);
        // Enabled at construction, so the view joins nested scrolls with no extra setup.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        final int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }

        // Read before offsetLocation, so y is the raw position in this view.
        int y = (int) event.getY();
        event.offsetLocation(0, nestedOffsetY);
        // Copied after the offset, so a move reaches the base view with the gesture's offset too.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: lastTouchY 500 and y 460 give 40, and if the
                // parent pre-consumes 10, 30 remains.
                int deltaY = lastTouchY - y;

                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                int oldY = getScrollY();
                // Subtracts the view's shift, so the next delta does not include the parent's
                // movement of the view.
                lastTouchY = y - scrollOffset[1];
                // Page scroll is clamped at the top only: from scroll 20 with delta -50,
                // newScrollY is 0, dyConsumed -20 and dyUnconsumed -30, which goes to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastTouchY -= scrollOffset[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                // Only moves use the shifted copy; other actions pass the original event.
                result = super.onTouchEvent(trackedEvent);
                break;

            // A finger going down or up ends the nested scroll; actions not listed are not passed
            // to the base view and return false.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
                stopNestedScroll();
                result = super.onTouchEvent(event);
                break;
        }

        // The copy from obtain is recycled on every path, unmatched actions included.
        trackedEvent.recycle();
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        // TYPE_TOUCH marks these as scrolls driven by the finger, not by a fling.
        return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return childHelper
                .dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
