/*
 * A frame whose first child may be larger than itself in both directions, panned by finger drags.
 * Measuring gives the child its natural size, and scrollTo clamps every scroll to the child's
 * bounds. The two touch methods share lastX, lastY and dragging: interception decides when a
 * gesture becomes a drag, and onTouchEvent then turns each move into a scroll.
 */
package net.myoji_yurai.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds one child of any size and scrolls it both ways by dragging; scrollTo keeps the
 * child's edges inside the view.
 */
public class BothScrollView extends FrameLayout {

    private final int touchSlop;
    private float lastX, lastY;
    private boolean dragging;

    public BothScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        // Both specs are UNSPECIFIED, so the child is not limited to this view's size; the margin
        // sums serve only as size hints.
        child.measure(MeasureSpec.makeMeasureSpec(lp.leftMargin + lp.rightMargin, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(lp.topMargin + lp.bottomMargin, MeasureSpec.UNSPECIFIED));
    }

    @Override
    public void scrollTo(int x, int y) {
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            // Clamps to the range 0 to child size minus view size. A 1000 px wide child in a 400
            // px view turns x = 700 into 600, and a child narrower than the view pins x to 0
            // because max raises the negative bound.
            x = Math.max(0, Math.min(x, child.getWidth() - getWidth()));
            y = Math.max(0, Math.min(y, child.getHeight() - getHeight()));
        }
        super.scrollTo(x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag begins once either axis moves past the touch slop; the start point is
                // reset there so the first scroll does not jump by the slop distance.
                if (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop) {
                    dragging = true;
                    lastX = ev.getX();
                    lastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Returning true takes the rest of the gesture from the child and routes it to
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (lastX - ev.getX());
                int dy = (int) (lastY - ev.getY());
                scrollBy(dx, dy);
                // Subtracting the whole-pixel step keeps the fraction that the int cast dropped.
                // With lastX 100.0 and x 97.4, dx is 2, lastX becomes 98.0, and the 0.6 carries
                // into the next move.
                lastX -= dx;
                lastY -= dy;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return true;
    }
}
