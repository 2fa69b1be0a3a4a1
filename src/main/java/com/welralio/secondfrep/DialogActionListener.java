/*
 * Handles a dialog button press for three callers, chosen by kind. Kind 1 applies a number typed
 * into an EditText as the group index of an ActionMenuFragment's item listener. Kind 0 selects a
 * key on a UnitEditorKeyView. Other kinds request one runtime permission from MainActivity. target
 * and payload are cast per kind, so they must match it.
 */
package com.welralio.secondfrep;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

public final class DialogActionListener implements DialogInterface.OnClickListener
  {
	public final int kind;
	public final Object target;
	public final Object payload;
	public final int code;
	
	public DialogActionListener(UnitEditorKeyView context,int requestCode,String helpTopic)
      {
		this.kind=0;
		this.target=context;
		this.code=requestCode;
		this.payload=helpTopic;
      }
	
	public DialogActionListener(Object context,int requestCode,int dummy2,Object param)
      {
		this.kind=dummy2;
		this.target=context;
		this.payload=param;
		this.code=requestCode;
      }
    @Override
    public void onClick(DialogInterface dialog,int id)
      {
		String permission;
		ActionMenuFragment ac1;
		MainActivity mn1;
		int mode0;
		UnitEditorKeyView e0;
		switch(this.kind)
		  {
			case 1:
				ac1=(ActionMenuFragment)this.target;
				// allowBack guards against a second click: it is set here, and the body is skipped
				// while it stays true.
				if((!ac1.allowBack))
				  {
					ac1.allowBack=true;
					EditText input=(EditText)this.payload;
					CharSequence et=input.getText();
					if((et!=null) && (et.length()>0))
					  {
						try
						  {
							// Text that is not an integer throws and is ignored; the value must
							// fall in 1..code, so with code 5 the input 3 applies but 6 does not.
							mode0=(Integer.valueOf(et.toString()));
						if((ac1.itemClickListener!=null) && (mode0>0) && (mode0<=this.code))
						  {
							if((ac1.itemClickListener.editable) && 
									(mode0<=this.code)
								)
							  {
								if(mode0>this.code)
								  {
									mode0=0xfe;
								  }
								if((mode0!=ac1.itemClickListener.groupIndex))
								  {
									ac1.itemClickListener.groupIndex=mode0;
									ac1.itemClickListener.applyIndex=true;
									ac1.itemClickListener.requestRefresh(true);
								  }
							  }
						  }
						  }
						catch(NumberFormatException e2)
						  {
						  }
					  }
				/* allowBack==true */
				  }
				break;
			default:
				mn1=((MainActivity)this.target);
				mn1.permissionRequestTime=System.currentTimeMillis();
				mn1.permissionRequestState=1;
				permission=((String)this.payload);
				mn1.requestPermissions(new String[]{permission},this.code);
				break;
			case 0:
				e0=((UnitEditorKeyView)this.target);
				dialog.dismiss();
				e0.selectKey(this.code,((String)this.payload));
				// Clears only the 0x01000000 bit of the flag word.
				e0.varState.flag=(e0.varState.flag & 0xfeffffff);
				e0.activeDialog=null;
		  }
		/**end*/
      }
/**end DialogActionListener*/
  }



/**end*/
