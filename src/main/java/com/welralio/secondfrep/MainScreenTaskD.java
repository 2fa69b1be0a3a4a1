package com.welralio.secondfrep;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * Loads the macros of the player's current folder (their tag; "" for all) off the main thread
 * into its list, then has ActionRunnable2 kind 4 show them.
 */
public final class MainScreenTaskD implements Runnable {
    public final ActivityContext activity;

    public MainScreenTaskD(ActivityContext activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        final ArrayList<ActionItem> items = new ArrayList<>();
        final FrepSession session = this.activity.getSession();
        final String folder = this.activity.getCurrentFolder();
        if (session.ensureOpen(2000)) {
            try {
                final Cursor cursor = session.queryFingers();
                if (cursor != null) {
                    for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
                        final ActionItem item = new ActionItem();
                        if (session.fingerTable.readRecord(item, cursor)
                                && (folder.length() == 0 || folder.equals(item.tag))) {
                            items.add(item);
                        }
                    }
                    cursor.close();
                }
            } finally {
                session.endOperation();
            }
        }
        this.activity.listItems = items;
        this.activity.handler.post(new ActionRunnable2(this, 4));
    }
}
