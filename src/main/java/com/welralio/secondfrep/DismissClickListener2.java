/*
 * Button-click counterpart of the cancel listener: it dismisses the host fragment's dialog only on
 * the first press.
 */
package com.welralio.secondfrep;

import android.content.DialogInterface;

public final class DismissClickListener2 implements DialogInterface.OnClickListener
  {
    public final BaseDialogFragment host;
    public DismissClickListener2(BaseDialogFragment host)
      {
        this.host=host;
      }
    @Override
    public void onClick(DialogInterface dialog,int id)
      {
        // A true autoShowPrompt means the press was already handled, so nothing happens.
        if(this.host.autoShowPrompt)
          {
            return;
          }
        this.host.autoShowPrompt=true;
        if(dialog!=null)
          {
            dialog.dismiss();
          }
      }
/**end DismissClickListener2*/
  }



/**end*/
