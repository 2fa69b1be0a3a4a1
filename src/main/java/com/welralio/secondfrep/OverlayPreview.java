package com.welralio.secondfrep;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Predicate;

/**
 * The player's picture strip: the macros of the current folder with their thumbnails (tap one to
 * make it the current macro), and while a macro plays the step it is on (focusedItem) between the
 * steps played (stackItems) and those to come (overlayItems). Pictures load off the main thread
 * through PreviewUpdateTask: step images through imageQueue, macro thumbnails ("*" + image id)
 * through extraQueue into extraCache.
 */
public final class OverlayPreview extends View {
    public static int instanceCount = 0;

    /** One picture of the strip: a step (id of its row) or a macro (id of its finger). */
    public static final class PreviewItem {
        public long id = -1L;
        public String label = "";
        public String key;
        public DecodedImage image;
        public ActionItem finger;

        public final long getId() {
            return this.id;
        }

        public final void setImage(DecodedImage image) {
            this.image = image;
        }
    }

    /** A row of pictures. */
    public static final class ItemRow extends ArrayList<PreviewItem> {
        /** Gives every item of id the image; true when one had that id. */
        public final boolean updateImage(long id, DecodedImage image) {
            boolean found = false;
            for (PreviewItem item : this) {
                if (item.id == id) {
                    item.setImage(image);
                    found = true;
                }
            }
            return found;
        }
    }

    public final ActivityContext player;
    public final FrepSession session;
    public final WindowManager windowManager;
    public final WindowManager.LayoutParams layoutParams;
    public final ArrayList<SearchEntry> imageQueue = new ArrayList<>();
    public final ArrayList<String> extraQueue = new ArrayList<>();
    public final HashMap<String, DecodedImage> extraCache = new HashMap<>();
    public final PreviewItem focusedItem = new PreviewItem();
    public final PreviewItem selectedItem = new PreviewItem();
    public final ItemRow previewItems = new ItemRow();
    public final ItemRow stackItems = new ItemRow();
    public final ItemRow overlayItems = new ItemRow();
    public final Point screenSize;
    public boolean showing = false;
    public boolean attached = false;
    public boolean layoutDirty = false;
    public boolean extrasEnabled = true;
    public int extraMode = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int cell;

    public OverlayPreview(ActivityContext player, FrepSession session) {
        super(player);
        instanceCount++;
        this.player = player;
        this.session = session;
        this.screenSize = DisplayUtil.getScreenSize(player);
        this.cell = Math.max(48, Math.min(this.screenSize.x, this.screenSize.y) / 6);
        this.windowManager = (WindowManager) player.getSystemService(android.content.Context.WINDOW_SERVICE);
        this.layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, this.cell * 2,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        this.layoutParams.gravity = Gravity.BOTTOM;
        this.paint.setTextSize(this.cell / 5f);
    }

    public final boolean canShow() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getContext());
    }

    public final void detachFromWindow() {
        synchronized (this) {
            if (this.attached) {
                try {
                    this.windowManager.removeViewImmediate(this);
                } catch (RuntimeException ignore) {
                }
                this.attached = false;
            }
        }
    }

    public final void requestRedraw() {
        postInvalidate();
    }

    /** Shows items (the macro list); the special items (skip) get no thumbnail. */
    public final void setItems(ArrayList<ActionItem> items, Predicate<Object> skip) {
        this.previewItems.clear();
        for (ActionItem finger : items) {
            final PreviewItem item = new PreviewItem();
            item.id = finger.fileId;
            item.label = finger.name;
            item.finger = skip.test(finger) ? null : finger;
            if (item.finger != null && finger.startPos > 0) {
                item.key = "*" + finger.startPos;
                synchronized (this.extraQueue) {
                    this.extraQueue.add(item.key);
                }
            }
            this.previewItems.add(item);
        }
        loadPictures();
    }

    /** Shows the step at index of group with the steps around it. */
    public final void showStep(StrokeGroup group, int index) {
        if (!this.showing) return;
        this.stackItems.clear();
        this.overlayItems.clear();
        for (int i = Math.max(0, index - 2); i < Math.min(group.rows.size(), index + 3); i++) {
            final SearchEntry e = group.getRow(i);
            if (e == null) continue;
            final PreviewItem item = i == index ? this.focusedItem : new PreviewItem();
            item.id = e.id;
            item.label = e.name;
            item.image = null;
            if (i < index) this.stackItems.add(item);
            else if (i > index) this.overlayItems.add(item);
            if (e.item != null && e.item.imgId > 0) {
                synchronized (this.imageQueue) {
                    this.imageQueue.add(e);
                }
            }
        }
        loadPictures();
    }

    private void loadPictures() {
        new Thread(new PreviewUpdateTask(this, 1), "FREPPREVIEW").start();
        requestRedraw();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.argb(Settings2.PanelSettings.fullBgAlpha, 0, 0, 0));
        int x = 0;
        for (PreviewItem item : this.previewItems) x = drawItem(canvas, item, x, 0, item.id == this.selectedItem.id);
        x = 0;
        for (PreviewItem item : this.stackItems) x = drawItem(canvas, item, x, this.cell, false);
        if (this.focusedItem.id >= 0 || this.focusedItem.label.length() > 0) x = drawItem(canvas, this.focusedItem, x, this.cell, true);
        for (PreviewItem item : this.overlayItems) x = drawItem(canvas, item, x, this.cell, false);
    }

    private int drawItem(Canvas canvas, PreviewItem item, int x, int y, boolean marked) {
        DecodedImage image = item.image;
        if (image == null && item.key != null) image = this.extraCache.get(item.key);
        final Rect box = new Rect(x + 4, y + 4, x + this.cell - 4, y + this.cell - 4);
        if (image != null && image.bitmap != null) {
            canvas.drawBitmap(image.bitmap, null, box, null);
        }
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(marked ? Color.YELLOW : Color.GRAY);
        canvas.drawRect(box, this.paint);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(Color.WHITE);
        canvas.drawText(item.label == null ? "" : item.label, box.left + 2, box.bottom - 4, this.paint);
        return x + this.cell;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_UP) return true;
        final int index = (int) (event.getX() / this.cell);
        if (event.getY() < this.cell && index >= 0 && index < this.previewItems.size()) {
            final PreviewItem item = this.previewItems.get(index);
            if (item.finger != null) {
                this.selectedItem.id = item.id;
                this.player.selectItem(item.finger);
                invalidate();
            }
        }
        return true;
    }
}
