/*
 * Draws a cursor into a real bitmap and checks by pixel that it fills only its own column.
 */
package com.cysatix.obdcarcontrol.terminal;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintRendererTest {
    @Test
    public void cursorStandsInItsColumnOnAnyRow() {
        PaintRenderer renderer = new PaintRenderer(20, 0xff00ff00, 0xff000000);
        Bitmap bitmap = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        float width = renderer.getCharacterWidth();
        renderer.drawCursor(new Canvas(bitmap), 0, 50, 3, 2, true, false);
        // Column 3 spans 3 to 4 character widths, so 3.5 widths is its middle and 5.5 widths lies
        // in column 5, which is not drawn.
        assertEquals(0xff00ff00, bitmap.getPixel((int) (3.5f * width), 48));
        assertEquals(0, bitmap.getPixel((int) (5.5f * width), 48));
    }
}
