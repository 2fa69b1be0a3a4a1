/*
 * Holds one list row loaded from a database cursor: its type, sort number, flags and an optional
 * control item. From these it works out which icon, title and label resources to show for the row.
 * The type sets the category: values up to 4 are basic rows, 0 and 1 are local ones, 8 is a media
 * item backed by item, and 512 and 1024 are loop start and loop end. Bits in flags toggle
 * visibility and other markers, and every constructor starts from the defaults set by reset.
 */
package com.welralio.secondfrep;

import android.database.Cursor;


/* Entries compare by num. */
public final class SearchEntry implements Comparable {
    public long id;
    public long updatedAt;
    public ControlTable.Control item;
    public int extra;
    public int flags;
    public int group;
    public int mask;
    public String name;
    public Selections.AppRef extraData;
    public RecordTable.IdRange extraInfo;
    public int num;
    public int position;
    public int type;
    public int displayMode;
    public int order;

    public SearchEntry() {
        reset();
    }

    /**
     * Starts from the reset defaults, so only type and item differ from an empty entry.
     */
    public SearchEntry(int type, ControlTable.Control action) {
        reset();
        this.type = type;
        item = action;
    }

    /**
     * Copies every field that readFromCursor fills, plus item, extraInfo and extraData, and points
     * at the same objects as the source; position stays at its reset value of 0.
     */
    public SearchEntry(SearchEntry entry) {
        reset();
        this.id = entry.id;
        this.updatedAt = entry.updatedAt;
        this.type = entry.type;
        this.flags = entry.flags;
        this.num = entry.num;
        this.group = entry.group;
        this.order = entry.order;
        this.displayMode = entry.displayMode;
        this.mask = entry.mask;
        this.extra = entry.extra;
        this.name = entry.name;
        this.extraInfo = entry.extraInfo;
        this.extraData = entry.extraData;
        this.item = entry.item;
    }

    /**
     * Keys -3 to 0 have their own drawables, and -3 has no selected variant; any other key, such
     * as 5, falls to the generic pair.
     */
    public static int getIconId(int iconKey, boolean selected) {
        return switch (iconKey) {
            case -3 -> R.drawable.ic_row_kind_m3;
            case -2 -> selected
                    ? R.drawable.ic_row_kind_m2_selected
                    : R.drawable.ic_row_kind_m2;
            case -1 -> selected
                    ? R.drawable.ic_row_kind_m1_selected
                    : R.drawable.ic_row_kind_m1;
            case 0 -> selected
                    ? R.drawable.ic_row_kind_0_selected
                    : R.drawable.ic_row_kind_0;
            default -> selected
                    ? R.drawable.ic_row_kind_other_selected
                    : R.drawable.ic_row_kind_other;
        };
    }

    /**
     * Takes a drawable id from getIconId and maps either variant of kind 0, -1, -2 or other to its
     * alt drawable; the -3 icon and unknown ids come back unchanged.
     */
    public static int getAltIconId(int iconKey) {
        if (iconKey == R.drawable.ic_row_kind_0_selected || iconKey == R.drawable.ic_row_kind_0) {
            return R.drawable.ic_row_kind_0_alt;
        }
        if (iconKey == R.drawable.ic_row_kind_m1_selected || iconKey == R.drawable.ic_row_kind_m1) {
            return R.drawable.ic_row_kind_m1_alt;
        }
        if (iconKey == R.drawable.ic_row_kind_m2_selected || iconKey == R.drawable.ic_row_kind_m2) {
            return R.drawable.ic_row_kind_m2_alt;
        }
        if (iconKey == R.drawable.ic_row_kind_other_selected || iconKey == R.drawable.ic_row_kind_other) {
            return R.drawable.ic_row_kind_other_alt;
        }
        return iconKey;
    }

    /**
     * Only -3, -1 and 0 have titles; every other key, including -2, gives 0.
     */
    public static int getTitleRes(int titleKey) {
        return switch (titleKey) {
            case -3 -> R.string.row_title_m3;
            case -1 -> R.string.row_title_m1;
            case 0 -> R.string.row_title_0;
            default -> 0;
        };
    }

    public final int getPosition() {
        return position;
    }

    /**
     * Basic rows yield -2 and media items defer to their control's type. Loop rows pick the once
     * or repeated icon by displayMode, which reset sets to 1, and anything else gives 0.
     */
    public final int getIconRes() {
        if (isBasic()) {
            return -2;
        }
        if (isMediaItem() && item != null) {
            return ControlTable.Control.typeIcon(item.type);
        }
        return switch (type) {
            case 512 -> displayMode == 1 ? R.drawable.ic_loop_start_once : R.drawable.ic_loop_start_n;
            case 1024 -> displayMode == 1 ? R.drawable.ic_loop_end_once : R.drawable.ic_loop_end_n;
            default -> 0;
        };
    }

    /**
     * Orders ascending by num; a null argument compares as equal.
     */
    @Override
    public final int compareTo(Object other) {
        if (other == null) return 0;
        return num - ((SearchEntry) other).num;
    }

    public final int getTypeValue() {
        // The variant argument depends on the control type: type 7 passes reservedInt, type 19
        // passes 1 when memId is positive and 0 otherwise, and every other type passes flag.
        if (!isMediaItem() || item == null) return 0;
        return ControlTable.Control.typeIconVariant(
                item.type,
                item.type == 7 ? item.reservedInt
                        : item.type == 19 ? (item.memId > 0 ? 1 : 0)
                        : item.flag);
    }

