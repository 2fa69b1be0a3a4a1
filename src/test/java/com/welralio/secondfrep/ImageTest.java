package com.welralio.secondfrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/**
 * Image matching and the two text readers, on pictures the tests draw: a shape pasted into a
 * larger screen, and digits and words drawn with Android's own font.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {

    // A white screen with text drawn in black at (x, y) (baseline), turned by degrees about that point.
    private static Bitmap screenWithText(final String text, final float size, final int width, final int height,
                                         final float x, final float y, final float degrees) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(size);
        canvas.rotate(degrees, x, y);
        canvas.drawText(text, x, y, paint);
        return bitmap;
    }

    // --- Reading text with the ML OCR path (ML Kit's place taken by Tesseract) ---

    @Test
    public void mlOcrReadsTheWordsWithTheirBoxesAndConfidences() {
        final Bitmap screen = screenWithText("Start the macro now", 40, 600, 200, 40, 110, 0);
        final OcrSearchHelper helper = new OcrSearchHelper(0);
        assertEquals(4, helper.recognizeBitmap(screen, 0, null, 0.5f, 0.5f, 10, 0, null));
        assertEquals(Arrays.asList("Start", "the", "macro", "now"), helper.texts);
        assertEquals("Start the macro now", helper.text);
        // Each box holds its word: on the baseline row, left to right from x 40.
        final Rect first = helper.boxes.get(0);
        assertTrue(first.toString(), Math.abs(first.left - 40) <= 4 && first.bottom >= 106 && first.bottom <= 112);
        for (int i = 1; i < 4; i++) {
            assertTrue(helper.boxes.get(i).left > helper.boxes.get(i - 1).right);
        }
        // Confidences in percent, as the OCR editor shows them.
        for (final int confidence : helper.confidences) {
            assertTrue("confidence " + confidence, confidence > 50 && confidence <= 100);
        }
        // The box nearest a chosen side: the rightmost word for "right", the first for "left".
        assertEquals(3, helper.findNearestBox(0x2000, 600, 200, null));
        assertEquals(0, helper.findNearestBox(0x1000, 600, 200, null));
    }

    @Test
    public void mlOcrFindsSearchTextInATurnedCropAndGivesItsScreenBox() {
        // Text running upwards from (150, 500); the crop around it is turned a quarter clockwise
        // for reading, and the box comes back in screen coordinates.
        final Bitmap screen = screenWithText("Wait for OK button", 40, 300, 600, 150, 500, -90);
        final Paint paint = new Paint();
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(40);
        final int okBottom = 500 - (int) paint.measureText("Wait for ");
        final int okTop = okBottom - (int) paint.measureText("OK");
        final OcrSearchHelper helper = new OcrSearchHelper(0);
        final Rect crop = new Rect(90, 50, 200, 560);
        assertEquals(1, helper.recognizeWithSearch(screen, 1, crop, 0f, 0f, 0, 0, "OK", null, false));
        assertEquals("OK", helper.getMatchText(0));
        assertEquals("Wait for OK button", helper.lines.get(0));
        final Rect box = helper.getRect(0);
        assertTrue(box.toString(), Math.abs(box.top - okTop) <= 4 && Math.abs(box.bottom - okBottom) <= 4
                && box.left >= 110 && box.right <= 152);
        // A regular expression gives its group.
        assertEquals(1, helper.recognizeWithSearch(screen, 1, crop, 0f, 0f, 0, 0, "for (\\w+)", null, true));
        assertEquals("OK", helper.getMatchText(0));
        assertEquals(box, helper.getRect(0));
    }

    @Test
    public void mlOcrSearchReportsTextNotFoundAndBadPatterns() {
        final Bitmap screen = screenWithText("Score 1200", 40, 400, 120, 20, 80, 0);
        final OcrSearchHelper helper = new OcrSearchHelper(0);
        assertEquals(0, helper.recognizeWithSearch(screen, 0, null, 0f, 0f, 0, 0, "Level", null, false));
        assertTrue(helper.texts.isEmpty() && helper.boxes.isEmpty());
        assertEquals("Score 1200", helper.text);
        // A pattern that is no regular expression, and a blank one, are refused.
        assertEquals(-2, helper.recognizeWithSearch(screen, 0, null, 0f, 0f, 0, 0, "([", null, true));
        assertEquals(-2, helper.recognizeWithSearch(screen, 0, null, 0f, 0f, 0, 0, "  ", null, false));
        // Words holding the rejected text are left out of a plain read.
        assertEquals(1, helper.recognizeBitmap(screen, 0, null, 0f, 0f, 0, 0, "Sco"));
        assertEquals("1200", helper.getMatchText(0));
    }
}
