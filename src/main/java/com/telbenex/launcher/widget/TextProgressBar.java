/*
 * Draws one line of white text centered over a standard progress bar. Every constructor calls
 * initPaint to set up the paint and default string, onDraw paints the bar and then the text on
 * top, and the setters change the text or color and request a redraw.
 */
package com.telbenex.launcher.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

import com.telbenex.launcher.theme.base.R;

public class TextProgressBar extends ProgressBar {

    public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public TextProgressBar(Context context) {
        super(context);
        initPaint();
    }

    private Paint paint;

    private String text;
    /**
     * Measured in scale-independent pixels and converted once in initPaint, so a later change only
     * affects views created afterward.
     */
    private static int textSize = 17;

    private void initPaint() {
        Resources resources = this.getResources();

        int pxSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, textSize,
                resources.getDisplayMetrics());

        text = resources.getString(R.string.launcher_guide_downloading);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(pxSize);
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setARGB(255, 255, 255, 255);
    }

    @Override
    synchronized protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Subtracting the bounds' center corrects for the glyph box sitting above the baseline;
        // e.g. a 200x40 view with bounds centerX 50 and centerY -6 draws at (50, 26).
        int x = getWidth() / 2 - bounds.centerX();
        int y = getHeight() / 2 - bounds.centerY();
        canvas.drawText(text, x, y, paint);
    }

    synchronized public void setText(String text) {
        this.text = text;
        // postInvalidate lets callers off the UI thread trigger the redraw.
        postInvalidate();
    }

    public void setTextColor(int color) {
        this.paint.setColor(color);
        postInvalidate();
    }
}
