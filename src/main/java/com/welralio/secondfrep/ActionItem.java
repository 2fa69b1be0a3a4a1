package com.welralio.secondfrep;

/**
 * One row of the finger table: a recorded macro ("finger") with its list settings.
 */
public final class ActionItem implements Comparable<ActionItem> {
	public long fileId;
	public int order;
	public int flags;
	public int skip;
	public int repeat;
	public int attributes;
	public String name;
	public String className;
	public String packageName;
	public String intent;
	public long startPos;
	public int count;
	public int totalTime;
	public int color;
	public long created;
	public long updated;
	public long lastUsed;
	public int gtrigger;
	public String tag;
	public String vars;
	/** Selected in the macro list. */
	public boolean checked;
	/** While the player runs it: how often a key step presses its keys, and the key play mode. */
	public int keyMode = 1;
	public int playMode;

	public ActionItem() {
		this.fileId = -1;
		this.name = "";
		this.className = "";
		this.packageName = "";
		this.intent = "";
		this.startPos = -1;
		this.tag = "";
		this.vars = "";
	}

	/** A finger to be filled by copyFrom; fileId is its row id, 0 until it is stored. */
	public ActionItem(long fileId) {
		this();
		this.fileId = fileId;
	}

	/** Copies every column, the row id too. */
	public final void copyFrom(ActionItem from) {
		this.fileId = from.fileId;
		this.order = from.order;
		this.flags = from.flags;
		this.skip = from.skip;
		this.repeat = from.repeat;
		this.attributes = from.attributes;
		this.name = from.name;
		this.className = from.className;
		this.packageName = from.packageName;
		this.intent = from.intent;
		this.startPos = from.startPos;
		this.count = from.count;
		this.totalTime = from.totalTime;
		this.color = from.color;
		this.created = from.created;
		this.updated = from.updated;
		this.lastUsed = from.lastUsed;
		this.gtrigger = from.gtrigger;
		this.tag = from.tag;
		this.vars = from.vars;
	}

	/** A finger kept as a list of steps (function rows) rather than as a plain recording. */
	public final boolean isSystemFile() {
		return (this.flags & 0x80000) != 0;
	}

	/**
	 * Adds the trigger bits of the saved sequence's steps to the finger's and, with withImage,
	 * takes the image of its first step that has one when the finger has none.
	 */
	public static void fillFromGroup(ActionItem finger, StrokeGroup group, FrepSession db, boolean withImage) {
		for (SearchEntry row : group.rows) {
			if (row != null) finger.gtrigger |= row.extra;
		}
		if (!withImage || finger.startPos > 0) return;
		for (SearchEntry row : group.rows) {
			if (row != null && row.item != null && row.item.imgId > 0 && db.loadImageRow(new Selections.AppRef(), row.item.imgId)) {
				finger.startPos = row.item.imgId;
				return;
			}
		}
	}

	/** The finger's flags, 0 for none. */
	public static int flagsOf(ActionItem item) {
		return item != null ? item.flags : 0;
	}

	public final boolean isChecked() {
		return this.checked;
	}

	public final void setChecked(boolean checked) {
		this.checked = checked;
	}

	/** A negative id marks a finger to delete (FrepSession.removeFingers). */
	public final boolean isRemoved() {
		return this.fileId < 0;
	}

	/** An empty macro that other macros link to: kept out of the list's colour, pin and conversion. */
	public final boolean isHidden() {
		return (this.flags & 0x400000) != 0;
	}

	/** Its steps cannot be converted or exported as copies. */
	public final boolean isReadOnly() {
		return (this.flags & 0x40000000) != 0;
	}

	/** A folder of the step editor: a list of steps that other macros play. */
	public final boolean isFolder() {
		return (this.flags & 0x2000000) != 0;
	}

	/** Played by another macro's steps. */
	public final boolean isLinked() {
		return (this.flags & 0x4000000) != 0;
	}

	/**
	 * Sets the kinds of the list filter's type bits (FingerFilterBar.selTypeOf): 2 autorun off,
	 * 4 saved, 8 hidden (an empty macro). Types that take kind 1 (none of the others) need none.
	 */
	public static void setSelType(ActionItem f, int types) {
		if ((types & 1) != 0) return;
		if ((types & 2) != 0) f.flags |= 0x100;
		if ((types & 4) != 0) f.flags |= 0x200000;
		if ((types & 8) != 0) f.flags |= 0x400000;
	}

	/** The list's order: by order, then by id. */
	@Override
	public final int compareTo(ActionItem other) {
		if (this.order != other.order) return this.order < other.order ? -1 : 1;
		return Long.compare(Math.abs(this.fileId), Math.abs(other.fileId));
	}

	/** The finger keeps its steps as a list of functions (a macro flow): flags bit 0x100000. */
	public final boolean isMacroFlow() {
		return (this.flags & 0x100000) != 0;
	}

	/** Steps of other fingers use this one (FrepSession.queryEditIdsForMem). */
	public final boolean hasReferences(FrepSession db) {
		return db != null && db.isDatabaseReady() && this.fileId > 0 && !db.queryEditIdsForMem(this.fileId).isEmpty();
	}

	// The run settings of the macro editor's settings pane, in flags: 0x4 locked, 0x8 inactive,
	// 0x20 restricted, 0x40000 global, 0x1000 tilt on with its mode in 0x6000, 0x10000000 always
	// on; the type (1 list, 2 small panel, 4 large panel) in 0x600000.

	public final boolean isLocked() {
		return (this.flags & 0x4) != 0;
	}

	public final boolean isActive() {
		return (this.flags & 0x8) == 0;
	}

	public final boolean isRestricted() {
		return (this.flags & 0x20) != 0;
	}

	public final boolean isGlobal() {
		return (this.flags & 0x40000) != 0;
	}

	/** A macro flow can be opened in the step editor. */
	public final boolean isReady() {
		return isMacroFlow();
	}

	/** Small and large panel types show a foreground window. */
	public final boolean hasForeground() {
		return (this.flags & 0x600000) != 0;
	}

	public final boolean isAlwaysOn() {
		return (this.flags & 0x10000000) != 0;
	}

	/** The tilt mode 0 to 3 (a rotation index). */
	public final int getOrientation() {
		return (this.flags >> 13) & 3;
	}

	/** 256, 512, 1024 or 2048 (attributes 0xf00), 0 for the default mode. */
	public final int getScreenMode() {
		return this.attributes & 0xf00;
	}

	public static int getType(ActionItem entry) {
		return typeOfBits(entry.flags >> 20);
	}

	static int typeOfBits(int bits) {
		return (bits & 4) != 0 ? 4 : (bits & 2) != 0 ? 2 : 1;
	}

	public static int getTypeText(int type) {
		return type == 4 ? R.string.info_entry_type_4 : type == 2 ? R.string.info_entry_type_2 : R.string.info_entry_type_1;
	}

	public static int getTypeIcon(int type) {
		return type == 4 ? R.drawable.control_type_4 : type == 2 ? R.drawable.control_type_2 : R.drawable.control_type_1;
	}

	/** The icon of the type held in bits 20 to 22 of flags. */
	public static int iconForSize(int flags) {
		return getTypeIcon(typeOfBits(flags >> 20));
	}

	/** Sets the type; returns whether it changed. */
	public static boolean applyType(ActionItem entry, int type) {
		int old = entry.flags;
		entry.flags = (old & ~0x600000) | (type == 2 ? 0x200000 : type == 4 ? 0x400000 : 0);
		return old != entry.flags;
	}
}
