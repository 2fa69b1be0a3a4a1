// Stand-in for ML Kit's TextRecognizer (com.google.mlkit.vision.text), which no registry here
// serves. It reads the text for real by handing the bitmap to Tesseract (Debian's libtesseract5
// and its tesseract-ocr-<language> data, driven through the tess4j jar), on a background thread
// like ML Kit, and gives it as ML Kit's Text: a block per Tesseract block, then lines, words and
// characters with their boxes, confidences (Tesseract's 0-100 as 0-1) and word angles.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.CompletableFuture;

public final class TextRecognizer {
    private final String languages;

    TextRecognizer(final String languages) {
        this.languages = languages;
    }

    public Task<Text> process(final InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        if (image.getRotationDegrees() != 0) {
            final Matrix matrix = new Matrix();
            matrix.postRotate(image.getRotationDegrees());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] colors = new int[width * height];
        bitmap.getPixels(colors, 0, width, 0, 0, width, height);
        // R, G, B, A bytes per pixel, as Tesseract takes 4 bytes a pixel.
        final ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
        for (final int color : colors) {
            pixels.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) (color >>> 24));
        }
        pixels.rewind();
        return new Task<>(CompletableFuture.supplyAsync(() -> read(pixels, width, height)));
    }

    private Text read(final ByteBuffer pixels, final int width, final int height) {
        final TessAPI api = TessAPI.INSTANCE;
        final ITessAPI.TessBaseAPI handle = api.TessBaseAPICreate();
        try {
            // A null data path lets Tesseract use TESSDATA_PREFIX or its installed tessdata.
            if (api.TessBaseAPIInit3(handle, null, this.languages) != 0) {
                throw new IllegalStateException("no Tesseract data for " + this.languages);
            }
            api.TessBaseAPISetImage(handle, pixels, width, height, 4, width * 4);
            if (api.TessBaseAPIRecognize(handle, null) != 0) {
                throw new IllegalStateException("Tesseract failed");
            }
            final Text text = new Text();
            final ITessAPI.TessResultIterator results = api.TessBaseAPIGetIterator(handle);
            if (results == null) {
                return text;
            }
            final ITessAPI.TessPageIterator page = api.TessResultIteratorGetPageIterator(results);
            Text.TextBlock block = null;
            Text.Line line = null;
            Text.Element element = null;
            do {
                final String symbolText = textAt(api, results, ITessAPI.TessPageIteratorLevel.RIL_SYMBOL);
                if (symbolText == null) {
                    continue;
                }
                if (block == null || api.TessPageIteratorIsAtBeginningOf(page, ITessAPI.TessPageIteratorLevel.RIL_BLOCK) != 0) {
                    block = new Text.TextBlock();
                    text.blocks.add(block);
                    line = null;
                }
                if (line == null || api.TessPageIteratorIsAtBeginningOf(page, ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE) != 0) {
                    line = new Text.Line(api.TessResultIteratorConfidence(results, ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE) / 100F);
                    block.lines.add(line);
                    element = null;
                }
                if (element == null || api.TessPageIteratorIsAtBeginningOf(page, ITessAPI.TessPageIteratorLevel.RIL_WORD) != 0) {
                    final int[] base = edges(api, page, ITessAPI.TessPageIteratorLevel.RIL_WORD, true);
                    final float angle = (float) Math.toDegrees(Math.atan2(base[3] - base[1], base[2] - base[0]));
                    element = new Text.Element(textAt(api, results, ITessAPI.TessPageIteratorLevel.RIL_WORD),
                            boxAt(api, page, ITessAPI.TessPageIteratorLevel.RIL_WORD),
                            api.TessResultIteratorConfidence(results, ITessAPI.TessPageIteratorLevel.RIL_WORD) / 100F, angle);
                    line.elements.add(element);
                }
                element.symbols.add(new Text.Symbol(boxAt(api, page, ITessAPI.TessPageIteratorLevel.RIL_SYMBOL),
                        api.TessResultIteratorConfidence(results, ITessAPI.TessPageIteratorLevel.RIL_SYMBOL) / 100F));
            } while (api.TessPageIteratorNext(page, ITessAPI.TessPageIteratorLevel.RIL_SYMBOL) != 0);
            api.TessResultIteratorDelete(results);
            return text;
        } finally {
            api.TessBaseAPIEnd(handle);
            api.TessBaseAPIDelete(handle);
        }
    }

    private static String textAt(final TessAPI api, final ITessAPI.TessResultIterator results, final int level) {
        final Pointer pointer = api.TessResultIteratorGetUTF8Text(results, level);
        if (pointer == null) {
            return null;
        }
        final String text = pointer.getString(0, "UTF-8").trim();
        api.TessDeleteText(pointer);
        return text;
    }

    private static Rect boxAt(final TessAPI api, final ITessAPI.TessPageIterator page, final int level) {
        final int[] box = edges(api, page, level, false);
        return new Rect(box[0], box[1], box[2], box[3]);
    }

    // The element's box (left, top, right, bottom) or its baseline (x1, y1, x2, y2).
    private static int[] edges(final TessAPI api, final ITessAPI.TessPageIterator page, final int level, final boolean baseline) {
        final IntBuffer[] v = {IntBuffer.allocate(1), IntBuffer.allocate(1), IntBuffer.allocate(1), IntBuffer.allocate(1)};
        if (baseline) {
            api.TessPageIteratorBaseline(page, level, v[0], v[1], v[2], v[3]);
        } else {
            api.TessPageIteratorBoundingBox(page, level, v[0], v[1], v[2], v[3]);
        }
        return new int[] {v[0].get(0), v[1].get(0), v[2].get(0), v[3].get(0)};
    }

    public void close() {
    }
}
