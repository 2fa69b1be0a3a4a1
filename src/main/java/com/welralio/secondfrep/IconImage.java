/*
 * Holds an icon drawable with an optional transform matrix and a rotation flag, and applyTo shows
 * it in an ImageView. The Drawable constructor sets no matrix and no rotation. The Bitmap
 * constructor wraps the bitmap in a BitmapDrawable, sets rotated in every case, and builds a
 * matrix only when n > 0.
 */
package com.welralio.secondfrep;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public final class IconImage {
    public final Drawable drawable;
    public final Matrix matrix;
    public final boolean rotated;
    public final String name;

    public IconImage(final Drawable drawable, final String name) {
        super();
        this.drawable = drawable;
        this.name = name;
        this.matrix = null;
        this.rotated = false;
    }

    public IconImage(final Bitmap bitmap, final Resources resources, final String name, final int n) {
        super();
        this.drawable = new BitmapDrawable(resources, bitmap);
        Matrix matrix = null;
        if (n > 0) {
            // center the bitmap, double its size and move the center to (n, n)
            final float width = bitmap.getWidth();
            final float height = bitmap.getHeight();
            matrix = new Matrix();
            matrix.postTranslate(-width / 2.0F, -height / 2.0F);
            matrix.postScale(2.0F, 2.0F);
            // Example: a 20x10 bitmap with n = 24 is shifted to (-10,-5)..(10,5), scaled to
            // (-20,-10)..(20,10), then moved to (4,14)..(44,34), which is centred on (24,24).
            final float offset = n;
            matrix.postTranslate(offset, offset);
        }
        this.name = name;
        this.matrix = matrix;
        this.rotated = true;
    }

    public final void applyTo(final ImageView imageView, final int n) {
        final ImageView.ScaleType center_INSIDE = ImageView.ScaleType.CENTER_INSIDE;
        imageView.setImageDrawable(this.drawable);
        if (this.matrix != null) {
            // ImageView only uses the image matrix under ScaleType.MATRIX, so the scale type must
            // be switched here or the matrix would be ignored.
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setImageMatrix(this.matrix);
        }
        else {
            imageView.setScaleType(center_INSIDE);
        }
        if (this.rotated) {
            // Bitmap icons are rotated by the negative of the degrees that FileUtils gives for n.
            // Drawable icons are reset to 0, so a rotation left on a reused view does not remain.
            imageView.setRotation(-FileUtils.rotationToDegrees(n));
        }
        else {
            imageView.setRotation(0.0F);
        }
    }

    @Override
    public final String toString() {
        return "IconImage:" + this.name;
    }
}