    /**
     * Returns the leading run of characters above space after trimming, so "  open file" yields
     * "open"; an empty or all-blank name gives null.
     */
    public final String getFirstWord() {
        String trimmed = name.trim();
        if (trimmed == null || trimmed.length() <= 0) {
            return null;
        }
        int i = 0;
        int len = trimmed.length();
        while (i < len && trimmed.charAt(i) > ' ') i++;
        if (i <= 0) {
            return null;
        }
        return trimmed.substring(0, i);
    }

    public final int getLabelRes() {
        // For media items the label follows the control type, with -1 for types outside 0-3 and
        // 5-22. Other rows map types 0-3, 512 and 1024, and anything else gives 0.
        if (isMediaItem() && item != null) {
            return switch (item.type) {
                case 0 -> R.string.wait_screenshot_missing;
                case 1 -> R.string.step_type1;
                case 2 -> R.string.step_type2;
                case 3 -> R.string.step_type3;
                case 5 -> R.string.step_type5;
                case 6 -> R.string.step_type6;
                case 7 -> R.string.step_type7;
                case 8 -> R.string.step_type8;
                case 9 -> R.string.step_type9;
                case 10 -> R.string.step_type10;
                case 11 -> R.string.step_type11;
                case 12 -> R.string.step_type12;
                case 13 -> R.string.step_type13;
                case 14 -> R.string.step_type14;
                case 15 -> R.string.step_type15;
                case 16 -> R.string.step_type16;
                case 17 -> R.string.step_type8;
                case 18 -> R.string.step_type18;
                case 19 -> R.string.step_type19;
                case 20 -> R.string.step_type20;
                default -> item.type == 21
                        ? R.string.step_type21
                        : item.type == 22
                        ? R.string.step_type22
                        : -1;
            };
        }
        return switch (type) {
            case 0, 1, 2, 3 -> R.string.step_recording;
            case 512 -> R.string.step_loop_start;
            case 1024 -> R.string.step_loop_end;
            default -> 0;
        };
    }

    public final boolean isDirectory() {
        return isMediaItem() && item != null && item.type == 2;
    }

    /**
     * Sets the defaults every constructor starts from: id and updatedAt -1, displayMode 1, an
     * empty name, no references, and all other numbers 0.
     */
    public final void reset() {
        this.id = -1L;
        this.updatedAt = -1L;
        this.type = 0;
        this.displayMode = 1;
        this.num = 0;
        this.group = 0;
        this.order = 0;
        this.flags = 0;
        this.mask = 0;
        this.extra = 0;
        this.name = "";
        this.extraInfo = null;
        this.extraData = null;
        this.item = null;
        this.position = 0;
    }

    /* The 0x4000000 flag marks a hidden entry. */
    public final boolean isVisible() {
        // Visible unless bit 26 is set; setVisible(false) sets it.
        return (flags & 67108864) != 67108864;
    }

    public final boolean isBasic() {
        // Covers every type up to 4, so each local row, type 0 or 1, is also basic.
        return type <= 4;
    }

    public final boolean isMediaItem() {
        return type == 8;
    }

    public final boolean isLocal() {
        return type == 1 || type == 0;
    }

    public final boolean isRemote() {
        // These are the two loop types that getIconRes and getLabelRes give loop icons and labels.
        return type == 512 || type == 1024;
    }

    public final boolean isFlagged2() {
        return isMediaItem() && (flags & 2) == 2;
    }

    public final boolean isFlagged1() {
        return isMediaItem() && (flags & 1) == 1;
    }

    @Override
    public final String toString() {
        return "SE(id:" + id + ",num:" + num + ")" + name;
    }

    public final boolean isFlag16() {
        // Tests bit 24, 0x1000000, and only for the local types 0 and 1.
        return isLocal() && (flags & 0x1000000) == 16777216;
    }

    /**
     * Fills fields from fixed slots of columnIndices, so the array must hold at least 12 column
     * positions in this order; position, extraInfo, extraData and item keep their current values.
     */
    public final void readFromCursor(Cursor cursor, int[] columnIndices) {
        id = cursor.getLong(columnIndices[0]);
        cursor.getLong(columnIndices[1]);
        type = cursor.getInt(columnIndices[2]);
        num = cursor.getInt(columnIndices[3]);
        updatedAt = cursor.getLong(columnIndices[4]);
        name = cursor.getString(columnIndices[5]);
        displayMode = cursor.getInt(columnIndices[6]);
        group = cursor.getInt(columnIndices[7]);
        order = cursor.getInt(columnIndices[8]);
        flags = cursor.getInt(columnIndices[9]);
        mask = cursor.getInt(columnIndices[10]);
        extra = cursor.getInt(columnIndices[11]);
    }

    public final void setVisible(boolean visible) {
        if (!visible) {
            flags |= 67108864;
        } else {
            flags &= ~67108864;
        }
    }

    /**
     * Sets or clears bit 25, 0x2000000, of flags and leaves the other bits alone.
     */
    public final void setFlag(boolean flagged) {
        if (flagged) {
            flags |= 33554432;
        } else {
            flags &= ~33554432;
        }
    }

    /**
     * Zero is stored as 0, and 1 to 255 are stored with 32768 (bit 15) added, so 7 becomes 32775;
     * a negative value or one above 255 leaves extra unchanged.
     */
    public final void setExtraValue(int value) {
        if (value != 0) {
            if (value < 0 || value > 255) {
                return;
            }
            value = value + 32768;
        }
        this.extra = value;
    }
}
