/*
 * Draws the text itself when justify is on. It walks the lines the TextView's own layout already
 * broke and draws each word at a computed x, so wrapping stays the platform's and only the spacing
 * changes.
 */
package com.cyvetix.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for long texts (privacy policy, terms) that can justify them: every line that does not
 * end a paragraph is stretched to the full width by widening the gaps between its words.
 */
public class JustifyTextView extends TextView {

    private boolean mJustify;

    public JustifyTextView(Context context) {
        super(context);
    }

    public JustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows text, justified when justify is true and left-aligned otherwise.
     */
    public void setText(String text, boolean justify) {
        mJustify = justify;
        setText(text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        // The layout is null until the view has been measured, so drawing falls back to the normal
        // path.
        if (!mJustify || layout == null) {
            super.onDraw(canvas);
            return;
        }
        TextPaint paint = getPaint();
        // The paint is set from the current text colour and drawable state because this path skips
        // TextView's own drawing, which would otherwise apply them.
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        CharSequence text = getText();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < layout.getLineCount(); i++) {
            int start = layout.getLineStart(i);
            int end = layout.getLineEnd(i);
            String line = text.subSequence(start, end).toString();
            float y = getPaddingTop() + layout.getLineBaseline(i);
            boolean endsParagraph = i == layout.getLineCount() - 1 || line.endsWith("\n");
            // Trimming first and splitting on runs of spaces keeps doubled spaces from making
            // empty words. A one-word line is drawn left-aligned because there is no gap to widen.
            String[] words = line.trim().split(" +");
            if (endsParagraph || words.length < 2) {
                canvas.drawText(line.trim(), getPaddingLeft(), y, paint);
                continue;
            }
            float wordsWidth = 0;
            for (String word : words) {
                wordsWidth += paint.measureText(word);
            }
            // With a width of 300 and three words measuring 60, 80 and 70 (210 in all), each of
            // the two gaps is (300 - 210) / 2 = 45.
            float gap = (width - wordsWidth) / (words.length - 1);
            float x = getPaddingLeft();
            for (String word : words) {
                canvas.drawText(word, x, y, paint);
                x += paint.measureText(word) + gap;
            }
        }
    }
}
