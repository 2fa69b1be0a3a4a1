/*
 * Runnable that does one of two jobs for an OverlayPreview, chosen by mode. Mode 0 keeps the view
 * in step with the window manager: while the preview is showing, it adds the view the first time
 * or pushes the layout params when they are marked dirty, and otherwise it detaches the view. Any
 * other mode drains two queues shared with other threads. It loads images for queued entries
 * through ImageDecoder and extra images into extraCache, and requests a redraw when a visible item
 * changed. Items are taken off the queues under each queue's lock, while loading runs outside the
 * lock.
 */
package com.welralio.secondfrep;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public final class PreviewUpdateTask implements Runnable {
    public final int  mode;
    public final OverlayPreview preview;

    public PreviewUpdateTask(OverlayPreview preview, int mode) {
        this.mode = mode;
        this.preview = preview;
    }

    @Override public final void run() {
    switch (mode) {
    case 0:
        {
            OverlayPreview preview = this.preview;
            int unused = OverlayPreview.instanceCount;
            // The preview is invalidated on every mode-0 run, whether showing or not.
            preview.invalidate();
            if (preview.showing) {
                // The attached and layoutDirty flags are read and changed under the preview's own
                // lock.
                synchronized (preview) {
                    // View表示
                    if (preview.canShow()) {
                        // Once attached, only a dirty layout leads to updateViewLayout.
                        if (preview.attached) {
                            // View状態更新
                            if (preview.layoutDirty) {
                                preview.windowManager.updateViewLayout(preview, preview.layoutParams);
                                preview.layoutDirty = false;
                            }
                        } else {
                            // View表示追加
                            try {
                                // Returning on NullPointerException or BadTokenException leaves
                                // attached false, so a later mode-0 run calls addView again.
                                preview.windowManager.addView(preview, preview.layoutParams);
                                preview.layoutDirty = false;
                            } catch (IllegalStateException e) {
                                // 無視して追加済みとして扱う
                            } catch (NullPointerException e2) {
                                return;
                            } catch (WindowManager.BadTokenException exception) {
                                return;
                            }
                            preview.attached = true;
                        }
                    }
                }
            } else {
                // When not showing, the view is detached instead.
                preview.detachFromWindow();
            }
        }
        break;
    default:
        {
            OverlayPreview v = this.preview;
        // Repeats until the image queue is empty and the extra queue is empty or its extras are off,
        // which also picks up items queued during a pass.
        while (v.imageQueue.size() > 0
                || (v.extraQueue.size() > 0 && v.extrasEnabled && v.extraMode >= 0)) {
            // repaint records whether anything visible changed during this pass.
            boolean repaint = false;

            // ArrayListにキューされた項目の画像を読み込む。
            while (v.imageQueue.size() > 0) {
                boolean isValid = false;
                SearchEntry pickItem = null;
                synchronized (v.imageQueue) {
                    // ArrayListから null 以外を1個取り出す。
                    while (pickItem == null && v.imageQueue.size() > 0) {
                        pickItem = v.imageQueue.remove(0);
                    }
                }
                if (pickItem != null) {
                    // 有効IDの画像はDBからロードする。
                    DecodedImage entry = ImageDecoder.loadImage(
                            v.getContext(), v.session, pickItem, null);
                    // A load counts only if it produced a bitmap and filled the entry's region.
                    // The image is then offered to the focused and selected items and to the three
                    // item lists, and a match in any of them asks for a repaint.
                    if (entry != null && entry.bitmap != null && pickItem.extraData != null) {
                        // 読み込めた場合: 該当する表示項目へ反映する。
                        long updatedId = pickItem.id;
                        if (v.focusedItem.getId() == updatedId) {
                            v.focusedItem.setImage(entry);
                            isValid = true;
                        }
                        if (v.selectedItem.getId() == updatedId) {
                            v.selectedItem.setImage(entry);
                            isValid = true;
                        }
                        if (v.previewItems.updateImage(updatedId, entry)) {
                            isValid = true;
                        }
                        if (v.stackItems.updateImage(updatedId, entry)) {
                            isValid = true;
                        }
                        if (v.overlayItems.updateImage(updatedId, entry)) {
                            isValid = true;
                        }
                    }
                }
                if (isValid) {
                    repaint = true;
                }
            }

            // Images found in this pass are redrawn before the extra queue is worked through.
            if (repaint) {
                v.requestRedraw();
                repaint = false;
            }

            // ArrayListにキューされたExtra情報を取得する。
            while (v.extraQueue.size() > 0 && v.showing && v.extrasEnabled && v.extraMode >= 0) {
                boolean isValid = false;
                String pickItem = null;
                synchronized (v.extraQueue) {
                    // ArrayListから null 以外を1個取り出す。
                    while (pickItem == null && v.extraQueue.size() > 0) {
                        pickItem = v.extraQueue.remove(0);
                    }
                }
                // Empty keys are dropped with no effect.
                if (pickItem != null && pickItem.length() > 0) {
                    int opt;

                    // A cached entry with no bitmap is a stored failure and causes no repaint; a
                    // cached bitmap does cause a repaint.
                    DecodedImage entry = (DecodedImage) v.extraCache.get(pickItem);
                    if (entry != null) {
                        if (entry.bitmap == null) {
                            opt = 1;
                        } else {
                            // loaded
                            opt = 0;
                        }
                    } else {
                        // new
                        Selections.AppRef tempImg = new Selections.AppRef();
                        // A key starting with * names an image id; for example, "*42" loads row 42
                        // and decodes it at half the screen size. An id that is not numeric or not
                        // positive stores an empty DecodedImage.
                        if (v.session.ensureOpen(500)) {
                            // 選択範囲読み込み
                            if (pickItem.length() > 1 && pickItem.startsWith("*")) {
                                long temp_count;
                                if (pickItem.length() > 1 && pickItem.startsWith("*")) {
                                    try { temp_count = Long.parseLong(pickItem.substring(1)); }
                                    catch (NumberFormatException r) { temp_count = 0L; }
                                } else {
                                    temp_count = 0L;
                                }
                                if (temp_count > 0L && v.session.loadImageWithData(tempImg, temp_count)) {
                                    Point size = v.screenSize;
                                    if (size != null) {
                                        entry = FrepSession.decodeBitmap(size.x / 2, size.y / 2, tempImg, false);
                                    } else {
                                        entry = FrepSession.decodeBitmap(0, 0, tempImg, false);
                                    }
                                    if (entry == null) {
                                        entry = new DecodedImage(null);
                                    }
                                } else {
                                    entry = new DecodedImage(null);
                                }
                            } else if (pickItem.length() > 2) {
                                int temp_count = 0;
                                if (pickItem.length() > 1) {
                                    switch (pickItem.charAt(0)) {
                                    case '0': temp_count = 0; break;
                                    case '1': temp_count = 1; break;
                                    case '2': temp_count = 2; break;
                                    case '3': temp_count = 3; break;
                                    }
                                }
                                StorageLocation path = StorageLocation.fromPath(pickItem.substring(1));
                                if (path != null) {
                                    Context context = v.getContext();
                                    Point size = v.screenSize;
                                    entry = StorageEntry.loadBitmap(
                                            context, path, temp_count,
                                            size != null ? size.x / 2 : 0,
                                            size != null ? size.y / 2 : 0, false);
                                }
                                if (entry == null) {
                                    entry = new DecodedImage(null);
                                }
                            }
                            // endOperation is reached only when ensureOpen succeeded.
                            v.session.endOperation();
                        }
                        // キャッシュへ入れる。
                        if (entry != null) {
                            v.extraCache.put(pickItem, entry);
                        }
                        // opt 0 asks for a repaint. A null entry also repaints, even though
                        // nothing was stored.
                        if (entry == null || entry.bitmap != null) {
                            opt = 0;
                        } else {
                            // 読み込み失敗: 再表示不要。
                            opt = 1;
                        }
                    }
                    if (opt <= 0) {
                        // 再表示必要。
                        isValid = true;
                    }
                }
                if (isValid) {
                    repaint = true;
                }
            }

            // hidden
            if (!v.showing) {
                // remove queueing..
                synchronized (v.imageQueue) {
                    v.imageQueue.clear();
                }
                synchronized (v.extraQueue) {
                    v.extraQueue.clear();
                }
                continue;
            }

            // 再表示必要。
            if (repaint) {
                v.requestRedraw();
                repaint = false;
            }
        }
        }
        }
        return;
    }
}
