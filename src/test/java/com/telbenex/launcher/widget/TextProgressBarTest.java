/*
 * Renders a TextProgressBar into a 400×60 bitmap under native graphics and checks its text pixel
 * by pixel. The default text must be white and centred, and other text must change the pixels.
 * Setting the downloading string must restore them, and setTextColor must replace white with the
 * new colour at the same centre.
 */
package com.telbenex.launcher.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import com.telbenex.launcher.theme.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextProgressBarTest {

    @Test
    public void drawsItsTextCentredInItsColour() {
        Context context = RuntimeEnvironment.getApplication();
        TextProgressBar bar = new TextProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 400, 60);

        // No setText has been called yet. The later sameAs check shows this default text equals
        // launcher_guide_downloading.
        Bitmap downloading = draw(bar);
        Rect white = bounds(downloading, Color.WHITE);
        // Allows 2 px around (200, 30), the centre of the 400×60 view.
        assertEquals(200, white.centerX(), 2);
        assertEquals(30, white.centerY(), 2);

        bar.setText("OK");
        assertFalse(draw(bar).sameAs(downloading));
        bar.setText(context.getString(R.string.launcher_guide_downloading));
        assertTrue(draw(bar).sameAs(downloading));

        bar.setTextColor(Color.RED);
        Bitmap red = draw(bar);
        // No white pixel is left, so the colour applies to all of the text. The red text's centre
        // must stay within 1 px of the white one.
        assertTrue(bounds(red, Color.WHITE).isEmpty());
        assertEquals(white.centerX(), bounds(red, Color.RED).centerX(), 1);
    }

    private static Bitmap draw(View view) {
        // Uses the laid-out size, so the view must be laid out first; a zero width would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static Rect bounds(Bitmap bitmap, int color) {
        Rect rect = new Rect();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // Alpha above 0x80 skips faint anti-aliased edges, and the mask compares only RGB.
                // For example, Color.WHITE, 0xFFFFFFFF, masks to 0xFFFFFF.
                if (Color.alpha(pixel) > 0x80 && (pixel & 0xFFFFFF) == (color & 0xFFFFFF)) {
                    // Union with an empty rect takes the pixel's rect, so an empty result means no
                    // pixel matched.
                    rect.union(new Rect(x, y, x + 1, y + 1));
                }
            }
        }
        return rect;
    }
}
