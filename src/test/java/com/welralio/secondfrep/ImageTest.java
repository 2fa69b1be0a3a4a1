package com.welralio.secondfrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.IntBuffer;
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

    // --- Finding a template image on a screenshot ---

    // A 40x30 icon: a blue frame with a white left edge, a red disc and a yellow bar. With masked
    // set, the frame is left out and all outside the disc is transparent, as a capture cut to a
    // round shape.
    private static Bitmap icon(final boolean masked) {
        final Bitmap icon = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(icon);
        final Paint paint = new Paint();
        paint.setAntiAlias(false);
        if (!masked) {
            canvas.drawColor(0xFF2040C0);
            paint.setColor(Color.WHITE);
            canvas.drawRect(0, 0, 1, 30, paint);
        }
        paint.setColor(0xFFE02020);
        canvas.drawCircle(20, 15, 14, paint);
        paint.setColor(0xFFF0E020);
        canvas.drawRect(8, 12, 32, 18, paint);
        return icon;
    }

    // A 320x240 screen: a grey ramp with a few dark stripes, and the icon pasted at each point.
    private static Bitmap screen(final Bitmap icon, final Point... at) {
        final Bitmap screen = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(screen);
        final Paint paint = new Paint();
        for (int x = 0; x < 320; x++) {
            paint.setColor(Color.rgb(100 + x / 3, 140, 200 - x / 4));
            canvas.drawRect(x, 0, x + 1, 240, paint);
        }
        paint.setColor(0xFF303030);
        for (int y = 20; y < 240; y += 50) {
            canvas.drawRect(0, y, 320, y + 6, paint);
        }
        for (final Point p : at) {
            canvas.drawBitmap(icon, p.x, p.y, null);
        }
        return screen;
    }

    private static Selections.AppRef capturedAt(final int x, final int y) {
        final Selections.AppRef ref = new Selections.AppRef();
        ref.xLeft = x;
        ref.yTop = y;
        ref.width = 40;
        ref.height = 30;
        return ref;
    }

    private static ControlTable.Control matchAction(final int flag, final int similarity) {
        final ControlTable.Control action = new ControlTable.Control();
        action.type = 1;
        action.flag = flag;
        action.fromIndex = similarity;
        return action;
    }

    private static TaskMonitor monitor() {
        return new TaskMonitor(RuntimeEnvironment.getApplication());
    }

    @Test
    public void findsTheTemplateOnTheScreenshot() {
        final Bitmap icon = icon(false);
        final Bitmap screen = screen(icon, new Point(137, 91));
        // The capture as the step stores it (PNG bytes), decoded into the template.
        final Selections.AppRef ref = capturedAt(10, 10);
        ref.data = FileUtils.toPngBytes(icon);
        final DecodedImage image = ImageDecoder.decode(ref);
        final IntBuffer pixels = FileUtils.getPixelBuffer(image.bitmap);
        final ControlTable.Control action = matchAction(0, 98);
        assertEquals(new Point(137, 91), TemplateMatcher.findMatchPoint(screen, ref, action, image, pixels, null, null, monitor(), 0));
        assertEquals(new Point(137, 91), TemplateMatcher.findMatchPointFast(screen, 1, ref, action, image, pixels, null, null, monitor(), 0));
        assertTrue(TemplateMatcher.matchesTemplate(screen, 1, capturedAt(137, 91), action, image, pixels, monitor()));
    }

    @Test
    public void findsNothingWhereTheTemplateIsNot() {
        final Bitmap icon = icon(false);
        final Bitmap screen = screen(icon);
        final DecodedImage image = new DecodedImage(icon);
        final IntBuffer pixels = FileUtils.getPixelBuffer(icon);
        final ControlTable.Control action = matchAction(0, 98);
        assertNull(TemplateMatcher.findMatchPoint(screen, capturedAt(10, 10), action, image, pixels, null, null, monitor(), 0));
        assertNull(TemplateMatcher.findMatchPointFast(screen, 1, capturedAt(10, 10), action, image, pixels, null, null, monitor(), 0));
        assertFalse(TemplateMatcher.matchesTemplate(screen, 1, capturedAt(137, 91), action, image, pixels, monitor()));
        // Off by a pixel from where it is, the check fails too.
        final Bitmap shown = screen(icon, new Point(137, 91));
        assertFalse(TemplateMatcher.matchesTemplate(shown, 1, capturedAt(138, 91), action, image, pixels, monitor()));
        // A capture with no opaque pixel leaves nothing to search for: the step fails and says why.
        final Bitmap blank = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        final TaskMonitor monitor = monitor();
        assertNull(TemplateMatcher.findMatchPoint(shown, capturedAt(10, 10), action, new DecodedImage(blank),
                FileUtils.getPixelBuffer(blank), "step 3", null, monitor, 0));
        assertTrue(monitor.failed);
        assertEquals(R.string.match_no_line, monitor.errorId);
    }

    @Test
    public void transparentTemplatePixelsAreIgnored() {
        final Bitmap icon = icon(true);
        final Bitmap screen = screen(icon, new Point(203, 150));
        final DecodedImage image = new DecodedImage(icon);
        final IntBuffer pixels = FileUtils.getPixelBuffer(icon);
        final ControlTable.Control action = matchAction(0, 98);
        assertEquals(new Point(203, 150), TemplateMatcher.findMatchPoint(screen, capturedAt(10, 10), action, image, pixels, null, null, monitor(), 0));
        assertEquals(new Point(203, 150), TemplateMatcher.findMatchPointFast(screen, 1, capturedAt(10, 10), action, image, pixels, null, null, monitor(), 0));
        assertTrue(TemplateMatcher.matchesTemplate(screen, 1, capturedAt(203, 150), action, image, pixels, monitor()));
    }

    @Test
    public void theCheckToleratesSmallChangesAsTheStepAllows() {
        // The icon in place with a 3x3 dot painted over it (9 of 1200 pixels).
        final Bitmap icon = icon(false);
        final Bitmap screen = screen(icon, new Point(137, 91));
        final Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        new Canvas(screen).drawRect(150, 100, 153, 103, paint);
        final DecodedImage image = new DecodedImage(icon);
        final IntBuffer pixels = FileUtils.getPixelBuffer(icon);
        final Selections.AppRef at = capturedAt(137, 91);
        assertFalse(TemplateMatcher.matchesTemplate(screen, 1, at, matchAction(0, 98), image, pixels, monitor()));
        // Flag 16 counts differing pixels: at most 2% of them here.
        final ControlTable.Control counted = matchAction(16, 98);
        counted.toIndex = 100;
        assertTrue(TemplateMatcher.matchesTemplate(screen, 1, at, counted, image, pixels, monitor()));
        counted.fromIndex = 100;
        assertFalse(TemplateMatcher.matchesTemplate(screen, 1, at, counted, image, pixels, monitor()));
        // Flag 32 weighs the colour differences: at most 2% of the weight, and 1% in whole percent.
        final ControlTable.Control weighed = matchAction(32, 98);
        weighed.toIndex = 1;
        assertTrue(TemplateMatcher.matchesTemplate(screen, 1, at, weighed, image, pixels, monitor()));
        weighed.fromIndex = 100;
        assertFalse(TemplateMatcher.matchesTemplate(screen, 1, at, weighed, image, pixels, monitor()));
    }

    @Test
    public void alignmentPicksAmongSeveralMatches() {
        final Bitmap icon = icon(false);
        final Bitmap screen = screen(icon, new Point(0, 0), new Point(250, 180));
        final DecodedImage image = new DecodedImage(icon);
        final IntBuffer pixels = FileUtils.getPixelBuffer(icon);
        final ControlTable.Control action = matchAction(0, 98);
        // The first in reading order, even in the very corner; then the rightmost, the lowest.
        assertEquals(new Point(0, 0), TemplateMatcher.findMatchPoint(screen, capturedAt(10, 10), action, image, pixels, null, null, monitor(), 0));
        assertEquals(new Point(250, 180), TemplateMatcher.findMatchPoint(screen, capturedAt(10, 10), action, image, pixels, null, null, monitor(), 0x2000));
        assertEquals(new Point(250, 180), TemplateMatcher.findMatchPointFast(screen, 1, capturedAt(10, 10), action, image, pixels, null, null, monitor(), 0x8000));
        // Only inside the search rectangle.
        assertEquals(new Point(250, 180), TemplateMatcher.findMatchPoint(screen, capturedAt(10, 10), action, image, pixels, null, new Rect(100, 100, 320, 240), monitor(), 0));
    }

    @Test
    public void cornerMatchingFindsTheTemplate() {
        // The template is cut from a screenshot around the icon, as a capture is.
        final Bitmap icon = icon(false);
        final Bitmap screen = screen(icon, new Point(61, 172));
        final Bitmap capture = Bitmap.createBitmap(screen, 55, 166, 52, 42);
        final DecodedImage image = new DecodedImage(capture);
        final IntBuffer pixels = FileUtils.getPixelBuffer(capture);
        final Selections.AppRef ref = capturedAt(55, 166);
        ref.width = 52;
        ref.height = 42;
        assertEquals(new Point(55, 166), TemplateMatcher.findMatchPointFast(screen, 1, ref, matchAction(32, 90), image, pixels, null, null, monitor(), 0));
        assertNull(TemplateMatcher.findMatchPointFast(screen(icon), 1, ref, matchAction(32, 90), image, pixels, null, null, monitor(), 0));
    }

    // --- Reading digits with the built-in recogniser ---

    // Reads the digits drawn in colour on background at (60, 100) with the step's settings, from
    // a capture just around them, as a run of the step does.
    private static OcrRecognizer.OcrParam readDigits(final String digits, final int color, final int background,
                                                     final ControlTable.Control step) {
        final Bitmap screen = Bitmap.createBitmap(400, 160, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(screen);
        canvas.drawColor(background);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(48);
        canvas.drawText(digits, 60, 100, paint);
        final Rect bounds = new Rect();
        paint.getTextBounds("0123456789", 0, 10, bounds);
        final Selections.AppRef capture = new Selections.AppRef();
        capture.xLeft = 60 + bounds.left - 4;
        capture.yTop = 100 + bounds.top - 4;
        capture.width = (int) paint.measureText(digits) + 8;
        capture.height = bounds.height() + 8;
        final DecodedImage stored = new DecodedImage(Bitmap.createBitmap(screen, capture.xLeft, capture.yTop, capture.width, capture.height));
        return OcrRecognizer.recognizeBitmap(screen, 1, capture, step, stored,
                RuntimeEnvironment.getApplication().getResources(), monitor(), false);
    }

    @Test
    public void readsDigitsWithTheBuiltInRecogniser() {
        final ControlTable.Control step = new ControlTable.Control();
        step.type = 20;
        final OcrRecognizer.OcrParam read = readDigits("12:05", Color.BLACK, Color.WHITE, step);
        assertEquals("12:05", read.text);
        // The step's separator rule: colons dropped.
        step.flag = 0x1000;
        assertTrue(OcrRecognizer.normalizeText(read, step));
        assertEquals("1205", read.text);
    }

    @Test
    public void digitReadingFollowsTheStepSettings() {
        final ControlTable.Control step = new ControlTable.Control();
        step.type = 20;
        // By the distance to a key colour, on a coloured background. (The colours have equal red
        // and blue: Robolectric's bitmaps keep them in the other order in memory than Android's.)
        step.reservedInt = 0xFF00C000;
        assertEquals("4096", readDigits("4096", 0xFF00C000, 0xFF600060, step).text);
        // From the right, only as many digits as asked.
        step.reservedInt = 0;
        step.flag = 8;
        step.setKeyValue("digits:", "2");
        assertEquals("96", readDigits("4096", Color.BLACK, Color.WHITE, step).text);
        // A font style that no template has leaves nothing to read with.
        step.flag = 0x1000000;
        assertNull(readDigits("4096", Color.BLACK, Color.WHITE, step));
    }

    @Test
    public void normalizeTextRewritesSeparators() {
        final String[][] cases = {
                {"256", "1,234.5", "12345"}, {"512", "1.5", "1,5"}, {"768", "1,5", "1.5"},
                {"1024", "1,234.5", "1234.5"}, {"1024", "12.", "12."},
                {"4096", "12:30;5", "12305"}, {"8192", "12:30", "12;30"}, {"12288", "12;30", "12:30"},
                {"0", "7,5", "7,5"}};
        final ControlTable.Control step = new ControlTable.Control();
        for (final String[] c : cases) {
            step.flag = Integer.parseInt(c[0]);
            final OcrRecognizer.OcrParam param = new OcrRecognizer.OcrParam();
            param.text = c[1];
            assertTrue(OcrRecognizer.normalizeText(param, step));
            assertEquals(c[0], c[2], param.text);
        }
        final OcrRecognizer.OcrParam empty = new OcrRecognizer.OcrParam();
        empty.text = ".";
        step.flag = 256;
        assertFalse(OcrRecognizer.normalizeText(empty, step));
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
