package com.welralio.secondfrep;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public final class OnSaveClick implements DialogInterface.OnClickListener {
	public final int kind;
	public final Object arg1,arg2;
	public final Fragment host;
	
	public OnSaveClick(Fragment fragment,Object arg1,Object arg2,int kind){
		this.kind=kind;
		host=fragment;
		this.arg1=arg1;
		this.arg2=arg2;
	}
	
	@Override public final void onClick(DialogInterface dialog,int which){
		switch (kind){
			case 0:
			ActionMenuFragment f=(ActionMenuFragment)host;
			f.dismissDialog();	
			String newpath=((EditText)arg2).getText().toString();
			StorageEntry result= f.createFile((StrFileListView10)arg1,newpath);
			if (result!=null){
				if (f.actionMode==8&&f.editorView!=null&&(f.editorView instanceof UnitEditorVariableView||f.editorView instanceof UnitEditorVarSwitchView))
					((UnitEditorControl)f.editorView).setEditingVarContentReferTextFileMedia(result);
				f.dismissPending();
			} else if (f.activeDialog!=null) f.allowBack=false;
			return;
			case 1:
			SecondFrepFragment m2=(SecondFrepFragment)host;
			if (!m2.dclickable){
				m2.dclickable=true;
				if (m2.dialog!=null) m2.dialog.dismiss();
				m2.finishMove((AppEntry)arg1,(AppEntry)arg2);
				m2.dialog=null;
			}
			return;
			case 2:
			SecondFrepFragment f1=(SecondFrepFragment)host;
			if (!f1.dclickable){
				f1.dclickable=true;
				DVEditNextWait did=((DVEditNextWait)arg1);
				did.applyInput();
				f1.dialog.dismiss();
				int onsuccess=did.getOnSuccess();
				int onfailure=did.getOnTimeout();
				// Set only when the box is visible and checked; then only actions already carrying
				// the flag are changed.
				boolean only;
				if (did.onlyFlaggedBox!=null&&did.onlyFlaggedBox.getVisibility()==View.VISIBLE) only=did.onlyFlaggedBox.isChecked();
				else only=false;
				boolean unmarked;
				// False only when the box is visible and unchecked; marked nodes are then skipped.
				unmarked=did.includeMarkedBox!=null&&did.includeMarkedBox.getVisibility()==View.VISIBLE&&!did.includeMarkedBox.isChecked()?false:true;
				ArrayList<AppEntry> nodes=(ArrayList<AppEntry>)arg2;
				int count=0;
				for (AppEntry node:nodes){
					if (node==null||node.isFlagged()||node.isDisabled()||node.action==null||!unmarked&&node.isMarked()) continue;
					int type=node.action.type;
					if (type!=1) continue;
					boolean changed=false;
					// flag 2: branch on success, flag 4: branch on timeout
					if (onsuccess>=-1&&(!only||node.action.hasFlag(2))){
						if (onsuccess==-1){
							if (node.action.hasFlag(2)){
								node.action.flag&=~2;
								node.action.setMs(0,true);
								changed=true;
							}
						}
						else {
							if (!node.action.hasFlag(2)){
								node.action.flag|=2;
								changed=true;
							}
							// An unchanged value is not counted, so reapplying the same settings
							// reports none.
							if (onsuccess!=node.action.getMs(true)){
								node.action.setMs(onsuccess,true);
								changed=true;
							}
						}
					}
					if (onfailure>=-1&&(!only||node.action.hasFlag(4))){
						if (onfailure==-1){
							if (node.action.hasFlag(4)){
								node.action.flag&=~4;
								node.action.setMs(0,false);
								changed=true;
							}
						}
						else {
							if (!node.action.hasFlag(4)){
								node.action.flag|=4;
								changed=true;
							}
							if (onfailure!=node.action.readIntKey("failms:")){
								node.action.setMs(onfailure,false);
								changed=true;
							}
						}	 
					}
					// count holds nodes that actually changed; the list is rebuilt only when it is
					// above zero.
					if (changed) count++;
				}
				if (count<=0) f1.getMainActivity().showMessage(R.string.none,0,0);
				else {
					f1.rebuildList(false,false,false);
					f1.rebuildLayout(null,false);
					f1.getMainActivity().showMessage(R.string.success,0,0);
				}	
				f1.dialog=null;
			}
			return;
			default:
			ConfirmDialog c=(ConfirmDialog)host;
			if (!c.debugShowed){
				c.debugShowed=true;
				dialog.dismiss();
				c.toggleDisabled((ArrayList)arg1);
				if (c.adapter!=null) c.adapter.clearSelection(true);
				CompoundButton box=(CheckBox)arg2;
				// A missing checkbox stores false.
				GlobalState.confirmOptionChecked=box!=null?box.isChecked():false;
			}
			return;
		}
	}
}
