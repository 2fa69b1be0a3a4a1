package com.welralio.secondfrep;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The area dialog: a picture on which a drag marks an area. Its OK captures the area (the cut
 * image and where it sits on the picture). The classic OCR and ML OCR dialogs are this dialog
 * with their own settings.
 */
public class DVEditRect extends RelativeLayout {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public AreaView imageView = null;
    public View contentView = null;
    public boolean collapsed = false;
    public boolean closed = false;
    public DecodedImage image = null;
    public PageModel.ImageInfo record = null;

    public DVEditRect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        this.imageView = findViewById(R.id.edit_area);
        this.contentView = findViewById(R.id.edit_settings);
        this.imageView.owner = this;
    }

    /** The picture to mark on, where it came from, and an area marked from the start (or null). */
    public void setImage(DecodedImage image, PageModel.ImageInfo record, Rect selection) {
        this.image = image;
        this.record = record;
        this.imageView.setBitmap(image.bitmap, selection);
        updateViews();
    }

    /** The marked area in picture pixels, or null when nothing is marked. */
    public final Rect getSelectedRect() {
        final Rect rect = this.imageView.selection;
        return rect == null || rect.isEmpty() ? null : new Rect(rect);
    }

    public final void selectAll() {
        if (this.image == null || this.image.bitmap == null) return;
        this.imageView.selection = new Rect(0, 0, this.image.bitmap.getWidth(), this.image.bitmap.getHeight());
        this.imageView.invalidate();
        onSelectionChanged(null);
    }

    public final void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        if (this.contentView != null) {
            this.contentView.setVisibility(collapsed ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The marked area as a capture: its place on the picture and its pixels as PNG. Without
     * precise, an area over 256 pixels wide or high is kept at half size.
     */
    public Selections.AppRef captureResult(boolean precise) {
        final Rect rect = getSelectedRect();
        if (rect == null || this.image == null || this.image.bitmap == null) return null;
        final Bitmap bitmap = this.image.bitmap;
        if (!rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) return null;
        if (rect.width() < 2 || rect.height() < 2) return null;
        final Selections.AppRef ref = new Selections.AppRef();
        ref.xLeft = rect.left;
        ref.yTop = rect.top;
        ref.width = rect.width();
        ref.height = rect.height();
        ref.timeStamp = System.currentTimeMillis();
        Bitmap part = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
        int scale = 1;
        if (!precise && (rect.width() > 256 || rect.height() > 256)) {
            scale = 2;
            part = Bitmap.createScaledBitmap(part, Math.max(1, rect.width() / 2), Math.max(1, rect.height() / 2), true);
        }
        if (this.record != null && this.record.filePath != null) {
            ref.refPath = this.record.filePath;
        }
        ref.setData(scale, FileUtils.toPngBytes(part));
        return ref;
    }

    /** The area changed; touch is a tap's small rect, or null for a drag. */
    public void onSelectionChanged(Rect touch) {
        updateViews();
    }

    /** Shows the size of the marked area. */
    public void updateViews() {
        final TextView info = findViewById(R.id.edit_rect_info);
        final Rect rect = getSelectedRect();
        if (info != null) {
            info.setText(rect == null ? getResources().getString(R.string.capture_mark_area)
                    : getResources().getString(R.string.capture_area_size, rect.left, rect.top, rect.width(), rect.height()));
        }
    }

    /**
     * The picture fitted into the view, the marked area over it (the rest under a mask of the
     * mask colour and alpha) and, for OCR, the boxes of the text read.
     */
    public static class AreaView extends View {
        public DVEditRect owner = null;
        public Bitmap bitmap = null;
        public Rect selection = null;
        public int maskColor = Color.BLACK;
        public int maskAlpha = AppSettings.maskAlpha;
        public ArrayList<Rect> boxes = new ArrayList<>();
        public final Matrix matrix = new Matrix();
        public final Matrix inverse = new Matrix();
        public final Paint paint = new Paint();
        public float downX;
        public float downY;
        public boolean dragged;

        public AreaView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public final void setBitmap(Bitmap bitmap, Rect selection) {
            this.bitmap = bitmap;
            this.selection = selection != null ? new Rect(selection) : null;
            requestLayout();
            invalidate();
        }

        /** Sets the mask; false when nothing changed and force is not set. */
        public final boolean applyMaskAlpha(int color, int alpha, boolean force) {
            final int rgb = color == 0 ? Color.BLACK : color;
            if (!force && rgb == this.maskColor && alpha == this.maskAlpha) return false;
            this.maskColor = rgb;
            this.maskAlpha = Math.max(0, Math.min(255, alpha));
            postInvalidate();
            return true;
        }

        /** The boxes of the text read, in picture pixels. */
        public final void showResult(DVEditMLOCR.OcrResult result) {
            this.boxes = new ArrayList<>();
            if (result != null) {
                if (result.rect != null) this.boxes.add(result.rect);
                if (result.excludeRects != null) this.boxes.addAll(result.excludeRects);
            }
            invalidate();
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            final int width = MeasureSpec.getSize(widthSpec);
            int height = width * 3 / 4;
            if (this.bitmap != null && this.bitmap.getWidth() > 0) {
                height = width * this.bitmap.getHeight() / this.bitmap.getWidth();
            }
            if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
                height = Math.min(height, MeasureSpec.getSize(heightSpec));
            }
            setMeasuredDimension(width, Math.max(1, height));
        }

        public final void updateMatrix() {
            this.matrix.reset();
            if (this.bitmap == null) return;
            this.matrix.setRectToRect(new RectF(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            this.matrix.invert(this.inverse);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (this.bitmap == null) return;
            updateMatrix();
            canvas.drawBitmap(this.bitmap, this.matrix, null);
            final RectF whole = new RectF(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
            this.matrix.mapRect(whole);
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(this.maskColor);
            this.paint.setAlpha(this.maskAlpha);
            if (this.selection == null) {
                canvas.drawRect(whole, this.paint);
                return;
            }
            final RectF sel = new RectF(this.selection);
            this.matrix.mapRect(sel);
            canvas.drawRect(whole.left, whole.top, whole.right, sel.top, this.paint);
            canvas.drawRect(whole.left, sel.bottom, whole.right, whole.bottom, this.paint);
            canvas.drawRect(whole.left, sel.top, sel.left, sel.bottom, this.paint);
            canvas.drawRect(sel.right, sel.top, whole.right, sel.bottom, this.paint);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(3);
            this.paint.setColor(0xFF20E020);
            canvas.drawRect(sel, this.paint);
            this.paint.setColor(0xFFFF8000);
            for (Rect box : this.boxes) {
                final RectF r = new RectF(box);
                this.matrix.mapRect(r);
                canvas.drawRect(r, this.paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (this.bitmap == null) return false;
            updateMatrix();
            final float[] p = {event.getX(), event.getY()};
            this.inverse.mapPoints(p);
            final int x = Math.max(0, Math.min(this.bitmap.getWidth(), Math.round(p[0])));
            final int y = Math.max(0, Math.min(this.bitmap.getHeight(), Math.round(p[1])));
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    this.downX = x;
                    this.downY = y;
                    this.dragged = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(x - this.downX) > 4 || Math.abs(y - this.downY) > 4) {
                        this.dragged = true;
                        this.selection = new Rect((int) Math.min(x, this.downX), (int) Math.min(y, this.downY),
                                (int) Math.max(x, this.downX), (int) Math.max(y, this.downY));
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (this.owner != null) {
                        this.owner.onSelectionChanged(this.dragged ? null : new Rect(x - 8, y - 8, x + 8, y + 8));
                    }
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }
    }
}
