package com.welralio.secondfrep;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

/** The records picker: the macros, one to pick, and a box the pick takes along. */
public class DVRecords extends LinearLayout {

    /** A macro picked in the list. */
    public interface ItemPickCallback {
        void onFingerSelected(ItemFingerView view);
    }

    public CheckBox checkBox = null;
    public ListView listView = null;
    public ArrayAdapter<ActionItem> adapter = null;

    public DVRecords(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        this.checkBox = findViewById(R.id.records_check);
        this.listView = findViewById(R.id.records_list);
        this.adapter = new ArrayAdapter<ActionItem>(getContext(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final ItemFingerView view = convertView instanceof ItemFingerView ? (ItemFingerView) convertView
                        : (ItemFingerView) LayoutInflater.from(parent.getContext()).inflate(R.layout.row_finger, parent, false);
                view.setFinger(getItem(position));
                return view;
            }
        };
        this.listView.setAdapter(this.adapter);
    }

    /** Lists the macros of the session but the one being edited. */
    public final void load(FrepSession session, ActionItem exclude) {
        this.adapter.clear();
        if (session == null) return;
        final boolean wasOpen = session.opened;
        if (!wasOpen && !session.ensureOpen(500)) return;
        final Cursor cursor = session.queryFingers();
        if (cursor != null) {
            session.fingerTable.bindColumns(cursor);
            // the cursor comes on its first row
            for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                final ActionItem item = new ActionItem();
                if (session.fingerTable.readRecord(item, cursor) && (exclude == null || item.fileId != exclude.fileId)) {
                    this.adapter.add(item);
                }
            }
            cursor.close();
        }
        if (!wasOpen) session.endOperation();
    }

    public final void setCallback(ItemPickCallback callback) {
        this.listView.setOnItemClickListener((parent, view, position, id) -> {
            if (view instanceof ItemFingerView) callback.onFingerSelected((ItemFingerView) view);
        });
    }
}
