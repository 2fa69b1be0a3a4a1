/*
 * A dialog click listener whose action is empty, so the click has no effect of its own.
 */
package com.welralio.secondfrep;

import android.content.DialogInterface;

public final class NoOpDialogClickListener implements DialogInterface.OnClickListener
{
	@Override
	public final void onClick(DialogInterface dialogInterface, int which)
	{
		int marker = MainActivity.classInitFlag;
	}
}
