/*
 * Cancel counterpart of the click listener: kind selects the target's class and how its dialog
 * state is reset when a dialog is cancelled. Kind values are numbered apart from CancelListener3,
 * so the same target class can need a different kind here.
 */
package com.welralio.secondfrep;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnCancelListener {
	public final int kind;
	public final Object target;
	
	public DismissListener(Object target,int kind){
		this.kind=kind;
		this.target=target;
	}
	
	@Override public final void onCancel(DialogInterface dialog){
		switch (kind){
			case 0:
			UnitEditorControl editor=(UnitEditorKeyView)target;
			if (dialog!=null) dialog.dismiss();
			editor.activeDialog=null;
			return;
			case 1:
			SecondFrepFragment t1=(SecondFrepFragment)target;
			if (!t1.dclickable){
				t1.dclickable=true;
				if (t1.dialog!=null) t1.dialog.dismiss();
				t1.dialog=null;
			}
			return;
			case 2:
			FingerListFragment f=(FingerListFragment)target;
			if (!f.dialogsAllowed){
				f.dialogsAllowed=true;
				if (dialog!=null) dialog.dismiss();
			}
			return;
			case 3:
			ActionMenuFragment f1=(ActionMenuFragment)target;
			if (!f1.allowBack) f1.dismissDialog();
			return;
			case 4:
			// target may be null here; the static dialog reference is cleared first, unless a
			// popup opened since (the cancel arrives posted) has taken it.
			if (PopupMenuHelper.dialog==dialog){
				PopupMenuHelper.dialog=null;
			}
			PopupMenuHelper.MenuActionListener listener=(PopupMenuHelper.MenuActionListener)target;
			// onDismissed runs after the static reference is cleared, unless a newer popup
			// replaced it.
			if (listener!=null) listener.onDismissed();
			return;
			// Any kind above 4 treats target as an archive and cancels it.
			default:
			((FrepArchive)target).cancel();
			return;
		}
	}
}
