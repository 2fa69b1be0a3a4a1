/*
 * Handles a pick from the item picker. It acts only on the first pick, remembers the checkbox
 * state in AppSettings, and either asks to save or passes the picked item to the owning fragment.
 */
package com.welralio.secondfrep;

import android.app.Dialog;
import android.widget.CompoundButton;

public final class ItemPickListener
implements DVRecords.ItemPickCallback
{
	public final ActionMenuFragment owner;
	public final DVRecords records;
	public final boolean forceFlag;
	
	public ItemPickListener(ActionMenuFragment amf, DVRecords rec, boolean force)
	{
		owner = amf;
		records = rec;
		forceFlag = force;
	}
	
	@Override
	public final void onFingerSelected(ItemFingerView v)
	{
		// Handle only the first pick
		if(owner.allowBack) { return; }
		// allowBack doubles as a one-shot latch, so repeated taps after the first are ignored.
		owner.allowBack = true;

		final CompoundButton button = records.checkBox;
		final boolean checked;
		if(button != null)
		{
			checked = button.isChecked();
			AppSettings.lastPickChecked = checked;
		}
		else { checked = false; }

		final ActionItem ti = v.getFinger();
		if(ti == null) { return; }

		// When the current item is a read-only non-folder and the picked one is a folder or
		// writable, a save dialog is shown instead. The active dialog is hidden, not dismissed.
		if(owner.currentItem != null && !owner.currentItem.isFolder()
			&& owner.currentItem.isReadOnly() && (ti.isFolder() || !ti.isReadOnly()))
		{
			Dialog dialog = owner.activeDialog;
			if(dialog != null) { dialog.hide(); }
			owner.showSaveDialog(ti, checked, forceFlag, false);
			return;
		}

		owner.dismissPending();

		// forceFlag chooses pickForced, which ignores the checkbox state.
		if(forceFlag) { owner.pickForced(ti); }
		else { owner.pickItem(ti, checked); }
	}
}
