/*
 * Shows one of an ActionMenuFragment's dialogs when run: kind 0 shows activeDialog, kinds 1 and 2
 * show secondDialog, and any other kind shows rotateDialog.
 */
package com.welralio.secondfrep;

import android.app.Dialog;

public final class DialogShowTask implements Runnable
  {
    public final ActionMenuFragment owner;
	public final int kind;
    public DialogShowTask(ActionMenuFragment menu,int dummy)
      {
		this.kind=dummy;
        this.owner=menu;
      }
	@Override
	public final void run()
      {
		switch(this.kind)
		  {
			case 0:
				final Dialog dialogView=this.owner.activeDialog;
				// Only activeDialog is null-checked; the other dialogs must exist when this runs.
				if(dialogView!=null)
				  {
					dialogView.show();
				  }
				break;
			case 1:
			case 2:
				this.owner.secondDialog.show();
				break;
			default:
				this.owner.rotateDialog.show();
		  }
      }
/**end DialogShowTask*/
  }



/**end*/
