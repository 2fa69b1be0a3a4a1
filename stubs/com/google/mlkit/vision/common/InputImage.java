// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common), which no registry here
// serves: a bitmap with its rotation, as handed to the text recogniser.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public final class InputImage {
    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(final Bitmap bitmap, final int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(final Bitmap bitmap, final int rotationDegrees) {
        return new InputImage(bitmap, rotationDegrees);
    }

    public Bitmap getBitmapInternal() {
        return this.bitmap;
    }

    public int getRotationDegrees() {
        return this.rotationDegrees;
    }
}
