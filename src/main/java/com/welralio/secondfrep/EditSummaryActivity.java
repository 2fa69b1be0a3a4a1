package com.welralio.secondfrep;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The summary editor: lists the macros (in their own order, or sorted by name, last use or use
 * count) and edits the picked macro's summary line, its name. Extra "fid" picks a macro at the
 * start; with "new" set it is a macro just made, saved as a new entry.
 */
public class EditSummaryActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /** Read by the sort menu's listener; nothing else uses it. */
    public static int currentMode = 0;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ArrayList<ActionItem> entries = new ArrayList<>();
    public ArrayAdapter<String> adapter;
    public boolean defaultOrder = true;
    /** 0 by name, 1 by last use, 2 by use count. */
    public int sortMode = 0;
    public ActionItem summaryItem;
    public int entryIndex = -1;
    public String entryText;
    public int entryFlags;
    public boolean isNewEntry = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_summary);
        this.adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        final ListView list = findViewById(R.id.summary_list);
        list.setAdapter(this.adapter);
        list.setOnItemClickListener(this);
        findViewById(R.id.summary_order).setOnClickListener(this);
        findViewById(R.id.summary_save).setOnClickListener(this);
        this.isNewEntry = getIntent().getBooleanExtra("new", false);
        this.entries.addAll(AppMonitorService.loadFingers(this));
        refreshList();
        final long fid = getIntent().getLongExtra("fid", -1L);
        for (int i = 0; i < this.entries.size(); i++) {
            if (this.entries.get(i).fileId == fid) {
                selectEntry(i);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keyboard opens once the window has focus.
        this.handler.postDelayed(new ActionRunnable(this, 0), 200L);
    }

    public final void selectEntry(int index) {
        this.entryIndex = index;
        this.summaryItem = this.entries.get(index);
        this.entryText = this.summaryItem.name;
        this.entryFlags = this.summaryItem.flags;
        final EditText input = findViewById(R.id.summary_text);
        input.setText(this.entryText);
        input.setSelection(input.length());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.isNewEntry = false;
        selectEntry(position);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.summary_order) {
            final ArrayList<MenuSupport.MenuItemData> items = new ArrayList<>();
            items.add(new MenuSupport.MenuItemData(getText(R.string.summary_order_default), 0));
            items.add(new MenuSupport.MenuItemData(getText(R.string.summary_order_name), 1));
            items.add(new MenuSupport.MenuItemData(getText(R.string.summary_order_used), 2));
            items.add(new MenuSupport.MenuItemData(getText(R.string.summary_order_count), 3));
            PopupMenuHelper.showMenuAnchored(this, view, view.getRootView(), 0, items, false, null,
                    new MenuSelectListener(this), Gravity.TOP | Gravity.LEFT, 0);
        } else {
            this.entryText = ((EditText) findViewById(R.id.summary_text)).getText().toString().trim();
            final ArrayList<MenuSupport.MenuItemData> items = new ArrayList<>();
            items.add(new MenuSupport.MenuItemData(getText(R.string.summary_save), 0));
            PopupMenuHelper.showMenuAnchored(this, view, view.getRootView(), 0, items, false, null,
                    new SummaryInputListener(this), Gravity.TOP | Gravity.RIGHT, 0);
        }
    }

    /**
     * Stores text and flags for the macro item: index is its place in the list, or -1 for a new
     * entry, which the list then takes from the database. False when there is no macro, the text
     * is empty or the database refuses.
     */
    public final boolean saveEntry(ActionItem item, int index, String text, int flags, boolean quiet) {
        if (item == null || text == null || text.length() == 0) {
            return false;
        }
        final FrepSession session = FrepSession.getInstance(this, null);
        if (!session.ensureOpen(1500)) {
            return false;
        }
        final String oldName = item.name;
        final int oldFlags = item.flags;
        item.name = text;
        item.flags = flags;
        item.updated = System.currentTimeMillis();
        final boolean saved = session.updateFinger(item) > 0;
        session.endOperation();
        if (!saved) {
            item.name = oldName;
            item.flags = oldFlags;
            return false;
        }
        if (index < 0) {
            this.entries.clear();
            this.entries.addAll(AppMonitorService.loadFingers(this));
            this.isNewEntry = false;
        }
        refreshList();
        if (!quiet) {
            refreshView(true);
        }
        return true;
    }

    /** Shows whether the typed summary was taken. */
    public final void refreshView(boolean saved) {
        final EditText input = findViewById(R.id.summary_text);
        input.setError(saved ? null : getText(R.string.summary_not_saved));
    }

    /** Orders the list by the chosen sort and shows it. */
    public final void refreshList() {
        final int mode = this.defaultOrder ? -1 : this.sortMode;
        Collections.sort(this.entries, new Comparator<ActionItem>() {
            @Override
            public int compare(ActionItem a, ActionItem b) {
                switch (mode) {
                    case 0:
                        return String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name));
                    case 1:
                        return Long.compare(b.lastUsed, a.lastUsed);
                    case 2:
                        return Integer.compare(b.count, a.count);
                    default:
                        return a.order != b.order ? Integer.compare(a.order, b.order) : Long.compare(a.fileId, b.fileId);
                }
            }
        });
        // The picked macro keeps its place in the newly ordered list.
        if (this.summaryItem != null) {
            this.entryIndex = -1;
            for (int i = 0; i < this.entries.size(); i++) {
                if (this.entries.get(i).fileId == this.summaryItem.fileId) {
                    this.entryIndex = i;
                    this.summaryItem = this.entries.get(i);
                }
            }
        }
        this.adapter.clear();
        for (final ActionItem entry : this.entries) {
            this.adapter.add(entry.name);
        }
        this.adapter.notifyDataSetChanged();
    }
}
