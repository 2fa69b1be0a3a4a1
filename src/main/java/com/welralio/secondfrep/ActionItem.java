package com.welralio.secondfrep;

/**
 * One row of the finger table: a recorded macro ("finger") with its list settings.
 */
public final class ActionItem {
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

	/** Copies every column but the row id. */
	public final void copyFrom(ActionItem from) {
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
}
