/*
 * Static helpers for theme attributes, screenshot names, special-entry resource lookups, tiled
 * bitmaps, and numbered vibration patterns with their captions; the methods share no state beyond
 * the static arrays and color lists.
 */
package com.welralio.secondfrep;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;
import android.util.TypedValue;


/**
 * テーマやリソースに関する共通処理のヘルパークラス。
 */
public final class ThemeUtils {

    /**
     * テーマ属性からリソース ID を取得する。
     * リソース ID を持たない色の値であれば、その値を返す。
     * @param context テーマを取得する Context
     * @param id 属性の ID
     * @param def 見つからなかった場合に返す値
     * @return リソース ID または色の値
     */
    public static int resolveAttrResId(Context context, int id, int def) {
        // resolveRefs is true, so a reference chain is followed to its end. A non-zero resourceId
        // wins; without one, only an inline color returns its ARGB data, while other inline types
        // such as a dimension, and unresolved attributes, fall back to def.
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(id, tv, true)) {
            if (tv.resourceId == 0) {
                switch (tv.type) {
                    case TypedValue.TYPE_INT_COLOR_ARGB8:
                    case TypedValue.TYPE_INT_COLOR_RGB8:
                    case TypedValue.TYPE_INT_COLOR_ARGB4:
                    case TypedValue.TYPE_INT_COLOR_RGB4:
                        return tv.data;
                }
            }
            else
                return tv.resourceId;
        }
        return def;
    }

    /**
     * スクリーンショットの出力に使うコントロールを指定して、
     * ファイル名（拡張子なし）を得る。
     * フラグ 4 が立っていなければ、名前に現在時刻を付加する。
     * @param ctrl 対象のコントロール
     * @return 生成されたファイル名　未指定の場合は "screenshot" を返す。
     */
    public static String screenshotFileName(ControlTable.Control ctrl) {
        if (ctrl == null)
            return "screenshot";

        String name = ctrl.content;
        // Without flag 4, content "shot" gets "-", the date as yyyyMMdd, "-" and the time as
        // kkmmss appended, so the name changes every second.
        if (!ctrl.hasFlag(4)) {
            // 名前の後ろに現在時刻を付加する
            StringBuilder sb = new StringBuilder().append(name);
            sb.append(DateFormat.format("-yyyyMMdd-kkmmss", System.currentTimeMillis()));
            return sb.toString();
        }
        // フラグが立っている場合は名前をそのまま使う
        return name;
    }


    /**
     * Maps ".1", ".2" and ".3" to their title strings and anything else to 0; resValue must be
     * non-null. getMessageResId uses the same keys for raw text resources, so a title and its
     * message pair up by key.
     */
    public static int getTitleResId(String resValue)
    {
        if (resValue.startsWith(".")) {
            if (resValue.equals(".1"))
                return R.string.special_title_1;
            if (resValue.equals(".2"))
                return R.string.special_title_2;
            if (resValue.equals(".3"))
                return R.string.special_title_3;
        }
        return 0;
    }

    public static int getMessageResId(String resValue)
    {
        if (resValue.startsWith(".")) {
            if (resValue.equals(".1"))
                return R.raw.special_text_1;
            if (resValue.equals(".2"))
                return R.raw.special_text_2;
            if (resValue.equals(".3"))
                return R.raw.special_text_3;
        }
        return 0;
    }

    /**
     * タイル状に敷き詰めたドロワブルを、指定したサイズの Bitmap に描画する。
     *
     * @param res リソースへアクセスするための Resources
     * @param id 元画像のリソース ID、0 を指定した場合は null を返す。
     * @param width 作成する Bitmap の横幅
     * @param height 作成する Bitmap の縦幅
     * @return 作成された DecodedImage のインスタンス、読み込めなければ null。
     */
    public static DecodedImage tileToBitmap(Resources res, int id, int width, int height) {
        // width and height must be positive for createBitmap. The drawable repeats in both
        // directions, so bounds covering the full size fill the bitmap with copies of the source
        // image.
        BitmapDrawable bd = loadTiledDrawable(id, res);
        if (null == bd)
            return null;

        DecodedImage sb = new DecodedImage(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        bd.setBounds(0, 0, width, height);
        bd.draw(new Canvas(sb.bitmap));
        return sb;
    }


    /**
     * タイル状敷き詰めドロワブルを読み込む
     * @param id 読み込むリソースID
     * @param res リソースを読み込むための Resources
     * @return 作成された BitmapDrawable のインスタンス、読み込めなければ null。
     */
    public static BitmapDrawable loadTiledDrawable(int id, Resources res) {
        // Returns null for resource id 0 or missing Resources, and tileToBitmap passes that null
        // on.
        if (res == null || id == 0)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false stops density scaling, so tiles keep the image's own pixel size on every
        // screen density.
        options.inScaled = false;
        Bitmap b = BitmapFactory.decodeResource(res, id, options);
        BitmapDrawable bd = new BitmapDrawable(res, b);
        bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        return bd;
    }

    // パターン番号 0〜5 に対応するパターン
    public static final long vibrateDefault[] = { 100, 300, 150, 300, 400, 300, 150, 300, 100 };
    public static final long vibrateAlarm[] = { 100, 950, 500, 950, 100 };
    public static final long vibrateLong[] = { 100, 150, 150, 150, 150, 150, 300, 150, 150, 150, 150, 150, 100 };
    public static final long vibrateShort[] = { 100, 300, 150, 300, 100 };
    public static final long vibrateTap[] = { 100, 950, 100 };
    public static final long vibrateSingle[] = { 100, 150, 150, 150, 150, 150, 100 };

    /**
     * 番号に対応するパターンを返す。範囲外の番号では null を返す。
     */
    public static long[] getVibrationPattern(int value) {
        // Returns the shared static arrays, not copies, so any change a caller makes to one is
        // seen by every later caller.
        switch (value) {
            case 0:
                return vibrateDefault;
            case 1:
                return vibrateAlarm;
            case 2:
                return vibrateLong;
            case 3:
                return vibrateShort;
            case 4:
                return vibrateTap;
            case 5:
                return vibrateSingle;
        }
        return null;
    }

    /**
     * パターン番号に対応する文字列リソース ID を返す。
     * @param type パターン番号
     * @return 文字列リソース ID、範囲外の番号では 0。
     */
    public static int getCaptionResId(int type) {
        // Uses the same numbering as getVibrationPattern, so a pattern and its caption share an
        // index.
        switch(type){
            case 0:
                return R.string.vibrate_default;
            case 1:
                return R.string.vibrate_alarm;
            case 2:
                return R.string.vibrate_long;
            case 3:
                return R.string.vibrate_short;
            case 4:
                return R.string.vibrate_tap;
            case 5:
                return R.string.vibrate_single;
        }
        return 0;
    }

    /**
     * These static fields are null until some code assigns them and are shared by every user of
     * the class.
     */
    public static ColorStateList colorStateNormal;
    public static ColorStateList colorStateSelected;
}
