package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

/**
 * The import's record picker (layout dv_import_records): the archive's macros in a grid of
 * cells itemWidth by itemHeight (RecordsGridLayoutManager), each with its check box. The checked
 * ones are kept by id in the selection map; no more than limit can be checked (the free limit).
 */
public class DVImportRecords extends LinearLayout implements ItemFingerView.Listener, View.OnClickListener {
    public int itemWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    public int itemHeight;
    public ArrayList<ActionItem> records;
    public LongSparseArray<ActionItem> selected;
    public int limit;

    public DVImportRecords(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.itemHeight = (int) (56 * context.getResources().getDisplayMetrics().density);
    }

    /** Lists records, checked where selected holds their id. */
    public void setRecords(ArrayList<ActionItem> records, LongSparseArray<ActionItem> selected, int limit) {
        this.records = records;
        this.selected = selected;
        this.limit = limit;
        final RecyclerView list = findViewById(R.id.dvImportRecordsList);
        list.setLayoutManager(new RecordsGridLayoutManager(this, 1));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                final ItemFingerView row = (ItemFingerView) LayoutInflater.from(getContext()).inflate(R.layout.row_finger, parent, false);
                row.setListener(DVImportRecords.this);
                row.setOnClickListener(DVImportRecords.this);
                row.selectionMode = true;
                row.setMenuVisibility(false);
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final ItemFingerView row = (ItemFingerView) holder.itemView;
                final ActionItem f = DVImportRecords.this.records.get(position);
                row.setFinger(f);
                row.setInitialCheckState(DVImportRecords.this.selected.get(f.fileId) != null);
                row.refresh();
            }

            @Override
            public int getItemCount() {
                return DVImportRecords.this.records.size();
            }
        });
    }

    /** A tap on a row checks or unchecks it. */
    @Override
    public void onClick(View v) {
        final ItemFingerView row = (ItemFingerView) v;
        row.setChecked(!row.isChecked());
    }

    @Override
    public void onCheckChanged(ItemFingerView row, boolean checked) {
        final ActionItem f = row.getFinger();
        if (!checked) {
            this.selected.remove(f.fileId);
        } else if (this.selected.get(f.fileId) == null && this.selected.size() >= this.limit) {
            row.setInitialCheckState(false);
            Snackbar.make(this, R.string.err_over_record_limit, Snackbar.LENGTH_SHORT).show();
        } else {
            this.selected.put(f.fileId, f);
        }
    }

    @Override
    public void onItemClick(ItemFingerView row) {
    }

    @Override
    public boolean onItemLongClick(ItemFingerView row) {
        return false;
    }
}
