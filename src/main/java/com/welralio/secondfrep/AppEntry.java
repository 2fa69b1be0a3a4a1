/*
 * Models an entry built from an ordered list of SearchEntry rows, either loaded from a Cursor or
 * assembled by the static factory methods, with two packed int bit fields (flags and styleFlags)
 * holding its state. reset walks the rows to rebuild the derived fields: firstEntry, action,
 * subtitle, caption, spanCount, totalHeight and pageNumber. While it walks, rows of type 512 and
 * 1024 open and close repeat scopes that scale each contribution. Icon lookup, visibility and
 * index-list helpers read those derived fields, so reset must run after rows change. For entries
 * whose action is type 18, indexCsv holds a comma list of 1-based positions, which remapIndices
 * and collectIndices translate through 0-based position maps.
 */
package com.welralio.secondfrep;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.util.SparseIntArray;

import java.util.ArrayList;


/**
 * Ordered by orderKey through compareTo; the rows list and cursorId come from CursorModel.
 */
public final class AppEntry extends CursorModel implements Comparable {
    /**
     * Starts at -1 in both constructors and is copied as is by the copy constructor.
     */
    public int height;
    public int gap;
    public String title;
    public String indexCsv;
    /**
     * Bit field: 0x8 nested, 0x10 locked, 0x20 marked and 0x80 flagged; the factories here also OR
     * in 0x3, and createImage or createText OR in 0x83.
     */
    public int flags;
    /**
     * Cached result of computeHash; the copy constructor copies it rather than recomputing it.
     */
    public int hash;
    public int orderKey;
    /**
     * Bit field: 0x1 disabled, 0x2 nested, 0x8 sticky, 0x10 hidden, and bits 8 to 15 hold the
     * level read by getLevel.
     */
    public int styleFlags;
    /**
     * 1-based row position, with 0 meaning unset; remapIndices only translates values above 0.
     */
    public int startRow;
    /**
     * 1-based page position, where -1 is the default and 0 is set by most factories; remapIndices
     * maps an unknown value to 0 or -1 depending on the action type.
     */
    public int startPage;
    public String subtitle;
    public String caption;
    public int pageNumber;
    /**
     * Sum rebuilt by reset from timeouts scaled by the repeat factor and display mode.
     */
    public int spanCount;
    /**
     * Second sum rebuilt by reset from timeouts, tap times and record and start times.
     */
    public int totalHeight;
    /**
     * First media control found by reset, or null when there is none.
     */
    public ControlTable.Control action;
    /**
     * First non-null row found by reset; most helpers return false or a fallback when it is null.
     */
    public SearchEntry firstEntry;
    public int kind;
    public int extra;
    public int width = 0;

    /**
     * Extracts bits 8 to 15 of styleFlags, so styleFlags 0x0302 gives (0x0300 >>> 8) = 3.
     */
    public final int getLevel() {
        return (this.styleFlags & 0xFF00) >>> 8;
    }

    /**
     * True only when the entry has visible content and indexCsv has a tab followed by at least one
     * more character, so "\tabc" qualifies but "\t" does not.
     */
    public final boolean hasIndent() {
        if (!hasVisibleContent(this)) {
            return false;
        }
        if (this.indexCsv == null || this.indexCsv.length() <= 1 || !this.indexCsv.startsWith("\t")) {
            return false;
        }
        return true;
    }

