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
}
