/*
 * Base for models that copy cursor rows into a list of SearchEntry objects and hand them out by
 * position; subclasses supply reset.
 */
package com.welralio.secondfrep;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * Cursor のレコードを SearchEntry のリストへコピーするための抽象クラスです。
 */
public abstract class CursorModel {

    /** 読み込んだ先頭レコードの列 1 の値です。 */
    public long cursorId;
    /** レコードの中身です。  */
    public ArrayList<SearchEntry> rows;

    /**
     * cursorId stays -1 until a non-empty load. Only this constructor creates rows; the int
     * constructor leaves it null, so a subclass using that one must assign rows before load,
     * getRow or addRow.
     */
    public CursorModel() {
        cursorId = -1;
        rows = new ArrayList<>();
    }

    /** フィールドを初期化しないコンストラクタです。 */
    public CursorModel(int unused) {}

    /**
     * 指定されたカラムのIDリストにしたがって Cursor の中身をオブジェクトのリストにコピーします。
     * @param cursor コピーするデータのCursorです。
     * @param columnIndices カラム番号のリストです。
     */
    public void load(Cursor cursor, int[] columnIndices) {
        rows.clear();

        final int n = cursor.getCount();
        // An empty cursor leaves rows empty and keeps cursorId from the previous load.
        if (n <= 0)
            return;

        // The cursor must already sit on its first row: cursorId is read there, and the loop reads
        // the current row and then advances, n times. columnIndices needs at least two entries.
        cursorId = cursor.getLong(columnIndices[1]);

        for (int index = 0; index < n; ++index) {
            final SearchEntry entry = new SearchEntry();
            entry.readFromCursor(cursor, columnIndices);
            rows.add(entry);
            cursor.moveToNext();
        }
    }

    public abstract void reset();

    /**
     * 指定した位置の値を返します。
     * @param position 読み込むデータの位置です。
     * @return 該当位置の SearchEntry のインスタンスです。なければ null です。
     */
    public final SearchEntry getRow(final int position) {
        if((position >= 0) && (rows.size() > position)) {
            return rows.get(position);
        }
        return null;
    }

    public final void addRow(SearchEntry row) {
        rows.add(row);
    }
}
