/*
 * Reports a size for each cache entry, with the formula picked by the mode given at construction.
 * Mode 0 reads a DecodedImage value and any other mode a Bitmap value; both count row bytes times
 * height. The first constructor argument goes to the superclass unchanged.
 */
package com.welralio.secondfrep;

import android.graphics.Bitmap;

public final class BitmapSizer extends SizedCache {

    public final int mode;

    public BitmapSizer(int i, int i2) {
        super(i);
        this.mode = i2;
    }

    // Mode 0 sizes decoded images, any other mode plain bitmaps
    @Override
    public final int sizeOf(Object obj, Object obj2) {
        switch (mode) {
            case 0:
                String str = (String) obj;
                DecodedImage reduceImage = (DecodedImage) obj2;
                // A null DecodedImage counts 0 and one without a bitmap counts 4, so only the
                // mode-0 branch handles missing data.
                if (reduceImage == null) {
                    return 0;
                }
                if (reduceImage.bitmap == null) {
                    return 4;
                }
                // Example: a bitmap with 400 row bytes and 100 rows gives 40000.
                return reduceImage.bitmap.getRowBytes() * reduceImage.bitmap.getHeight();
            default:
                String str2 = (String) obj;
                Bitmap bitmap = (Bitmap) obj2;
                int rowBytes = bitmap.getRowBytes();
                return bitmap.getHeight() * rowBytes;
        }
    }
}
