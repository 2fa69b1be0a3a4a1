/*
 * One object serves two callbacks, and target has a different type for each: for finger picks it
 * is the action menu fragment, and for percent changes it is the layout holding the more_scr_value
 * field. Each method casts target to its own type, so an instance only works for the use it was
 * built for.
 */
package com.welralio.secondfrep;

import android.widget.EditText;
import android.widget.LinearLayout;

public final class FingerSelectListener implements StrImagePercentView.OnPercentChangeListener,DVRecords.ItemPickCallback {
	public final Object target;
	public FingerSelectListener(Object t1){target=t1;}

	@Override
	public void onFingerSelected(ItemFingerView view){
		ActionMenuFragment actionmenu=(ActionMenuFragment)target;
		// allowBack false acts as a guard; setting it true first makes any repeated pick do
		// nothing.
		if (!actionmenu.allowBack){
			actionmenu.allowBack=true;
			ActionItem to=view.getFinger();
			if (to!=null){
				// Moving from a read-only non-folder item to a folder or a writable item first
				// offers to save, hiding the current dialog; any other pick closes pending dialogs
				// and picks the item directly.
				if (actionmenu.currentItem!=null&&!actionmenu.currentItem.isFolder()&&actionmenu.currentItem.isReadOnly()&&(to.isFolder()||!to.isReadOnly())){
					if (actionmenu.activeDialog!=null) actionmenu.activeDialog.hide();
					actionmenu.showSaveDialog(to,false,false,true);
				}
				else {
					actionmenu.dismissPending();
					actionmenu.pickItem(to,false);
				}
			}
		}
	}
	
	@Override
	public void onPercentChanged(int percent){
		// Only 1..100 is applied; 0 and out-of-range values leave both the field and the popup as
		// they are.
		if (percent>0&&percent<=100){
			EditText t1=(EditText)((LinearLayout)target).findViewById(R.id.more_scr_value);
			if (t1!=null) t1.setText(String.valueOf(percent));
			PopupMenuHelper.dismiss();
		}
	}
	
	
}
