/*
 * Turns stored image rows into ARGB_8888 bitmaps. loadImage is the entry point: it looks up the
 * full decoded image in the session's page cache under a key built from the image id. On a miss,
 * or when the entry has no region yet, it reads the row through the session and decodes it with
 * decode. It then asks renderFromCache to draw a masked template from the image file on storage,
 * and falls back to the full decoded image when that fails.
 */
package com.welralio.secondfrep;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 画像のデコードとテンプレート描画を行うユーティリティ。
 */
public final class ImageDecoder {

    /**
     * AppRef.data のバイト配列を ARGB_8888 Bitmap にデコードする。
     */
    public static DecodedImage decode(Selections.AppRef ref) {
        if (ref.data == null) return null;
        // Turning off inScaled stops BitmapFactory from rescaling by density, so the decoded pixel
        // size matches the stored data.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap raw = BitmapFactory.decodeByteArray(ref.data, 0, ref.data.length, opts);
        // Bytes that cannot be decoded also give null.
        if (raw == null) return null;
        DecodedImage rendered;
        // When flag bit 4 is set and scale is above 1, the canvas takes the decoded bitmap's own
        // size. Otherwise it is ref.width by ref.height, so a larger source is cut to its top-left
        // corner and a smaller one leaves the rest of the canvas empty.
        if ((ref.flags & 4) != 0 && ref.scale > 1) {
            rendered = new DecodedImage(Bitmap.createBitmap(raw.getWidth(), raw.getHeight(), Bitmap.Config.ARGB_8888), ref.scale);
        } else {
            rendered = new DecodedImage(Bitmap.createBitmap(ref.width, ref.height, Bitmap.Config.ARGB_8888), ref.scale);
        }
        // Anti-aliasing and filtering are off, so the pixels are copied unchanged at offset 0,0.
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);
        new Canvas(rendered.bitmap).drawBitmap(raw, 0, 0, paint);
        return rendered;
    }

    /**
     * StorageEntry の画像からテンプレートを描画して DecodedImage を生成する。
     *
     * @return 生成できた場合は新しい DecodedImage、できない場合は null
     */
    public static DecodedImage renderFromCache(Context context,
                                               Selections.AppRef ref,
                                               StorageLocation storageRef,
                                               DecodedImage fullCache,
                                               TaskMonitor params) {
        // Needs the region, the storage path and the decoded cache. The loaded file image must
        // also cover the region: for example, an image 100 wide fails a region with xLeft 80 and
        // width 30, since 80 + 30 = 110.
        if (ref == null || storageRef == null || fullCache == null) return null;
        Bitmap fullImage = StorageEntry.loadThumbnail(context, storageRef, 0, 0);
        if (fullImage == null || fullImage.getWidth() < ref.xLeft + ref.width
                              || fullImage.getHeight() < ref.yTop + ref.height) {
            return null;
        }
        // The drawing is done by TemplateMatcher.renderMasked with a factor of 1; a null result
        // from it gives null here.
        Bitmap rendered = TemplateMatcher.renderMasked(fullImage,
                1, ref, fullCache, params);
        return rendered != null ? new DecodedImage(rendered) : null;
    }

    /**
     * SearchEntry の画像を読み込む。
     * キャッシュが使えれば DB アクセスなし。使えなければ DB 経由でデコード。
     *
     * @return DecodedImage、失敗時 null
     */
    public static DecodedImage loadImage(Context context,
                                         FrepSession session,
                                         SearchEntry entry,
                                         TaskMonitor params) {
        // Only item types 1, 20 and 22 are handled; any other type, a missing session or a missing
        // item gives null.
        if (session == null || entry.item == null) return null;
        int type = entry.item.type;
        if (type != 1 && type != 20 && type != 22) return null;

        Selections.AppRef ref = entry.extraData;
        // Key of the full image for this id; for example, id 42 gives "42:w:0:h:0".
        String originKey = entry.item.imgId + ":w:0:h:0";
        DecodedImage origin = (DecodedImage) session.pageCache.get(originKey);
        // A recycled bitmap cannot be drawn, so its cache entry is removed and the lookup counts
        // as a miss.
        if (origin != null && origin.bitmap != null && origin.bitmap.isRecycled()) {
            session.pageCache.remove(originKey);
            origin = null;
        }

        // キャッシュヒット: DB不要
        if (ref != null && origin != null && origin.bitmap != null) {
            StorageLocation fullRef = StorageLocation.fromPath(entry.item.readKey("imagepath:"));
            DecodedImage result = renderFromCache(context, ref, fullRef, origin, params);
            return result != null ? result : origin;
        }

        // DB アクセス
        long imgId = entry.item.imgId;
        // ensureOpen(500) must succeed before any row read, and in this method it is paired with
        // endOperation right after the read.
        if (!session.ensureOpen(500)) return null;
        if (ref == null) ref = new Selections.AppRef();
        // With a cached bitmap only the row fields are read into ref; otherwise the image bytes
        // are loaded too, so that decode has data to work on.
        boolean ok = (origin != null && origin.bitmap != null) ?
                session.loadImageRow(ref, imgId) :
                session.loadImageWithData(ref, imgId);
        session.endOperation();
        if (!ok) return null;

        // Keeping the filled ref on the entry lets the next call take the cache path.
        entry.extraData = ref;

        // Only a fresh decode is put in the page cache. If decoding fails, origin stays null,
        // renderFromCache returns null, and so the method returns null.
        if (origin == null || origin.bitmap == null) {
            origin = decode(ref);
            if (origin != null) session.pageCache.put(originKey, origin);
        }

        StorageLocation fullRef = StorageLocation.fromPath(entry.item.readKey("imagepath:"));
        DecodedImage result = renderFromCache(context, ref, fullRef, origin, params);
        return result != null ? result : origin;
    }
}
