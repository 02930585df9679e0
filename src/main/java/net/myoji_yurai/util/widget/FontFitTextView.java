/*
 * Refits whenever the width or the text changes, measuring with a copy of the view's paint so the
 * shown text is not touched while sizes are tried.
 */
package net.myoji_yurai.util.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that lowers its text size (down to half the size it was given) until the
 * longest line fits its width.
 */
public class FontFitTextView extends TextView {

    private float maxTextSize;

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit(w);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fit(getWidth());
    }

    private void fit(int width) {
        int available = width - getPaddingLeft() - getPaddingRight();
        // Skips fitting before layout gives a width, and while maxTextSize is still 0, as it is if
        // onTextChanged runs from the TextView constructor before this constructor's body.
        if (available <= 0 || maxTextSize <= 0) {
            return;
        }
        Paint paint = new Paint(getPaint());
        float size = maxTextSize;
        for (String line : getText().toString().split("\n")) {
            paint.setTextSize(size);
            // size carries across lines, so it ends at what the widest line needs; with a maximum
            // of 40 it stops at 20 at the lowest.
            while (size > maxTextSize / 2 && paint.measureText(line) > available) {
                size -= 1;
                paint.setTextSize(size);
            }
        }
        // Resizes only on a real change, which avoids a needless relayout.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
