/*
 * Finishes a filename dialog from the keyboard. On Done or Go it dismisses the dialog and creates
 * the file in the given list. On success it hands the file to a variable editor when one is open.
 */
package com.welralio.secondfrep;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

public final class FilenameEditorListener implements TextView.OnEditorActionListener
  {
    public final ActionMenuFragment editor;
	public final StrFileListView10 fileList;
    public final EditText input;
	public FilenameEditorListener(ActionMenuFragment editor,StrFileListView10 fileList,EditText input)
      {
        this.editor=editor;
		this.fileList=fileList;
        this.input=input;
      }
    @Override
    public final boolean onEditorAction(TextView tv,int actionId,KeyEvent event)
      {
		ActionMenuFragment e0=this.editor;
		StorageEntry sf;
		String s2;
		// 6 and 2 are IME_ACTION_DONE and IME_ACTION_GO; other actions return false so the default
		// handling runs.
		if((actionId==6)
				|| (actionId==2)
			)
          {
				e0.dismissDialog();
				s2=this.input.getText().toString();
				sf=e0.createFile(this.fileList,s2);
				if(sf!=null)
				  {
					if((e0.actionMode==8) && ((e0.editorView)!=null) 
							&& ((e0.editorView instanceof UnitEditorVariableView) 
								|| (e0.editorView instanceof UnitEditorVarSwitchView)
								)
						)
					  {
						((UnitEditorControl)e0.editorView).setEditingVarContentReferTextFileMedia(sf);
					  }
					e0.dismissPending();
				  }
				else
				  {
					// When createFile returns null, allowBack is cleared only if a dialog is still
					// active.
					if(e0.activeDialog!=null)
					  {
						e0.allowBack=false;
					  }
				  }
				return(true);
		  }
		return(false);
	  }
/**end FilenameEditorListener*/
  }



/**end*/