    /**
     * Scans every row and returns on the first non-null row whose isBasic is true; an empty list
     * gives false.
     */
    public final boolean hasActiveChild() {
        int count = this.rows.size();
        if (count < 0) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            SearchEntry item = getRow(i);
            if (item != null && item.isBasic()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for action types 1 and 22 only; setLevel uses this to decide whether a level other than
     * 255 may be stored.
     */
    public final boolean isSimpleAction() {
        boolean z = false;
        if (this.action == null) {
            return false;
        }
        if (this.action.type == 1 || this.action.type == 22) {
            z = true;
        }
        return z;
    }

    /**
     * Picks a drawable id in priority order: the fallback when there is no first row, a fixed
     * drawable when any row is basic, otherwise the first row's icon mapped to an item drawable.
     * Types 7 and 12 first try the row's type value and fall back to a default drawable when that
     * is 0. Icon values -3 and -2 choose by action type, with types 8 and 17 sharing the wait
     * drawable.
     */
    public final int resolveIcon(int fallback) {
        int resId;
        if (this.firstEntry == null) {
            return fallback;
        }
        if (hasActiveChild()) {
            resId = R.drawable.ic_item_active_child;
        } else {
            resId = this.firstEntry.getIconRes();
            if (resId == R.drawable.ic_step_type7) {
                resId = this.firstEntry.getTypeValue();
                if (resId == 0) {
                    resId = R.drawable.ic_item_type7;
                }
            } else if (resId == R.drawable.ic_step_type12) {
                resId = this.firstEntry.getTypeValue();
                if (resId == 0) {
                    resId = R.drawable.ic_item_type12;
                }
            } else if (resId == R.drawable.ic_step_type11) {
                resId = R.drawable.ic_item_type11;
            } else if (resId == R.drawable.ic_step_type9) {
                resId = R.drawable.ic_item_type9;
            } else if (resId == R.drawable.ic_step_type9_b) {
                resId = R.drawable.ic_item_type9_b;
            } else if (resId == R.drawable.ic_step_type21) {
                resId = R.drawable.ic_item_type21;
            } else if (resId == R.drawable.ic_step_type6) {
                resId = R.drawable.ic_item_type6;
            } else if (resId == R.drawable.ic_step_type10) {
                resId = R.drawable.ic_item_type10;
            } else if (resId == -3 || resId == -2) {
                if (this.action != null) {
                    switch (this.action.type) {
                        case 1:
                            resId = ControlTable.Control.typeIconVariant(1, this.action.flag);
                            break;
                        case 2:
                            resId = R.drawable.ic_item_type2;
                            break;
                        case 5:
                            resId = R.drawable.ic_item_type5;
                            break;
                        case 8:
                            resId = R.drawable.ic_item_wait;
                            break;
                        case 13:
                            resId = R.drawable.ic_item_type13;
                            break;
                        case 17:
                            resId = R.drawable.ic_item_wait;
                            break;
                        case 20:
                            resId = R.drawable.ic_item_type20;
                            break;
                        case 22:
                            resId = R.drawable.ic_item_type22;
                            break;
                    }
                }
            }
        }
        // A result of 0 means no drawable was found, so the caller's fallback is used.
        return resId != 0 ? resId : fallback;
    }

    public final boolean isMarked() {
        return (this.flags & 0x20) == 0x20;
    }

    public final boolean isFlagged() {
        return (this.flags & 0x80) == 0x80;
    }

    public final boolean isLocked() {
        return (this.flags & 0x10) == 0x10;
    }

    /**
     * Either nested bit counts; setNested keeps the flags bit 0x8 and the styleFlags bit 0x2 in
     * step.
     */
    public final boolean isNested() {
        if ((this.flags & 0x8) == 0x8) {
            return true;
        }
        return (this.styleFlags & 2) == 2;
    }

    public final boolean isSticky() {
        return (this.styleFlags & 0x8) == 0x8;
    }

    public final boolean isDisabled() {
        return (this.styleFlags & 1) == 1;
    }

    public final boolean isHidden() {
        return (this.styleFlags & 0x10) == 0x10;
    }

    public final void setMarked(boolean enabled) {
        if (enabled) {
            this.flags |= 0x20;
        } else {
            // 0xFFFFFFDF is ~0x20, so only the marked bit is cleared.
            this.flags &= 0xFFFFFFDF;
        }
    }

    public final void setLocked(boolean enabled) {
        if (enabled) {
            this.flags |= 0x10;
        } else {
            this.flags &= 0xFFFFFFEF;
        }
    }

    /**
     * Sets or clears both nested bits together, so isNested and the copy constructor see the same
     * answer whichever field they read.
     */
    public final void setNested(boolean enabled) {
        if (enabled) {
            this.styleFlags |= 2;
            this.flags |= 8;
            return;
        }
        this.styleFlags &= 0xFFFFFFFD;
        this.flags &= 0xFFFFFFF7;
    }

    public final void setSticky(boolean enabled) {
        if (enabled) {
            this.styleFlags |= 8;
        } else {
            this.styleFlags &= 0xFFFFFFF7;
        }
    }

    /**
     * Sets the disabled bit read by isDisabled; collectIndices skips entries that have it set.
     */
    public final void disable() {
        this.styleFlags |= 1;
    }

    public final void setHidden(boolean enabled) {
        if (enabled) {
            this.styleFlags |= 0x10;
        } else {
            this.styleFlags &= 0xFFFFFFEF;
        }
    }

    /**
     * Clears bits 8 to 15 first, so a rejected level leaves the level at 0. A level of 255 is
     * stored for any action, other levels only when isSimpleAction is true, and values outside
     * 0..255 become 0. For example, setLevel(3) with an action of type 1 stores 0x0300, while with
     * type 2 it stores nothing.
     */
    public final void setLevel(int level) {
        this.styleFlags &= 0xFFFF00FF;
        if (level != 255) {
            if (!isSimpleAction()) {
                return;
            }
        }
        if (level < 0 || level > 255) {
            level = 0;
        }
        this.styleFlags |= level << 8;
    }

    /**
     * Builds a fingerprint from a leading 0, then flags, kind, title and indexCsv, then the
     * updatedAt of each non-null row in order. The result is stored in hash and also returned.
     */
    public final int computeHash() {
        ArrayList<Long> acc = new ArrayList<>();
        long[] timestamps = null;
        // A null row list multiplies the hash by 37 in place of timestamps, while an empty list
        // adds nothing, so the two cases hash differently.
        if (this.rows != null) {
            acc.clear();
            int count = this.rows.size();
            for (int i = 0; i < count; i++) {
                SearchEntry item = getRow(i);
                if (item != null) {
                    acc.add(item.updatedAt);
                }
            }
            int n = acc.size();
            timestamps = new long[n];
            for (int i2 = 0; i2 < n; i2++) {
                timestamps[i2] = acc.get(i2).longValue();
            }
        }
        Checksum h = new Checksum();
        h.addInt(0);
        h.addInt(this.flags);
        h.addInt(this.kind);
        h.addObject(this.title);
        h.addObject(this.indexCsv);
        if (timestamps == null) {
            h.hash *= 37;
        } else {
            for (long timestamp : timestamps) {
                h.addLong(timestamp);
            }
        }
        this.hash = h.hash;
        return this.hash;
    }

    /**
     * Clears the derived fields, then rebuilds them in one pass over the rows. The first row fills
     * firstEntry. The first media control fills action, subtitle and caption. Each control with a
     * positive timeout adds to spanCount or totalHeight according to its type, scaled by the
     * current repeat factor.
     */
    @Override
    public final void reset() {
        this.subtitle = null;
        this.caption = null;
        this.action = null;
        this.firstEntry = null;
        this.spanCount = 0;
        this.totalHeight = 0;
        int count = this.rows.size();
        if (count < 0) {
            return;
        }
        // factor is the repeat multiplier opened by loop-start rows (512) and closed by loop-end rows (1024)
        int factor = 1;
        // True until the first non-null row has been handled, including loop markers; a type-0
        // control on that row sets spanCount instead of adding to totalHeight.
        boolean first = true;
        // Set only when the first media control is assigned to action; when that control is type
        // 8, later type 7, 12 and default-case controls add nothing.
        boolean imageAction = false;
        for (int i = 0; i < count; i++) {
            SearchEntry item = getRow(i);
            if (item != null) {
                if (this.firstEntry == null) {
                    this.firstEntry = item;
                }
                if (item.isMediaItem()) {
                    ControlTable.Control control = item.item;
                    if (control != null) {
                        if (this.action == null) {
                            this.action = control;
                            if (control.type == 8) {
                                imageAction = true;
                            } else {
                                imageAction = false;
                            }
                        }
                        // Both values come from the first media control and are not replaced by
                        // later rows.
                        if (this.subtitle == null && this.caption == null) {
                            this.subtitle = control.cls;
                            this.caption = control.pkg;
                        }
                        // Controls with a timeout of 0 or less contribute to neither sum.
                        if (control.timeout > 0) {
                            switch (control.type) {
                                // For example, a first-row type-0 control with timeout 500 sets
                                // spanCount to 500, while the same control on a later row inside a
                                // factor-2 scope adds 1000 to totalHeight.
                                case 0:
                                    if (first) {
                                        this.spanCount = control.timeout;
                                    } else {
                                        this.totalHeight += factor * control.timeout;
                                    }
                                    break;
                                // These types affect action, subtitle and caption but add nothing
                                // to either sum.
                                case 5:
                                case 6:
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                case 18:
                                case 19:
                                case 20:
                                case 21:
                                    break;
                                // Adds displayMode * factor * timeout. A type-12 control with flag
                                // 16 then adds (coordinate count + 1) more copies of that amount.
                                // For example, displayMode 2, factor 3, timeout 100 and two
                                // coordinates give 600 + 3 * 600 = 2400. Otherwise, a control with
                                // both flags 512 and 1024 adds the base amount once more.
                                case 7:
                                case 12:
                                    if (!imageAction) {
                                        this.totalHeight += item.displayMode * factor * control.timeout;
                                        if (control.type == 12 && control.hasFlag(16)) {
                                            this.totalHeight += (CommandEvaluator.countCoords(control.readKey("coords:")) + 1)
                                                    * (item.displayMode * factor * control.timeout);
                                        } else if (control.hasFlag(512) && control.hasFlag(1024)) {
                                            this.totalHeight += item.displayMode * factor * control.timeout;
                                        }
                                    }
                                    break;
                                case 17:
                                    this.totalHeight += factor * control.timeout;
                                    break;
                                // Tap and extra times go to totalHeight, while spanCount counts
                                // one display fewer when displayMode is above 1; displayMode 3,
                                // factor 2 and timeout 50 add 2 * 2 * 50 = 200.
                                case 22:
                                    if (control.hasFlag(8)) {
                                        this.totalHeight += factor * control.readIntKey("imagetapms:");
                                    }
                                    if (control.hasFlag(16)) {
                                        this.totalHeight += factor * control.getMs(true);
                                    }
                                    if (item.displayMode > 1) {
                                        this.spanCount += factor * (item.displayMode - 1) * control.timeout;
                                    } else {
                                        this.spanCount += factor * item.displayMode * control.timeout;
                                    }
                                    break;
                                // Adds tap and extra times, then falls into the default span rule
                                // shared with unlisted types.
                                case 1:
                                    if (control.hasFlag(8)) {
                                        this.totalHeight += factor * control.readIntKey("imagetapms:");
                                    }
                                    if (control.hasFlag(2)) {
                                        this.totalHeight += factor * control.getMs(true);
                                    }
                                    // falls through
                                default:
                                    if (!imageAction) {
                                        if (item.displayMode > 1) {
                                            this.spanCount += factor * (item.displayMode - 1) * control.timeout;
                                        } else {
                                            this.spanCount += factor * item.displayMode * control.timeout;
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                } else if (item.isBasic()) {
                    // Basic rows add their record time, plus their start time unless isLocal is
                    // true; a row without extraInfo adds nothing.
                    if (!(item.extraInfo == null)) {
                        this.totalHeight += factor * item.extraInfo.recTime;
                        if (!item.isLocal()) {
                            this.totalHeight += factor * item.extraInfo.startTime;
                        }
                    }
                } else if (item.type == 512) {
                    // Loop-start rows multiply the factor by their repeat count, so nested starts
                    // of 3 and 2 give 6.
                    factor *= item.displayMode;
                } else if (item.type == 1024) {
                    // Loop-end rows divide the factor back, so ends of 2 and then 3 return 6 to 3
                    // and then 1. A zero count resets the factor to 1, and the factor is never
                    // allowed to drop below 1.
                    factor = item.displayMode == 0 ? 1 : factor / item.displayMode;
                    if (factor <= 0) {
                        factor = 1;
                    }
                }
                first = false;
            }
        }
        // With no first row, pageNumber keeps its previous value; createImage writes the same
        // value to the first row's mask so a later reset keeps it.
        if (this.firstEntry != null) {
            this.pageNumber = this.firstEntry.mask;
        }
    }

    /**
     * Reads getCount rows starting at the cursor's current position, calling moveToNext after each
     * read, so the cursor must already be on the first row. Derived fields are not refreshed here;
     * reset rebuilds them from the new rows.
     */
    @Override
    public final void load(Cursor cursor, int[] columns) {
        this.rows.clear();
        int count = cursor.getCount();
        if (count <= 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            SearchEntry item = new SearchEntry();
            item.readFromCursor(cursor, columns);
            this.rows.add(item);
            cursor.moveToNext();
        }
    }

    /**
     * Translates stored 1-based positions through a map whose keys and values are 0-based. For
     * example, startRow 5 looks up key 4, and if that maps to 2 the new startRow is 3. A missing
     * key turns startRow into 0, and startPage into 0 for index items or -1 otherwise.
     */
    public static void remapIndices(AppEntry entry, SparseIntArray mapping) {
        if (entry != null) {
            // Decided before any field changes; it depends on action, which reset fills.
            boolean isIndexItem = entry.action != null && entry.action.type == 18;
            if (entry.startRow > 0) {
                entry.startRow = mapping.get(entry.startRow - 1, -1);
                if (entry.startRow >= 0) {
                    entry.startRow += 1;
                } else {
                    entry.startRow = 0;
                }
            }
            if (entry.startPage > 0) {
                entry.startPage = mapping.get(entry.startPage - 1, -1);
                if (entry.startPage >= 0) {
                    entry.startPage += 1;
                } else if (isIndexItem) {
                    entry.startPage = 0;
                } else {
                    entry.startPage = -1;
                }
            }
            // Each list value above 0 is remapped the same way as startRow and written back with
            // storeIndexList; a value of 0 is kept as 0.
            if (isIndexItem) {
                ArrayList<Integer> indices = parseIndexList(entry);
                if (indices != null) {
                    int count = indices.size();
                    for (int i = 0; i < count; i++) {
                        int targetVal = indices.get(i).intValue();
                        if (targetVal > 0) {
                            targetVal = mapping.get(targetVal - 1, -1);
                            if (targetVal >= 0) {
                                targetVal += 1;
                            } else {
                                targetVal = 0;
                            }
                            indices.set(i, targetVal);
                        }
                    }
                    storeIndexList(entry, indices);
                }
            }
        }
    }

    /**
     * Default state: empty title and indexCsv, orderKey, height and gap at -1, startPage at -1 and
     * no derived fields.
     */
    public AppEntry() {
        this.title = "";
        this.indexCsv = "";
        this.flags = 0;
        this.hash = 0;
        this.orderKey = -1;
        this.styleFlags = 0;
        this.startRow = 0;
        this.startPage = -1;
        this.subtitle = null;
        this.caption = null;
        this.pageNumber = 0;
        this.spanCount = 0;
        this.totalHeight = 0;
        this.action = null;
        this.firstEntry = null;
        this.kind = 0;
        this.extra = 0;
        this.height = -1;
        this.gap = -1;
    }

    /**
     * Copies the scalar fields and shares the source's row objects. When the copied bits mark the
     * entry nested, it instead deep-copies each non-null row and its sub-objects. It ends with
     * reset, so action and firstEntry are rebuilt from the new rows rather than copied.
     */
    public AppEntry(AppEntry source) {
        super(0);
        this.cursorId = -1L;
        this.rows = new ArrayList<>();
        this.title = "";
        this.indexCsv = "";
        this.flags = 0;
        this.hash = 0;
        this.orderKey = -1;
        this.styleFlags = 0;
        this.startRow = 0;
        this.startPage = -1;
        this.subtitle = null;
        this.caption = null;
        this.pageNumber = 0;
        this.spanCount = 0;
        this.totalHeight = 0;
        this.action = null;
        this.firstEntry = null;
        this.kind = 0;
        this.extra = 0;
        this.height = -1;
        this.gap = -1;
        this.cursorId = source.cursorId;
        int count = source.rows.size();
        for (int i = 0; i < count; i++) {
            this.rows.add(source.rows.get(i));
        }
        this.title = source.title;
        this.indexCsv = source.indexCsv;
        this.flags = source.flags;
        this.hash = source.hash;
        this.orderKey = source.orderKey;
        this.styleFlags = source.styleFlags;
        this.startRow = source.startRow;
        this.startPage = source.startPage;
        this.kind = source.kind;
        this.subtitle = source.subtitle;
        this.caption = source.caption;
        this.pageNumber = source.pageNumber;
        this.spanCount = source.spanCount;
        this.totalHeight = source.totalHeight;
        // Reads the flags and styleFlags copied just above, so this check must follow those
        // assignments.
        if (isNested()) {
            this.cursorId = 0;
            this.rows.clear();
            int count2 = source.rows.size();
            for (int i2 = 0; i2 < count2; i2++) {
                SearchEntry item = source.rows.get(i2);
                if (item != null) {
                    SearchEntry copy = new SearchEntry(item);
                    if (copy.extraInfo != null) {
                        copy.extraInfo = new RecordTable.IdRange(item.extraInfo);
                        // Each copied record, app reference and control gets id 0, and the entry's
                        // cursorId is set to 0, while shared rows in the non-nested case keep
                        // their ids.
                        copy.extraInfo.id = 0;
                    }
                    if (copy.extraData != null) {
                        copy.extraData = new Selections.AppRef(item.extraData, true);
                        copy.extraData.id = 0;
                    }
                    if (copy.item != null) {
                        copy.item = new ControlTable.Control(item.item);
                        copy.item.rowId = 0;
                    }
                    this.rows.add(copy);
                }
            }
        }
        this.width = source.width;
        this.height = source.height;
        this.gap = source.gap;
        reset();
    }

    /**
     * Orders by ascending orderKey, and a null argument compares as equal; a non-AppEntry argument
     * fails the cast with ClassCastException.
     */
    @Override
    public final int compareTo(Object o) {
        AppEntry entry = (AppEntry) o;
        return entry != null ? this.orderKey - entry.orderKey : 0;
    }

    /**
     * Returns indexCsv without its leading tab when hasIndent holds, otherwise an empty string.
     */
    public final String getIndentedText() {
        if (hasIndent()) {
            return this.indexCsv.substring(1);
        }
        return "";
    }

    /**
     * Requires a first row and a non-empty row list. It is true when the first row is remote, or
     * when an action exists and is not type 18.
     */
    public static boolean hasVisibleContent(AppEntry entry) {
        if (entry == null || entry.firstEntry == null) {
            return false;
        }
        if (entry.rows.size() <= 0) {
            return false;
        }
        SearchEntry first = entry.firstEntry;
        if (first != null && first.isRemote()) {
            return true;
        }
        if (entry.action != null && entry.action.type != 18) {
            return true;
        }
        return false;
    }

    /**
     * Returns null unless the entry has a first row and a type-18 action, and an empty list when
     * indexCsv is empty. A part that is not a plain integer becomes 0, so "3,x,5" gives [3, 0, 5].
     * Because String.split drops trailing empty strings, "3,5," gives [3, 5].
     */
    public static ArrayList<Integer> parseIndexList(AppEntry entry) {
        ArrayList<Integer> result = null;
        if (entry != null) {
            if (entry.firstEntry != null) {
                if (entry.action != null && entry.action.type == 18) {
                    result = new ArrayList<>();
                    if (entry.indexCsv != null && entry.indexCsv.length() > 0) {
                        String[] parts = entry.indexCsv.split(",");
                        if (parts != null && parts.length > 0) {
                            for (int i = 0; i < parts.length; i++) {
                                String part = parts[i];
                                int val = 0;
                                try {
                                    val = Integer.valueOf(part);
                                } catch (NumberFormatException e) {
                                }
                                result.add(val);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only acts for type-18 entries with a first row, and otherwise leaves indexCsv unchanged. It
     * writes exactly one value per row: it pads the given list with zeros, which also changes the
     * caller's list, and ignores values beyond the row count. For example, three rows and [7] give
     * "7,0,0".
     */
    public static void storeIndexList(AppEntry entry, ArrayList<Integer> indices) {
        if (entry != null) {
            if (entry.firstEntry != null) {
                if (entry.action != null && entry.action.type == 18) {
                    int count = entry.rows.size();
                    // With no rows or empty action content, the list is replaced by an empty
                    // string.
                    if (count > 0 && entry.action.content != null && entry.action.content.length() > 0) {
                        while (count > indices.size()) {
                            indices.add(0);
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(indices.get(0));
                        for (int i = 1; i < count; i++) {
                            sb.append(",");
                            sb.append(indices.get(i));
                        }
                        entry.indexCsv = sb.toString();
                        return;
                    }
                    entry.indexCsv = "";
                }
            }
        }
    }

    /**
     * Null and empty groups give false. Otherwise it is true when no visible row carries a control
     * of type 1, 9, 20 or 22.
     */
    public static boolean hasNoPlayableItems(StrokeGroup group) {
        boolean result = false;
        if (group == null) {
            return false;
        }
        if (group.rows.size() <= 0) {
            return false;
        }
        int count = group.rows.size();
        for (int i = 0; i < count; i++) {
            SearchEntry item = group.getRow(i);
            if (item != null && item.isVisible() && item.item != null) {
                int type = item.item.type;
                if (type == 1 || type == 9 || type == 20 || type == 22) {
                    result = true;
                    break;
                }
            }
        }
        return !result;
    }

    /**
     * Null and empty groups give false. Otherwise it is false as soon as a visible row has a
     * type-6 control, or a type-7 control whose mapped reservedInt is 0.
     */
    public static boolean isPlainList(StrokeGroup group) {
        if (group == null) {
            return false;
        }
        if (group.rows.size() <= 0) {
            return false;
        }
        int count = group.rows.size();
        for (int i = 0; i < count; i++) {
            SearchEntry item = group.getRow(i);
            if (item != null && item.isVisible() && item.item != null) {
                if (item.item.type == 6 || (item.item.type == 7 && GestureBuilder.mapCode(item.item.reservedInt) == 0)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * For each enabled node whose orderKey is in roots, gathers 0-based positions: startRow - 1,
     * startPage - 1 and each index-list value minus 1. Remote loop markers first add their own
     * page or row if absent.
     */
    public static ArrayList<Integer> collectIndices(ArrayList<AppEntry> nodes, ArrayList<Integer> roots) {
        ArrayList<Integer> result = new ArrayList<>();
        int count = nodes.size();
        for (int i = 0; i < count; i++) {
            AppEntry node = nodes.get(i);
            if (node != null && !node.isDisabled() && roots.contains(node.orderKey)) {
                if (node.firstEntry != null && node.firstEntry.isRemote()) {
                    switch (node.firstEntry.type) {
                        case 512:
                            if (!result.contains(node.startPage - 1)) {
                                result.add(node.startPage - 1);
                                break;
                            }
                            break;
                        case 1024:
                            if (!result.contains(node.startRow - 1)) {
                                result.add(node.startRow - 1);
                                break;
                            }
                            break;
                    }
                }
                // These two are added without a duplicate check, so the result can repeat them;
                // unset fields give -1 for startRow 0 and -2 for startPage -1.
                result.add(node.startRow - 1);
                result.add(node.startPage - 1);
                ArrayList<Integer> children = parseIndexList(node);
                if (children != null) {
                    int subCount = children.size();
                    for (int j = 0; j < subCount; j++) {
                        int numb = children.get(j).intValue() - 1;
                        if (!result.contains(numb)) {
                            result.add(numb);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Row types marking the end and start of a repeat scope; reset and collectIndices test the
     * same numbers as literals.
     */
    private static final int GROUP_END   = 1024;
    private static final int GROUP_START = 512;

    /**
     * Builds a bare control with rowId 0, leaving every other field at the control's own default.
     */
    public static ControlTable.Control newAction(int type, int timeout) {
        ControlTable.Control action = new ControlTable.Control();
        action.rowId = 0;
        action.type = type;
        action.timeout = timeout;
        return action;
    }

    /**
     * Builds a type-1 action: fromIndex is 90 when wide and 95 otherwise, and toIndex is 100.
     * Starred sets bit 1 on the row's flags, and kind is -2. reset runs last so the derived fields
     * include the finished control.
     */
    public static AppEntry createShortcut(long id, int timeout, String label, Selections.AppRef icon, boolean starred, boolean wide) {
        ControlTable.Control action = newAction(1, timeout);
        action.imgId = icon.id;
        action.flag = 33;
        action.fromIndex = wide ? 90 : 95;
        action.toIndex = 100;
        // The icon's bounds are stored as the action content in flattened rect form.
        action.content = icon.bounds().flattenToString();
        AppEntry entry = newWithAction(action, id, label);
        SearchEntry first = entry.getRow(0);
        first.extraData = icon;
        if (starred) first.flags |= 1;
        entry.indexCsv = "";
        entry.kind = -2;
        entry.flags |= 3;
        entry.reset();
        return entry;
    }

    /**
     * Builds a type-5 action with timeout 1; a null extraText is stored as an empty string, and
     * kind is -1.
     */
    public static AppEntry createIntentItem(long id, String label, String className, String packageName, String content, String extraText) {
        ControlTable.Control action = newAction(5, 1);
        action.cls = className;
        action.pkg = packageName;
        action.reservedText = extraText == null ? "" : extraText;
        // Non-null content is stored and also sets bit 0x10 on the action's flag.
        if (content != null) {
            action.content = content;
            action.flag |= 0x10;
        }
        AppEntry entry = newWithAction(action, id, label);
        entry.indexCsv = "";
        entry.kind = -1;
        entry.flags |= 3;
        entry.startPage = 0;
        entry.getRow(0).order = 0;
        entry.reset();
        return entry;
    }

    /**
     * Builds a type-6 action with empty content and timeout 1.
     */
    public static AppEntry createPlaceholder(long id, String label) {
        ControlTable.Control action = newAction(6, 1);
        action.content = "";
        AppEntry entry = newWithAction(action, id, label);
        entry.getRow(0).order = 0;
        entry.startPage = 0;
        entry.flags |= 3;
        entry.reset();
        return entry;
    }

    /**
     * Builds a nested entry whose single row is a loop-end marker with displayMode span and no
     * control, so reset treats it as closing a scope. The 1-based startRow is position + 1.
     */
    public static AppEntry createSpacer(int position, int span, long id, String label) {
        AppEntry entry = new AppEntry();
        SearchEntry row = new SearchEntry();
        row.id = 0;
        row.updatedAt = 0;
        row.type = GROUP_END;
        row.flags = 0;
        row.num = 0;
        row.group = 0;
        row.order = 0;
        row.displayMode = span;
        row.name = label;
        row.extraInfo = null;
        row.extraData = null;
        row.item = null;
        entry.addRow(row);
        entry.setNested(true);
        entry.title = label;
        entry.subtitle = "";
        entry.caption = "";
        entry.indexCsv = "";
        entry.kind = 0;
        entry.startRow = position + 1;
        entry.startPage = 0;
        entry.flags |= 3;
        entry.reset();
        return entry;
    }

    /**
     * Builds a type-0 action; since it is the first row, reset sets spanCount to duration when
     * duration is positive.
     */
    public static AppEntry createBlank(int duration, long id, String label, boolean starred) {
        ControlTable.Control action = newAction(0, duration);
        AppEntry entry = newWithAction(action, id, label);
        SearchEntry first = entry.getRow(0);
        first.order = 0;
        // The star bit is set only when the duration is positive.
        if (starred && duration > 0) first.flags |= 1;
        entry.kind = 0;
        entry.startPage = 0;
        entry.flags |= 3;
        entry.reset();
        return entry;
    }

    /**
     * Builds a type-17 action from the file's fields, and the 0x83 bits add the flagged bit to the
     * usual 0x3.
     */
    public static AppEntry createImage(long id, int timeout, int region, String label, ActionItem file) {
        ControlTable.Control action = newAction(17, timeout);
        action.content = file.name;
        action.memId = file.fileId;
        action.cls = file.className;
        action.pkg = file.packageName;
        action.imgId = file.startPos;
        // The region is stored only when it fits a signed byte, -128 to 127; otherwise reservedInt
        // keeps its default.
        if (-128 <= region && region <= 127) {
            action.reservedInt = region;
        }
        AppEntry entry = newWithAction(action, id, label);
        entry.flags |= 0x83;
        entry.reset();
        int pageColor = file.color;
        // After reset, pageNumber and the first row's mask are overwritten with the file color, or
        // with the panel tag color when that color is 0.
        if (pageColor == 0) {
            pageColor = Settings2.PanelSettings.tagColor;
        } else {
            int scale = Settings2.PanelSettings.scale;
        }
        entry.pageNumber = pageColor;
        SearchEntry first = entry.firstEntry;
        if (first != null) {
            first.mask = pageColor;
        }
        return entry;
    }

    /**
     * Adds the non-null rows themselves, not copies, and renumbers their num field 0, 1, 2 and so
     * on, skipping nulls.
     */
    public static AppEntry createFromRows(String title, ArrayList<SearchEntry> list) {
        AppEntry entry = new AppEntry();
        entry.startPage = 0;
        String subtitle = "";
        String caption = "";
        if (list != null) {
            int count = list.size();
            int num = 0;
            for (int i = 0; i < count; i++) {
                SearchEntry row = list.get(i);
                if (row != null) {
                    // Only a media row at index 0 with a type-0 control supplies subtitle and
                    // caption here.
                    if (i == 0 && row.isMediaItem()) {
                        ControlTable.Control control = row.item;
                        if (control != null && control.type == 0) {
                            subtitle = control.cls;
                            caption = control.pkg;
                        }
                    }
                    row.num = num;
                    entry.addRow(row);
                    num++;
                }
            }
        }
        entry.setNested(true);
        entry.title = title;
        entry.subtitle = subtitle;
        entry.caption = caption;
        entry.indexCsv = "";
        entry.kind = -1;
        // The 0x3 bits are added only when the first row is a media item; reset then rebuilds the
        // derived fields from these rows.
        if (entry.rows.size() > 0 && entry.getRow(0).isMediaItem()) {
            entry.flags |= 3;
        }
        entry.reset();
        return entry;
    }

    /**
     * Creates a nested entry whose single row is type 8, with order -1 and displayMode 1, carrying
     * the given control. reset is not run here; every factory in this class that uses it calls
     * reset after adjusting the entry.
     */
    public static AppEntry newWithAction(ControlTable.Control action, long id, String label) {
        AppEntry entry = new AppEntry();
        SearchEntry row = new SearchEntry();
        row.id = 0;
        row.updatedAt = 0;
        row.type = 8;
        row.flags = 0;
        row.num = 0;
        row.group = 0;
        row.order = -1;
        row.displayMode = 1;
        row.name = label;
        row.extraInfo = null;
        row.extraData = null;
        row.item = action;
        entry.addRow(row);
        entry.setNested(true);
        entry.title = label;
        return entry;
    }

    /**
     * Builds a type-19 action. Without a source item, memId and the color stay 0; a positive memId
     * adds the 0x83 bits.
     */
    public static AppEntry createText(long id, String label, ActionItem student) {
        ControlTable.Control action = newAction(19, 1);
        int tagColor;
        if (student == null) {
            action.memId = 0;
            tagColor = 0;
        } else {
            action.content = student.name;
            action.memId = student.fileId;
            action.cls = student.className;
            action.pkg = student.packageName;
            action.imgId = student.startPos;
            tagColor = student.color;
            if (tagColor == 0) {
                tagColor = Settings2.PanelSettings.tagColor;
            } else {
                int scale = Settings2.PanelSettings.scale;
            }
        }
        action.reservedInt = 0;
        AppEntry entry = newWithAction(action, id, label);
        entry.flags |= 3;
        entry.startPage = 0;
        if (action.memId > 0) {
            entry.flags |= 0x83;
        }
        entry.reset();
        // Set after reset, so the tag color replaces the value reset copied from the first row's
        // mask.
        entry.pageNumber = tagColor;
        return entry;
    }

    /**
     * Builds a type-12 action with timeout 0, so reset adds nothing to either sum for it.
     */
    public static AppEntry createPicture(long id, Resources res, int flags, String imageUri, String bounds, Point targetSize) {
        ControlTable.Control action = newAction(12, 0);
        action.flag = flags;
        action.reservedInt = 0;
        action.toIndex = 0;
        action.fromIndex = 0;
        // Uses the URI only when typeOf returns 2; otherwise it stores the target's half size, so
        // 1080x1920 gives "(540 960 0 0)".
        if (imageUri == null || ScriptLine.typeOf(imageUri) != 2) {
            action.content = '(' + String.valueOf(targetSize.x / 2) + ' ' + String.valueOf(targetSize.y / 2) + ' ' + String.valueOf(0) + ' ' + String.valueOf(0) + ')';
        } else {
            action.content = imageUri;
        }
        int mode = flags & 255;
        int rectCount = 0;
        // Coordinates are kept only for modes 8 and 16 (the low byte of flags) and only when
        // parsing succeeds. Their count is passed to the label builder.
        if (bounds != null && bounds.length() > 0 && (mode == 8 || mode == 16)) {
            ArrayList<String> rectList = new ArrayList<>();
            if (CommandEvaluator.parseCoordList(bounds, rectList)) {
                action.setKeyValue("coords:", bounds);
                rectCount = rectList.size();
            }
        }
        // Records the full target rectangle, so 1080x1920 gives "(0 0 1080 1920)".
        action.setKeyValue("imagerect:", '(' + "0" + ' ' + "0" + ' ' + String.valueOf(targetSize.x) + ' ' + String.valueOf(targetSize.y) + ')');
        AppEntry entry = newWithAction(action, id, UnitEditorTouchView.buildUnitName(res, AppSettings.labelFlags & 0x6ff, rectCount));
        SearchEntry row = entry.getRow(0);
        row.extraData = null;
        row.order = 0;
        entry.flags |= 3;
        entry.reset();
        return entry;
    }

    /**
     * Builds a type-3 action whose flag is taken from the argument, and marks the row as starred
     * after reset.
     */
    public static AppEntry createCheckItem(long id, int timeout, String label, int flags, boolean starred) {
        ControlTable.Control action = newAction(3, timeout);
        action.flag = flags;
        AppEntry entry = newWithAction(action, id, label);
        entry.indexCsv = "";
        entry.kind = 0;
        entry.flags |= 3;
        entry.reset();
        if (starred) {
            entry.getRow(0).flags |= 1;
        }
        return entry;
    }

    /**
     * Builds a type-2 action with the given component and package, and kind -1.
     */
    public static AppEntry createButton(long id, int duration, String label, String component, String packageName, boolean starred) {
        ControlTable.Control action = newAction(2, duration);
        action.cls = component;
        action.pkg = packageName;
        AppEntry entry = newWithAction(action, id, label);
        entry.indexCsv = "";
        entry.kind = -1;
        entry.flags |= 3;
        if (starred) {
            entry.getRow(0).flags |= 1;
        }
        // A null or empty component sets bit 1 on the action's flag.
        if (action.cls == null || action.cls.length() <= 0) {
            action.flag |= 1;
        }
        entry.reset();
        return entry;
    }

    /**
     * Creates an entry with one blank row, makes it the first row and turns it into a loop start.
     */
    public static AppEntry createDetached(int position, int type, long id, String label) {
        AppEntry entry = new AppEntry();
        SearchEntry row = new SearchEntry();
        entry.addRow(row);
        entry.firstEntry = row;
        applyLoopStart(entry, position, id, type, label);
        return entry;
    }

    /**
     * Rewrites the entry's first row as a loop-start marker: displayMode holds the repeat count
     * that reset multiplies into its factor, and the 1-based startPage is position + 1.
     */
    public static void applyLoopStart(AppEntry entry, int position, long id, int type, String label) {
        // Does nothing when there is no entry or first row to rewrite.
        if (entry == null || entry.firstEntry == null) return;
        SearchEntry row = entry.firstEntry;
        row.id = 0;
        row.updatedAt = 0;
        row.type = GROUP_START;
        row.flags = 0;
        row.num = 0;
        row.group = 0;
        row.order = 0;
        row.displayMode = type;
        row.name = label;
        row.extraInfo = null;
        row.extraData = null;
        row.item = null;
        entry.setNested(true);
        entry.title = label;
        entry.subtitle = "";
        entry.caption = "";
        entry.indexCsv = "";
        entry.kind = 0;
        entry.startRow = 0;
        entry.startPage = position + 1;
        entry.flags |= 3;
        entry.reset();
    }
}
