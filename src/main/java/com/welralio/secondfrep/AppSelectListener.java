package com.welralio.secondfrep;

import android.content.Intent;

/**
 * The pick of the macro editor's app selector: hands the app to the editor's panes under the
 * selector's tag and closes the selector; "#shortcut" asks an app for a shortcut instead, whose
 * result arrives in MacroFlowFragment.onActivityResult (request 512).
 */
public final class AppSelectListener implements StrAppSelectorView.AppSelectionCallback {
	public final MacroFlowFragment owner;
	public final String tag;

	public AppSelectListener(MacroFlowFragment owner, String tag) {
		this.owner = owner;
		this.tag = tag;
	}

	@Override
	public final boolean canSelect(String key) {
		return key != null;
	}

	@Override
	public final void onSelectionChanged(String key, CharSequence label) {
		MacroFlowFragment owner = this.owner;
		if (owner.dialog != null) {
			owner.dialog.dismiss();
			owner.dialog = null;
		}
		if ("#shortcut".equals(key)) {
			Intent request = new Intent(Intent.ACTION_CREATE_SHORTCUT);
			owner.pendingShortcutIntent = request;
			owner.startActivityForResult(Intent.createChooser(request, label), 512);
			return;
		}
		owner.dispatchShortcut(this.tag, label, key, null);
	}
}
