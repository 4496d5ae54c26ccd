/*
 * A row of icon tabs. Each tab is an ImageButton added with equal weight, and its click handler
 * keeps the index the tab had when it was added. A click selects that index, which updates the
 * children's selected state and triggers a redraw, and then tells the listener. dispatchDraw
 * paints the indicator bar at the bottom edge, under the current tab.
 */
package cz.garrolix.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cz.garrolix.android.R;

/**
 * A horizontal strip of equally wide icon tabs with an indicator line under the selected one. A tap
 * selects the tab and reports its position to the OnTabClickListener.
 */
public class SlidingTabStrip extends LinearLayout {

    public interface OnTabClickListener {
        void onTabClicked(int position);
    }

    private OnTabClickListener mListener;
    /**
     * The selected index may be set before its tab exists; dispatchDraw then draws no indicator.
     */
    private int mCurrentPosition;

    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorHeight;

    public SlidingTabStrip(Context context) {
        this(context, null);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // The indicator is drawn by this view itself.
        setWillNotDraw(false);
        mIndicatorHeight = getResources().getDimensionPixelSize(R.dimen.sliding_tab_strip_indicator_height);
        mIndicatorPaint.setColor(getResources().getColor(R.color.sliding_tab_strip_indicator));
    }

    /**
     * Adds a tab showing the drawable; tabs take positions in the order they are added.
     */
    public void addIconTab(int iconResId) {
        // The position is the child count before adding, so the third tab added gets 2. The
        // position is fixed here, so the positions only match the layout while tabs are appended
        // and none are removed.
        final int position = getChildCount();
        ImageButton tab = new ImageButton(getContext());
        tab.setImageResource(iconResId);
        tab.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is updated before the listener runs, so getCurrentPosition already
                // returns the clicked tab.
                setCurrentPosition(position);
                if (mListener != null) {
                    mListener.onTabClicked(position);
                }
            }
        });
        // A width of 0 with weight 1 gives every tab an equal share of the strip's width.
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        // A tab added at the already selected position starts out selected.
        tab.setSelected(position == mCurrentPosition);
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        mListener = listener;
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    public void setCurrentPosition(int position) {
        mCurrentPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
        // The redraw moves the indicator under the new tab.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The indicator is drawn after the children, so it lies on top of them along the bottom
        // edge.
        super.dispatchDraw(canvas);
        if (mCurrentPosition < getChildCount()) {
            View tab = getChildAt(mCurrentPosition);
            canvas.drawRect(tab.getLeft(), getHeight() - mIndicatorHeight, tab.getRight(), getHeight(), mIndicatorPaint);
        }
    }
}
