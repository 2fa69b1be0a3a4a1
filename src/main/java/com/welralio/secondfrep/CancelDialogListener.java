/*
 * Handles cancelling a dialog owned by a BaseDialogFragment, and acts only while the host's
 * autoShowPrompt flag is still false.
 */
package com.welralio.secondfrep;

import android.content.DialogInterface;

public final class CancelDialogListener implements DialogInterface.OnCancelListener
  {
    public final BaseDialogFragment host;
    public CancelDialogListener(BaseDialogFragment host)
      {
        this.host=host;
      }
    @Override
    public void onCancel(DialogInterface dialog)
      {
        // autoShowPrompt doubles as a handled marker: once it is true, later cancels leave the
        // dialog alone.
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
/**end CancelDialogListener*/
  }



/**end*/
