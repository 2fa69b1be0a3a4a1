/*
 * Persists per-id run records in the "freplog" shared preferences and announces each save with a
 * plug-in query broadcast. saveFrep writes five keys suffixed with the id, loadFrep reads them
 * back into a FrepRecord, and removeFrep deletes the same five keys through a caller's editor.
 * History is stored as one string: entries are joined by tabs and fields within an entry by
 * backspace characters, as HistoryEntry.serialize writes them and loadFrep splits them.
 */
package com.welralio.secondfrep;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;

public final class FrepStorage {
    /**
     * Built once and reused for every save; the extra carries TaskerEditActivity's class name.
     */
    public static final Intent queryIntent = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY").putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", TaskerEditActivity.class.getName());

    /**
     * Returns the "history" folder under the external cache and creates it if needed. It returns
     * null when there is no context or external cache, or when the path is not a directory after
     * the mkdir attempt.
     */
    public static File getHistoryDir(Context context) {
        if (context == null)
            return null;
        File dir = context.getExternalCacheDir();
        if (dir == null)
            return null;
        dir = new File(dir, "history");
        if (!dir.exists())
            dir.mkdir();
        if (!dir.isDirectory())
            return null;
        return dir;
    }

    /**
     * event_wz must be non-null because it is trimmed. A null lastSeqText removes that key, since
     * putString with null acts as remove.
     */
    public static void saveFrep(ActivityContext context, final boolean flag, final long id, final String event_wz, final String lastSeqText, ArrayList<HistoryEntry> history) {
        final SharedPreferences.Editor edit = context.getSharedPreferences("freplog", Context.MODE_PRIVATE).edit();
        edit.putString("frep" + id, event_wz.trim());
        edit.putString("freplastseq" + id, lastSeqText == null ? null : lastSeqText.trim());

        StringBuilder stringBuilder = null;
        // History is written only when the first element is non-null, and later null elements are
        // skipped. Example: entries (3, 5, "abc", 120) and (4, 0, "", 0) become
        // "3\b5\babc\b120\t4\b0\b\b0".
        if (history != null && history.size() > 0 && history.get(0) != null) {
            stringBuilder = new StringBuilder();
            stringBuilder.append(history.get(0).serialize());
            for (int n = 1; n < history.size(); ++n) {
                if (history.get(n) != null) {
                    stringBuilder.append("\t");
                    stringBuilder.append(history.get(n).serialize());
                }
            }
            if (stringBuilder.length() <= 0)
                stringBuilder = null;
        }

        // freplast receives the save time, and loadFrep requires it to be positive.
        edit.putString("frephistory" + id, stringBuilder == null ? null : stringBuilder.toString()).
                putBoolean("frepsuccess" + id, flag).
                putLong("freplast" + id, System.currentTimeMillis());
        // commit writes at once and blocks until done, so the record can be read back straight
        // away when Tasker, asked here, queries the plug-in's condition.
        edit.commit();
        context.sendBroadcast(queryIntent);
    }

    /**
     * Builds a key from id and sequence; for example, sequence 5 and id 42 give "42s5".
     */
    public static String makeSeqKey(final int sequence, final long id) {
        return Long.toString(id) + "s" + sequence;
    }

    /**
     * Returns null when no text or no positive save time is stored, so an id that was removed or
     * never saved yields null.
     */
    public static FrepRecord loadFrep(Context context, long id) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("freplog", Context.MODE_PRIVATE);
        FrepRecord record = new FrepRecord();
        record.event_wz = sharedPreferences.getString("frep" + id, null);
        record.lastSeqText = sharedPreferences.getString("freplastseq" + id, null);
        record.success = sharedPreferences.getBoolean("frepsuccess" + id, false);
        record.lastTime = sharedPreferences.getLong("freplast" + id, -1L);
        String frephistory = sharedPreferences.getString("frephistory" + id, null);
        // A new FrepRecord starts with history null, so the list is created only when the stored
        // history text is non-empty; otherwise history stays null.
        ArrayList<HistoryEntry> history = record.history;
        if (history != null)
            history.clear();
        if (frephistory == null || frephistory.length() <= 0)
            ;
        else {
            String[] tokens = frephistory.split("\t");
            if (tokens != null && tokens.length > 0) {
                if (record.history == null)
                    record.history = new ArrayList<>();
                HistoryEntry historyEntry;
                String[] array;
                String token;
                int sequence;
                int flags;
                for (int i = 0; i < tokens.length; ++i) {
                    historyEntry = null;
                    token = tokens[i];
                    // Empty tokens and tokens with fewer than two fields are dropped. Split with
                    // limit 0 discards trailing empty fields, so "3\b5" still parses, with empty
                    // text and duration 0.
                    if (token == null || token.length() <= 0 || (array = token.split("\b", 0)) == null || array.length < 2)
                        ;
                    else {
                        // An unparsable number becomes 0 rather than dropping the entry.
                        try {
                            sequence = Integer.parseInt(array[0]);
                        } catch (NumberFormatException ignored) {
                            sequence = 0;
                        }
                        try {
                            flags = Integer.parseInt(array[1]);
                        } catch (NumberFormatException ignored) {
                            flags = 0;
                        }
                        final String text = array.length >= 3 ? array[2] : null;
                        int duration;
                        if (array.length >= 4) {
                            try {
                                duration = Integer.parseInt(array[3]);
                            } catch (NumberFormatException ignored) {
                                duration = 0;
                            }
                        } else
                            duration = 0;
                        historyEntry = new HistoryEntry(sequence, flags, text, duration);
                    }
                    if (historyEntry != null)
                        record.history.add(historyEntry);
                }
            }
        }
        if (record.event_wz == null || record.lastTime <= 0L)
            return null;
        return record;
    }

    /**
     * Only queues the removals on the editor; the caller must apply or commit it.
     */
    public static void removeFrep(SharedPreferences.Editor editor, long id) {
        editor.remove("frep" + id);
        editor.remove("frepsuccess" + id);
        editor.remove("freplast" + id);
        editor.remove("freplastseq" + id);
        editor.remove("frephistory" + id);
    }

    public static final class FrepRecord {
        public String event_wz;
        public String lastSeqText;
        public long lastTime;
        public boolean success;
        public ArrayList<HistoryEntry> history;
    }

    public static final class HistoryEntry {
        public final int sequence;
        public final int flags;
        public final String text;
        public final int duration;

        /**
         * Packs the four booleans into flags as b=1, b2=2, b3=4 and b4=8; for example, b and b3
         * true give 5.
         */
        public HistoryEntry(final int sequence, final boolean b, final boolean b2, final boolean b3, final boolean b4, final String s, final int n) {
            this(sequence, (b ? 1 : 0) | ((b3 ? 4 : 0) | (b4 ? 8 : 0) | (b2 ? 2 : 0)), s, n);
        }

        public HistoryEntry(final int sequence, final int flags, final String s, final int duration) {
            this.sequence = sequence;
            this.flags = flags;
            // Null text is stored as empty, so serialize never writes "null".
            this.text = ((s != null) ? s : "");
            this.duration = duration;
        }

        public final String serialize() {
            return this.sequence + "\b" + this.flags + "\b" + this.text + "\b" + this.duration;
        }
    }
}
