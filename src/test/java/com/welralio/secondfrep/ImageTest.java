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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {

    private static Bitmap drawText(final String text, final Typeface typeface, final float size, final int width, final int height, final float x, final float y) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        canvas.drawText(text, x, y, paint);
        return bitmap;
    }

    @Test
    public void readsWordsWithTheMlOcrPath() {
        final Bitmap screen = drawText("Start the macro now", Typeface.DEFAULT, 40, 600, 200, 40, 110);
        final OcrSearchHelper helper = new OcrSearchHelper(0);
        final int count = helper.recognizeBitmap(screen, 0, null, 0f, 0f, 0, 0, null);
        System.out.println(helper.texts + " " + helper.boxes + " " + helper.confidences + " " + helper.text);
        assertEquals(4, count);
    }
}
