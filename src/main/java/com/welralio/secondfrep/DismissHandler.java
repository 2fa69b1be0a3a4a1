package com.welralio.secondfrep;

import android.content.DialogInterface;

/**
 * On cancel, drops the shared menu dialog reference before notifying the callback.
 */
public final class DismissHandler implements DialogInterface.OnCancelListener
  {
    public final PopupMenuHelper.MenuActionListener holder;
    public DismissHandler(PopupMenuHelper.MenuActionListener menuCallback)
      {
        this.holder=menuCallback;
      }
    @Override
    public final void onCancel(DialogInterface dlg)
      {
        // The cancel arrives posted: a popup opened since keeps the reference.
        if(PopupMenuHelper.dialog==dlg)
          {
            PopupMenuHelper.dialog=null;
          }
        // The callback is optional; a null holder just clears the dialog.
        if(this.holder!=null)
          {
            this.holder.onDismissed();
          }
      }
/**end DismissHandler*/
  }



/**end*/
