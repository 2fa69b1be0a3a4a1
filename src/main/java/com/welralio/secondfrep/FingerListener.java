package com.welralio.secondfrep;

/** Told by AppInfoCache, on its handler's thread, that icons and labels were loaded. */
public interface FingerListener {
	void onAppInfoChanged();
}
