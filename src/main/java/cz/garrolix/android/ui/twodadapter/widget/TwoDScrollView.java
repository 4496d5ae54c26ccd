/*
 * Scrolls a single content child in both axes by drag and fling, clamps the scroll to the child's
 * size, and drives a TwoDAdapter with the rectangle currently shown. Every path that moves the
 * view ends in updateViewport: onLayout, scrollTo through onScrollChanged, and fling steps from
 * computeScroll. updateViewport passes content coordinates, taken from the scroll offsets, to the
 * adapter's layout. onInterceptTouchEvent watches events headed for children and claims the
 * gesture once it passes the touch slop or lands during a fling. onTouchEvent then moves the
 * content and, on release, starts a fling from the tracked velocity.
 */
package cz.garrolix.android.ui.twodadapter.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import cz.garrolix.android.ui.twodadapter.TwoDAdapter;

/**
 * A FrameLayout that scrolls its single child both horizontally and vertically (drag and fling).
 * Drags are taken from the children only past the touch slop, so taps still reach them. After every
 * scroll and layout it asks its TwoDAdapter to lay out the visible rectangle.
 */
public class TwoDScrollView extends FrameLayout {

    /**
     * Null until setAdapter; updateViewport does nothing while it is.
     */
    private TwoDAdapter<?, ?> mAdapter;

    private OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    /**
     * Pixels a finger must move in either axis before a touch becomes a drag.
     */
    private int mTouchSlop;
    private int mMinimumVelocity;
    /**
     * Fling velocities are capped at this value, and a release below the minimum in both axes
     * starts no fling.
     */
    private int mMaximumVelocity;

    /**
     * Last finger position already applied to the scroll; onTouchEvent keeps the sub-pixel
     * remainder here.
     */
    private float mLastX;
    private float mLastY;
    /**
     * Shared by both touch handlers: once it is set in onInterceptTouchEvent, later events of the
     * gesture go to onTouchEvent.
     */
    private boolean mDragging;

    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateViewport();
        }
    };

    public TwoDScrollView(Context context) {
        super(context);
        init(context);
    }

    public TwoDScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TwoDScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mScroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Called by the adapter's constructor; the first layout of it is posted, as the subclass is
     * not built yet.
     */
    public void setAdapter(TwoDAdapter<?, ?> adapter) {
        mAdapter = adapter;
        // Removing first keeps a single pending update when the adapter is replaced quickly.
        removeCallbacks(mUpdateRunnable);
        post(mUpdateRunnable);
    }

    public TwoDAdapter<?, ?> getAdapter() {
        return mAdapter;
    }

    /**
     * Lays out the adapter's views for the rectangle now shown.
     */
    public void updateViewport() {
        if (mAdapter != null) {
            int x = getScrollX();
            int y = getScrollY();
            // Left and top are the scroll offsets, so the rectangle is in content pixels: scrolled
            // to 300,200 in a 1080 by 720 view gives 300,200 to 1380,920.
            mAdapter.layout(x, y, x + getWidth(), y + getHeight());
        }
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        // Children are measured at their set pixel size, or unbounded for MATCH_PARENT and
        // WRAP_CONTENT, so content larger than this view keeps its full size.
        child.measure(unbounded(lp.width), unbounded(lp.height));
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // Margins and the space already used are ignored; FrameLayout's onMeasure reaches each
        // child through here.
        measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
    }

    private static int unbounded(int size) {
        return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Clamps to a content that may have shrunk, then fills the viewport.
        scrollTo(getScrollX(), getScrollY());
        updateViewport();
    }

    private int contentWidth() {
        if (getChildCount() == 0) return 0;
        View child = getChildAt(0);
        // The set size counts before the first layout, so a scroll right after a new content works.
        int width = child.getLayoutParams().width;
        return width >= 0 ? width : child.getWidth();
    }

    private int contentHeight() {
        if (getChildCount() == 0) return 0;
        View child = getChildAt(0);
        int height = child.getLayoutParams().height;
        return height >= 0 ? height : child.getHeight();
    }

    private int maxScrollX() {
        // Zero when the content fits, so such content cannot scroll in that axis.
        return Math.max(0, contentWidth() - getWidth());
    }

    private int maxScrollY() {
        return Math.max(0, contentHeight() - getHeight());
    }

    @Override
    public void scrollTo(int x, int y) {
        // Every scroll, including scrollBy and fling steps, is clamped here to 0..max in each
        // axis.
        x = Math.max(0, Math.min(x, maxScrollX()));
        y = Math.max(0, Math.min(y, maxScrollY()));
        // Skipping an unchanged position avoids a redundant adapter layout.
        if (x != getScrollX() || y != getScrollY()) {
            super.scrollTo(x, y);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateViewport();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            // Requests the next frame while the fling runs; computeScroll is called again during
            // that draw.
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = ev.getX();
                mLastY = ev.getY();
                // A touch during a fling stops it and is a drag, not a tap.
                mDragging = !mScroller.isFinished();
                mScroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Past the slop the gesture is taken from the child; the start point resets, so
                // the first move does not jump by the slop.
                if (Math.abs(ev.getX() - mLastX) > mTouchSlop || Math.abs(ev.getY() - mLastY) > mTouchSlop) {
                    mDragging = true;
                    mLastX = ev.getX();
                    mLastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent and cancels it for the
        // child.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The tracker is created per gesture and recycled on up or cancel.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops any fling; this path runs when no child took the down event.
                mScroller.forceFinished(true);
                mLastX = ev.getX();
                mLastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float x = ev.getX();
                float y = ev.getY();
                if (!mDragging && (Math.abs(x - mLastX) > mTouchSlop || Math.abs(y - mLastY) > mTouchSlop)) {
                    mDragging = true;
                    mLastX = x;
                    mLastY = y;
                }
                if (mDragging) {
                    // The fraction left after the whole pixels is kept for the next move.
                    int dx = (int) (mLastX - x);
                    int dy = (int) (mLastY - y);
                    scrollBy(dx, dy);
                    mLastX -= dx;
                    mLastY -= dy;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    // Pixels per second, capped at the maximum fling velocity.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int vx = (int) mVelocityTracker.getXVelocity();
                    int vy = (int) mVelocityTracker.getYVelocity();
                    if (Math.abs(vx) > mMinimumVelocity || Math.abs(vy) > mMinimumVelocity) {
                        // Negated because the content moves opposite to the finger; the bounds
                        // keep the fling inside the scroll range.
                        mScroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0, maxScrollX(), 0, maxScrollY());
                        ViewCompat.postInvalidateOnAnimation(this);
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // Reached after every up as well, ending the drag and releasing the tracker.
                mDragging = false;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
        }
        // Consumes every event, so the whole gesture continues here.
        return true;
    }
}
