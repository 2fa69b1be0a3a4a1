/*
 * Handles taps on sound icons in the sound editor view. Mode 0 deletes the tapped sound's file
 * from the app's private "f2snd" directory, then reloads the list. Any other mode previews the
 * tapped sound and selects it. In both modes an icon with an empty tag instead passes the
 * control's type to the panel listener as a menu command. Clicks on views that are not
 * ItemIconClickableView do nothing.
 */
package com.welralio.secondfrep;

import android.view.View;
import android.widget.BaseAdapter;

import java.io.File;
import android.content.Context;

public final class ItemTagClickListener implements View.OnClickListener {
    public final UnitEditorSoundView view;
    public final int mode;

   public ItemTagClickListener(UnitEditorSoundView view, int mode) {
        this.mode = mode;
        this.view = view;
   }

   @Override
   public final void onClick(View clicked) {
        UnitEditorSoundView view;
        switch(this.mode) {
           case 0:
              view = this.view;

              if (clicked instanceof ItemIconClickableView) {
                   ItemIconView icon = (ItemIconClickableView) clicked;
                   // An empty tag names no file, so the tap is handed to the panel listener and
                   // handling stops.
                   if (icon.getTagString().length() <= 0) {
                       ActionMenuFragment.EditPanelListener panelListener = view.state;
                       if (panelListener != null) {
                           panelListener.handleMenuCommand(view.varState.type);
                       }
                       return;
                   }

                   String tag = icon.getTagString();
                   File soundFile;
                   // A tag that starts with "." is never turned into a path, so nothing is
                   // deleted, but the list is still reloaded.
                   if (tag != null && tag.length() > 0 && !tag.startsWith(".")) {
                       // getDir creates the private directory if it is absent, and the tag is
                       // resolved as a file name inside it.
                       File dir = view.getContext().getDir("f2snd", Context.MODE_PRIVATE);
                       if (dir != null) {
                           soundFile = new File(dir, tag);
                       } else {
                           soundFile = null;
                       }
                   } else {
                       soundFile = null;
                   }

                   if (soundFile != null) {
                       soundFile.delete();
                   }

                   // The reload runs before notifyDataSetChanged so the adapter redraws from the
                   // updated sound list.
                   view.reloadSounds();
                   BaseAdapter adapter = view.adapter;
                   if (adapter != null) {
                       adapter.notifyDataSetChanged();
                   }
             }
             break;
          default:
              view = this.view;

             if (clicked instanceof ItemIconClickableView) {
                  ItemIconView b = (ItemIconClickableView) clicked;
                  if (b.getTagString().length() <= 0) {
                      ActionMenuFragment.EditPanelListener panelListener = view.state;
                      if (panelListener != null) {
                          panelListener.handleMenuCommand(view.varState.type);
                      }

                      return;
                  }

                  String tag = b.getTagString();
                  ControlTable.Control state = view.varState;
                  int fromIndex = state.fromIndex;
                  int reservedInt = state.reservedInt;
                  // The preview uses the control's fromIndex and reservedInt as they stood before
                  // this selection.
                  view.startPreview(view.getPreviewTarget(), tag, fromIndex, reservedInt);
                  // The control is marked changed only when selectSound returns true.
                  if (view.selectSound(b.getTagString())) {
                      view.setMemoryControlChanged(true);
                  }
             }
         }
   }
}
