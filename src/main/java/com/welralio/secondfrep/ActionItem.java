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
}
