/*
 * Draws one program cell: a divider line at each side, the ellipsized title and, below it, the
 * start time as HH:mm. redraw stores the program and lock flag, then asks for a new layout and
 * draw. onDraw renders from those fields and draws only the borders while no program is set.
 */
package cz.garrolix.android.ui.twodadapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import cz.garrolix.android.R;
import cz.garrolix.android.core.model.Program;

public class EPGItem extends View {

    private Program mProgram;
    private boolean mLocked;

    private TextPaint mTitleTextPaint, mTimeTextPaint;
    private Paint mBorderPaint;

    private int mStrokeWidth;
    private int mVerticalPadding, mHorizontalPadding;

    public EPGItem(Context context) {
        super(context);

        Resources res = getResources();

        // Text
        mTitleTextPaint = new TextPaint();
        mTitleTextPaint.setAntiAlias(true);
        // 14 is scaled by screen density, so the size tracks density the way 14 dp would.
        mTitleTextPaint.setTextSize(14 * res.getDisplayMetrics().density);
        mTitleTextPaint.setColor(res.getColor(R.color.black_87));

        // Copied from the title paint, so it shares antialiasing and size and differs only in
        // color.
        mTimeTextPaint = new TextPaint(mTitleTextPaint);
        mTimeTextPaint.setColor(res.getColor(R.color.black_54));

        // Borders
        mStrokeWidth = res.getDimensionPixelSize(R.dimen.epg_stroke_width);
        mBorderPaint = new Paint();
        mBorderPaint.setColor(res.getColor(R.color.epg_divider_dark));
        mBorderPaint.setStrokeWidth(mStrokeWidth);

        mVerticalPadding = res.getDimensionPixelSize(R.dimen.epg_item_vertical_padding);
        mHorizontalPadding = res.getDimensionPixelSize(R.dimen.epg_item_horizontal_padding);

        setPadding(mHorizontalPadding, mVerticalPadding, mHorizontalPadding, mVerticalPadding);
    }

    public void redraw(Program program, boolean locked) {
        mProgram = program;
        mLocked = locked;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The canvas is the view's own, so the borders use its size, not its place in the parent.
        int left = 0;
        // Pulled in by the stroke width so that the right divider falls inside the view.
        int right = getWidth() - mStrokeWidth;
        int top = 0;
        int bottom = getHeight();

        canvas.drawLine(left, top, left, bottom, mBorderPaint);
        canvas.drawLine(right, top, right, bottom, mBorderPaint);


        if(mProgram != null) {

            // Text may use only the width between the horizontal paddings, and longer strings end
            // in an ellipsis.
            int width = getWidth() - 2*mHorizontalPadding;

            // A locked item hides the title but still shows the start time.
            if(!mLocked) {
                String title = String.valueOf(TextUtils.ellipsize(mProgram.title, mTitleTextPaint, width, TextUtils.TruncateAt.END));
                float titleX = mHorizontalPadding;
                // ascent is negative, so the title's top sits at the top padding. For example,
                // padding 8 and ascent -13 give a baseline of 21.
                float titleY = mVerticalPadding - mTitleTextPaint.ascent();
                canvas.drawText(title, titleX, titleY, mTitleTextPaint);
            }

            String time = String.valueOf(TextUtils.ellipsize(mProgram.startTime.toString("HH:mm"), mTimeTextPaint, width, TextUtils.TruncateAt.END));
            float timeX = mHorizontalPadding;
            // Places the time as a second line below the title. With the same numbers the baseline
            // is 24 + 26 = 50.
            float timeY = mVerticalPadding*3 - mTimeTextPaint.ascent()*2;
            canvas.drawText(time, timeX, timeY, mTimeTextPaint);
        }
    }

    public Program getProgram() {
        return mProgram;
    }
}
