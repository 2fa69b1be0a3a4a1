/*
 * Dialog click handler that acts only once per owner fragment. It uses the fragment's
 * dialogsAllowed flag as a latch, then dismisses the dialog and, when notify is set, clears the
 * adapter selection.
 */
package com.welralio.secondfrep;

import android.content.DialogInterface;

public final class DialogClickListener3
	implements DialogInterface.OnClickListener
{
	public final int which;
	public final FingerListFragment owner;
	public final boolean notify;

	public DialogClickListener3(FingerListFragment ft, boolean rem, int w)
	{
		super();

		which = w;
		owner = ft;
		notify = rem;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		// The switch reads the field set in the constructor, not the which parameter. Both
		// branches currently do the same thing.
		switch(this.which)
		{
			case 0:
			{
				// Once a click has set the flag, any later clicks return early, even from other
				// listeners on the same fragment.
				if(owner.dialogsAllowed) { return; }
				owner.dialogsAllowed = true;
				if(dialog != null) { dialog.dismiss(); }
				if(owner.adapter != null && notify) { owner.adapter.clearSelection(true); }
				break;
			}

			default:
			{
				if(owner.dialogsAllowed) { return; }
				owner.dialogsAllowed = true;
				if(dialog != null) { dialog.dismiss(); }
				if(owner.adapter != null && notify) { owner.adapter.clearSelection(true); }
				break;
			}
		}
	}
}
