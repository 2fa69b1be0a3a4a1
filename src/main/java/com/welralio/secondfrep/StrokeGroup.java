package com.welralio.secondfrep;

/**
 * The steps of one recorded sequence (memseq rows of one seqid), or a macro flattened for
 * playback by ItemList.buildGroup.
 */
public final class StrokeGroup extends CursorModel {

	/** A sequence keeps no values derived from its rows. */
	@Override
	public final void reset() {
	}

	/** Some step jumps elsewhere on success (group) or on failure (order). */
	public final boolean isGrouped() {
		for (SearchEntry row : this.rows) {
			if (row != null && (row.group != 0 || row.order != 0)) return true;
		}
		return false;
	}
}
