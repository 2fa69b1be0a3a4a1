/*
 * Handles a dialog button press: it calls the owner's dismissDialog and dismissPending, then
 * deletes, renames or opens the bound entry according to flags fixed at construction.
 */
package com.welralio.secondfrep;

import android.content.DialogInterface;

public final class ControlClickListener implements DialogInterface.OnClickListener
{
	public final ActionMenuFragment	owner;
	public final boolean				delete;
	public final ActionItem			file;
	public final boolean				rename;
	public final boolean				chain;

	public ControlClickListener(ActionMenuFragment owner, boolean delete, ActionItem file, boolean rename, boolean chain)
	{
		this.owner=owner;
		this.delete=delete;
		this.file=file;
		this.rename=rename;
		this.chain=chain;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		this.owner.dismissDialog();
		this.owner.dismissPending();

		// Delete wins when both delete and rename are set, and the pressed button index is
		// ignored, so every button acts the same.
		if (this.delete)
			this.owner.deleteEntry(this.file);
		else if (this.rename)
			this.owner.renameEntry(this.file);
		else
			this.owner.openEntry(this.file, this.chain);
	}
}
