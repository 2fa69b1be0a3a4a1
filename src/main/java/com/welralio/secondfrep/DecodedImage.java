/*
 * Holds a possibly downscaled bitmap together with its downscale factor and a timestamp, and maps
 * rectangles given in full-size coordinates onto the bitmap's pixel grid. The size getters return
 * 0 when there is no bitmap, and the scaled variants multiply by the factor to give full-size
 * dimensions again.
 */
package com.welralio.secondfrep;

import android.graphics.Bitmap;
import android.graphics.Rect;

public final class DecodedImage {
    public Bitmap bitmap;
    // downscale factor of the bitmap
    public int scale = 1;
    public long timestamp = 0;

    public final void updateRect(final Rect dst, /*in*/final Rect src) {
        // dst is left unchanged when scale is 0 or negative, since fitRectToScale then returns
        // false; that result is dropped here.
        fitRectToScale(scale, dst, src);
    }

    /*
     * Copies src into dst divided by div, moving each edge to the next cell
     * when its remainder is past half a cell, and keeps dst at least 1x1.
     * Returns false without touching dst if div <= 0 or src is null.
     */
    public static boolean fitRectToScale(int div, Rect dst, /*in*/Rect src) {
        if (div <= 0 || null == src) return false;

        dst.set(src);

        if (div > 1) {
            dst.left /= div;
            dst.top /= div;
            dst.right /= div;
            dst.bottom /= div;
            // mod is half a cell rounded up; with div 4, mod is 2, so a left edge moves up when
            // its remainder is 3 and a right edge when its remainder is 2 or more.
            final int mod = (div + 1) / 2;

            // An axis whose source span is div or less skips rounding and keeps plain truncated
            // division; src (5,0,14,4) with div 4 gives left 1 (remainder 1 stays) and right 4
            // (14/4 is 3, remainder 2 moves it up), while the height of 4 skips rounding.
            if (src.width() > div) {
                if (src.left % div > div - mod) dst.left += 1;
                if (src.right % div >= mod) dst.right += 1;
            }
            if (src.height() > div) {
                if (src.top % div > div - mod) dst.top += 1;
                if (src.bottom % div >= mod) dst.bottom += 1;
            }
            // Truncation can collapse a small rect, for example src (1,1,3,3) with div 4 gives
            // (0,0,0,0); these lines widen it to 1x1.
            if (dst.left >= dst.right) dst.right = dst.left + 1;
            if (dst.top >= dst.bottom) dst.bottom = dst.top + 1;
        }

        return true;
    }

    public final void clear() {
        // Fills the pixels with transparent colour and keeps the bitmap object itself.
        if (null != bitmap) bitmap.eraseColor(0);
    }

    public final int getWidth() {
        return null == bitmap ? 0 : bitmap.getWidth();
    }

    public final int getHeight() {
        return null == bitmap ? 0 : bitmap.getHeight();
    }

    public final int getScaledWidth() {
        // A scale of 0 or less counts as 1.
        return null == bitmap ? 0 :
                scale <= 0 ? bitmap.getWidth() : bitmap.getWidth() * scale;
    }

    public final int getScaledHeight() {
        return null == bitmap ? 0 :
                scale <= 0 ? bitmap.getHeight() : bitmap.getHeight() * scale;
    }

    public DecodedImage() {
        bitmap = null;
    }

    public DecodedImage(final Bitmap bitmap_) {
        bitmap = bitmap_;
    }

    public DecodedImage(final Bitmap bitmap_, final int scale_) {
        bitmap = bitmap_;
        scale = scale_;
    }

    @Override
    public String toString() {
        // A recycled bitmap is reported before its size or mutability is read.
        return
                null == bitmap ? "StrBitmap null" :
                bitmap.isRecycled() ? "StrBitmap recycled" :
                (
                ("StrBitmap [" + getWidth()
                        + "," + getHeight() + "]"
                ) + (
                        null == bitmap ? "" :
                            bitmap.isMutable() ? " mutable" : ""
                ) + (
                        scale <= 1 ? "" : " scale:x" + scale
                       + "=[" + getScaledWidth()
                       + "," + getScaledHeight() + "]"
                ));
    }
}
