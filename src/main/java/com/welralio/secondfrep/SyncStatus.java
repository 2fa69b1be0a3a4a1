package com.welralio.secondfrep;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last run of a macro as the player records it (CommandEvaluator.saveStepStatus, prefs
 * "frep2laststatus": "fid" + id the last step, negative when the run failed; "ftime" + id when).
 */
public final class SyncStatus {
	public static final class Info {
		public long time;
		public int step;
		public boolean synced;
		public String message;
	}

	/** The last run of macro fid, or null when none is recorded. */
	public static Info getStatus(Context context, long fid) {
		SharedPreferences prefs = context.getSharedPreferences("frep2laststatus", Context.MODE_PRIVATE);
		int step = prefs.getInt("fid" + fid, 0);
		if (step == 0) return null;
		Info info = new Info();
		info.synced = step > 0;
		info.step = Math.abs(step);
		info.time = prefs.getLong("ftime" + fid, 0L);
		info.message = context.getString(info.synced ? R.string.sync_status_done : R.string.sync_status_failed, info.step);
		return info;
	}
}
