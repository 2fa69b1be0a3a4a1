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

	/** Leaves the fields unset, for a copy that copyFrom fills. */
	public ActionItem(int unused) {
	}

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

	/** Copies every column of src, its id included. */
	public final void copyFrom(ActionItem src) {
		this.fileId = src.fileId;
		this.order = src.order;
		this.flags = src.flags;
		this.skip = src.skip;
		this.repeat = src.repeat;
		this.attributes = src.attributes;
		this.name = src.name;
		this.className = src.className;
		this.packageName = src.packageName;
		this.intent = src.intent;
		this.startPos = src.startPos;
		this.count = src.count;
		this.totalTime = src.totalTime;
		this.color = src.color;
		this.created = src.created;
		this.updated = src.updated;
		this.lastUsed = src.lastUsed;
		this.gtrigger = src.gtrigger;
		this.tag = src.tag;
		this.vars = src.vars;
	}

	/** Flag 0x100000: a macro flow, whose blocks are in the function tables. */
	public final boolean isSystemFile() {
		return (this.flags & 0x100000) != 0;
	}
}
