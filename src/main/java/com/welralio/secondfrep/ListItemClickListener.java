/*
 * Handles a tap on a popup menu row: the first tap closes the shared popup dialog and reports the
 * row's id, title and check state to the callback.
 */
package com.welralio.secondfrep;

import android.view.View;
import android.widget.AdapterView;

public final class ListItemClickListener implements AdapterView.OnItemClickListener
  {
    public final PopupMenuHelper.MenuActionListener holder;
	public final View anchor;
    public ListItemClickListener(PopupMenuHelper.MenuActionListener menuCallback,View anchor)
      {
        this.holder=menuCallback;
		this.anchor=anchor;
      }
    @Override
    public final void onItemClick(AdapterView<?> parent,View view,int pos,long id)
      {
		// PopupMenuHelper.cancelled makes this one-shot: a tap while it is true is ignored, so a
		// quick second tap cannot report twice.
		if((PopupMenuHelper.cancelled))
		  {
			return;
		  }
		int itemId;
        boolean isChecked=false;
		PopupMenuHelper.cancelled=true;
        if(PopupMenuHelper.dialog!=null)
          {
            (PopupMenuHelper.dialog).dismiss();
            PopupMenuHelper.dialog=null;
          }
        // Rows other than StrMenuItemView close the popup without a callback.
        if((view instanceof StrMenuItemView))
          {
            StrMenuItemView itemView=(StrMenuItemView)view;
			itemId=itemView.getMenuId();
			CharSequence title=itemView.getTitle();
            // A row with no check button reports false.
            if(itemView.checkButton!=null)
              {
                if(itemView.checkButton.isChecked())
                  {
                    isChecked=true;
                  }
              }
			this.holder.onMenuItemSelected(this.anchor,itemId,title,isChecked);
          }
	  }
/**end ListItemClickListener*/
  }



/**end*/
