/*
 * One click listener serves several screens: kind picks the class that target is cast to and how
 * that target's dialog state is reset. Most branches dismiss the dialog and then clear the stored
 * dialog reference or re-arm a guard flag. The default branch also turns the service off, stops it
 * and shows a separate warning dialog.
 */
package com.welralio.secondfrep;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public final class CancelListener3 implements DialogInterface.OnClickListener {
	public final int kind;
	public final Object target;
	
	public CancelListener3(Object target,int kind){
		this.kind=kind;
		this.target=target;
	}
	@Override public final void onClick(DialogInterface dialog,int which){
		// kind must match target's class: each case casts without checking, so a mismatch throws
		// ClassCastException.
		switch (kind){
			case 0:
			UnitEditorControl editor=(UnitEditorKeyView)target;
			if (dialog!=null) dialog.dismiss();
			editor.activeDialog=null;
			return;
			case 1:
			DVImportDb db=(DVImportDb)target;
			if (dialog!=null){
				dialog.dismiss();
			}
			db.aborted=true;
			db.close();
			return;
			case 2:
			MacroFlowFragment f=(MacroFlowFragment)target;
			if (f.dialog!=null) f.dialog.dismiss();
			f.dialog=null;
			return;
			case 3:
			SecondFrepFragment t1=(SecondFrepFragment)target;
			// dclickable works as a one-shot guard: only the first click while it is false resets
			// the dialog, so any repeated click does nothing.
			if (!t1.dclickable){
				t1.dclickable=true;
				if (t1.dialog!=null) t1.dialog.dismiss();
				t1.dialog=null;
			}
			return;
			case 4:
			FingerListFragment f1=(FingerListFragment)target;
			if (!f1.dialogsAllowed){
				f1.dialogsAllowed=true;
				if (dialog!=null) dialog.dismiss();
			}
			return;
			case 5:
			ActionMenuFragment f3=(ActionMenuFragment)target;
			if (!f3.allowBack) f3.dismissDialog();
			return;
			default:
			// Any kind above 5 treats target as the activity; the dialog is dismissed before the
			// service stops, and the warning is a new cancelable dialog with a plain OK button.
			MainActivity f2=(MainActivity)target;
			f2.serviceEnabled=false;
			if (dialog!=null) dialog.dismiss();
			FingerServiceHelper.stopFingerService(f2);
			LinearLayout view=(LinearLayout)LayoutInflater.from(f2).inflate(R.layout.warning_common,null);
			AlertDialog d=new AlertDialog.Builder(f2,R.style.MyAlertDialogStyle).setView(view).setCancelable(true).setPositiveButton(R.string.ok,new CancelClickListener()).create();
			d.setCanceledOnTouchOutside(true);
			d.show();
			return;
		}
	}
}
