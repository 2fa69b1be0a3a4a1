/*
 * Routes item taps by kind. Kind 1 picks an image file and shows its preview. Kind 0 picks a key
 * on a UnitEditorKeyView or opens the key text menu. Other kinds open a chosen category for the
 * data string. listener and data are cast per kind.
 */
package com.welralio.secondfrep;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public final class ItemClickListener2 implements AdapterView.OnItemClickListener
  {
	public final Object data;
    public final View.OnClickListener listener;
	public final int kind;
	public ItemClickListener2(View.OnClickListener listener,Object obj,int kind)
      {
		this.kind=kind;
        this.listener=listener;
		this.data=obj;
      }
	@Override
	public void onItemClick(AdapterView parent,View itemView,int position,long id)
      {
		Object data=this.data;
		View.OnClickListener listener=this.listener;
		switch(this.kind)
		  {
			case 1:
			  {
				ActionMenuFragment fragment=(ActionMenuFragment)listener;
				// Skipped while allowBack is true, so taps do nothing once the fragment allows
				// going back.
				if(!fragment.allowBack)
				  {
					// The tapped row's StorageEntry supplies the display name kept on the file
					// list.
					StorageEntry entry=(StorageEntry)parent.getItemAtPosition(position);
					String name=entry.getDisplayName();
					((StrFileListView10)data).setTmpString(name);
					Bitmap bitmap=StorageEntry.loadThumbnail(fragment.getContext(),entry,0,0);
					if(bitmap!=null)
					  {
						MainActivity activity=fragment.getMainActivity();
						if(activity!=null)
						  {
							activity.onImageSelected(bitmap.getWidth(),bitmap.getHeight(),entry);
						  }
					  }
					// showImagePreview is called even when no thumbnail loaded, so the bitmap can be
					// null. Size is reported only for a non-null bitmap.
					fragment.showImagePreview(bitmap,entry,true);
				  }
				break;
			  }
			default:
				// A null row view ends the tap; only ItemIconView rows act.
				if(itemView==null)
				  {
					return;
				  }
				if((itemView instanceof ItemIconView))
				  {
					ItemIconView ch=(ItemIconView)itemView;
					String category=ch.getTagString();
					((ActionMenuFragment)listener).dismissPending();
					// The tag #other opens a chooser instead of a fixed category, and an empty or
					// null tag does nothing after the dismiss.
					final boolean isOtherCategory=("#other".equals(category));
					if(isOtherCategory)
					  {
						((ActionMenuFragment)listener).showOtherChooser(true,(String)data,3);
					  }
					else if((category!=null) && (category.length()>0))
					  {
						((ActionMenuFragment)listener).openWithCategory((String)data,category,category,null);
					  }
				  }
				break;
			case 0:
			  {
				UnitEditorKeyView e0=(UnitEditorKeyView)listener;
				if(itemView!=null)
				  {
					if((itemView instanceof ItemIconView))
					  {
						ItemIconView ch=(ItemIconView)itemView;
						int tagId = ch.getTagId();
						// Tag id 0 opens a popup of key texts anchored on the grid; any other id
						// selects that key directly.
						if(tagId == 0)
						  {
							Context context3=e0.getContext();
							// The string array is loaded once and cached on the view.
							if(e0.keyTexts==null)
							  {
								e0.keyTexts=e0.getResources().getStringArray(R.array.ar_keytext);
							  }
							java.util.ArrayList<PopupMenuHelper.MenuItemData> arr=PopupMenuHelper.itemsFromArray(e0.keyTexts,1,true);
							// A null item list becomes empty so the menu still opens.
							if(arr==null)
							  {
								arr=new java.util.ArrayList<PopupMenuHelper.MenuItemData>();
							  }
							PopupMenuHelper.showListMenu(context3,(StrFullExtendGridView)data,e0,0,arr,true,e0,R.drawable.popup_menu_background);
						  }
						else
						  {
							e0.selectKey(tagId,ch.getTitle());
						  }
					  }
				/**end if(itemView!=null)*/
				  }
				/**end case 0*/
			  }
		  }
		/**end onItemClick*/
      }
  }



/**end*/
