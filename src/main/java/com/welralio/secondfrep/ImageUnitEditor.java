package com.welralio.secondfrep;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * The part that the image, classic OCR and ML OCR editors share: the step's capture (an image
 * cut from a picture and kept in the database), its preview, and the buttons that capture it
 * again, mark its area, test it on pictures and save it to a file.
 */
public abstract class ImageUnitEditor extends UnitEditorControl {
    public Selections.AppRef selectedApp = null;
    public ImageView preview = null;

    public ImageUnitEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        this.preview = findViewById(R.id.unit_preview);
        final int[] buttons = {R.id.unit_capture, R.id.unit_area, R.id.unit_test, R.id.unit_files, R.id.unit_path};
        for (int id : buttons) {
            final View button = findViewById(id);
            if (button != null) button.setOnClickListener(this);
        }
        super.onFinishInflate();
    }

    /** Loads the step's capture with its bytes when the editor takes a step. */
    @Override
    public void applyUnitOption(AppEntry owner, AppEntry refer, IconImage icon) {
        super.applyUnitOption(owner, refer, icon);
        this.selectedApp = null;
        final FrepSession session = this.state != null ? this.state.fragment.getSession() : null;
        if (this.varState != null && this.varState.imgId > 0 && session != null) {
            final boolean wasOpen = session.opened;
            if (wasOpen || session.ensureOpen(500)) {
                final Selections.AppRef ref = new Selections.AppRef();
                if (session.loadImageWithData(ref, this.varState.imgId)) {
                    this.selectedApp = ref;
                }
                if (!wasOpen) session.endOperation();
            }
        }
        updateCapture(false, null, null);
    }

    /**
     * Takes a new capture (or keeps the one there with null) and shows it, or the given bitmap;
     * changed marks the step changed.
     */
    public final void updateCapture(boolean changed, Selections.AppRef capture, Bitmap bitmap) {
        if (capture != null) {
            this.selectedApp = capture;
        }
        Bitmap shown = bitmap;
        if (shown == null && this.selectedApp != null && this.selectedApp.data != null) {
            final DecodedImage image = FrepSession.decodeBitmap(0, 0, this.selectedApp, false);
            shown = image != null ? image.bitmap : null;
        }
        if (this.preview != null) {
            if (shown != null) {
                this.preview.setImageBitmap(shown);
            } else {
                this.preview.setImageResource(R.drawable.ic_no_capture);
            }
        }
        if (changed && this.varState != null) {
            setMemoryControlChanged(true);
        }
    }

    /** Whether rect covers the whole capture, so that no part of it needs storing. */
    public final boolean isWholeArea(Rect rect) {
        if (this.selectedApp == null) return true;
        return rect.left <= 0 && rect.top <= 0 && rect.right >= this.selectedApp.width && rect.bottom >= this.selectedApp.height;
    }

    /**
     * Saves the capture (or, with capture false, the picture of "imagepath:" when there is one)
     * as a PNG file, or a BMP file for a ".bmp" name, in dir.
     */
    public final void saveImageTo(boolean capture, StorageEntry dir, String name) {
        final Context context = getContext().getApplicationContext();
        Bitmap bitmap = null;
        final String path = this.varState != null ? this.varState.readKey("imagepath:") : null;
        if (!capture && path != null && path.length() > 0) {
            final DecodedImage picture = StorageEntry.loadBitmap(context, StorageLocation.fromPath(path), 0, 0, 0, false);
            bitmap = picture != null ? picture.bitmap : null;
        }
        if (bitmap == null && this.selectedApp != null) {
            final DecodedImage image = ImageDecoder.decode(this.selectedApp);
            bitmap = image != null ? image.bitmap : null;
        }
        final StorageEntry saved = bitmap == null || dir == null ? null
                : name.endsWith(".bmp") ? StorageEntry.saveBmp(context, bitmap, dir, name)
                : StorageEntry.savePng(context, bitmap, dir, name);
        if (this.state != null) {
            this.state.fragment.showSnackbar(null, saved != null ? R.string.image_saved : R.string.image_save_failed,
                    saved != null ? 0 : R.color.warn1);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (this.state == null || (id != R.id.unit_capture && id != R.id.unit_area && id != R.id.unit_test
                && id != R.id.unit_files && id != R.id.unit_path)) {
            super.onClick(v);
            return;
        }
        final ActionMenuFragment fragment = this.state.fragment;
        if (fragment.allowBack) return;
        if (id == R.id.unit_capture) {
            fragment.startCapture(this.varState);
        } else if (id == R.id.unit_area) {
            fragment.editImageRect();
        } else if (id == R.id.unit_test) {
            fragment.startTest();
        } else if (id == R.id.unit_files) {
            fragment.openFileSheet(ActionMenuFragment.SHEET_SAVE);
        } else {
            fragment.openFileSheet(ActionMenuFragment.SHEET_IMAGE_PATH);
        }
    }
}
