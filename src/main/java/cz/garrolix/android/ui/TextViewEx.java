/*
 * Draws text justified when asked. setText(text, justify) records the flag and, on Android 8 and
 * later, sets the platform justification mode. onDraw uses TextView's own drawing unless
 * justification is on, the version is older and a layout exists. In that case it walks the
 * Layout's lines itself and spreads each full line's words across the available width.
 */
package cz.garrolix.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that can justify its text: full lines are stretched to the width by widening the
 * spaces, the last line of each paragraph is left as it is. Android 8 and later do this
 * themselves; older versions draw the lines here.
 */
public class TextViewEx extends TextView {

    private boolean mJustify;

    public TextViewEx(Context context) {
        super(context);
    }

    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setText(CharSequence text, boolean justify) {
        mJustify = justify;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setJustificationMode(justify ? Layout.JUSTIFICATION_MODE_INTER_WORD : Layout.JUSTIFICATION_MODE_NONE);
        }
        setText(text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        // Without a layout there are no line breaks to follow yet, so the default drawing is used.
        if (!mJustify || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || layout == null) {
            super.onDraw(canvas);
            return;
        }
        TextPaint paint = getPaint();
        // This path skips TextView's own drawing, so the current text colour and drawable state
        // are applied to the paint here.
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        CharSequence text = layout.getText();
        // The width excludes the compound paddings. The translate below makes x = 0 the left edge
        // of the text area, and the layout baselines are relative to that origin.
        float width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        canvas.save();
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        for (int i = 0; i < layout.getLineCount(); i++) {
            int start = layout.getLineStart(i);
            int end = layout.getLineEnd(i);
            String line = text.subSequence(start, end).toString();
            float baseline = layout.getLineBaseline(i);
            // A line counts as the end of a paragraph if it is the last line or ends with a
            // newline.
            boolean lastOfParagraph = i == layout.getLineCount() - 1 || line.endsWith("\n");
            // Runs of spaces split words, so "a  b c" gives 3 words. Trimming keeps the line's
            // leading and trailing spaces out of the count.
            String[] words = line.trim().split(" +");
            if (lastOfParagraph || words.length < 2) {
                canvas.drawText(line.replace("\n", ""), 0, baseline, paint);
                continue;
            }
            float wordsWidth = 0;
            for (String word : words) {
                wordsWidth += paint.measureText(word);
            }
            // For example, a width of 300 with four words measuring 240 together gives (300 - 240)
            // / 3 = 20 px between words.
            float gap = (width - wordsWidth) / (words.length - 1);
            float x = 0;
            for (String word : words) {
                canvas.drawText(word, x, baseline, paint);
                x += paint.measureText(word) + gap;
            }
        }
        // Restoring undoes the translate, so any later drawing is not shifted.
        canvas.restore();
    }
}
