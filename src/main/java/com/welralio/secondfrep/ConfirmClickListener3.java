/*
 * On the first click while autoShowPrompt is false, sets that flag, dismisses the dialog, puts the
 * fragment into edit mode, attaches the touch helper to the list if one exists, and refreshes the
 * devices.
 */
package com.welralio.secondfrep;

import android.content.DialogInterface;

public final class ConfirmClickListener3 implements DialogInterface.OnClickListener {
	public final DeviceListFragment fragment;
	public ConfirmClickListener3(DeviceListFragment fragment){
		this.fragment=fragment;
	}
	@Override public final void onClick(DialogInterface dia,int btn){
		final DeviceListFragment f=fragment;
		if (!f.autoShowPrompt){
			f.autoShowPrompt=true;
			if (dia!=null) dia.dismiss();
			f.editMode=true;
			if (f.touchHelper!=null) f.touchHelper.attachToRecyclerView(f.primaryList);
			f.refreshDevices();
		}
	}
}
