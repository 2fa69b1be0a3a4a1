/*
 * Relays a click to the host view's forward or backward listener, chosen by mode. The host view,
 * not the clicked child, is passed on as the source.
 */
package com.welralio.secondfrep;

import android.view.View;

public final class ForwardClickListener implements View.OnClickListener {
    public final ItemIconClickableView view;
    public final int mode;

   public ForwardClickListener(ItemIconClickableView view, int mode) {
        this.mode = mode;
        this.view = view;
   }

   @Override
   public final void onClick(View v) {
        // Mode 0 selects forward; any other mode value selects backward.
        switch (this.mode)
        {
            case 0:
                ItemIconClickableView inputView = view;
                View.OnClickListener forwardClickListener = inputView.forwardListener;
                // An unset listener makes the click do nothing.
                if (forwardClickListener != null) {
                   forwardClickListener.onClick(inputView);
                }
                break;
            default:
                inputView = view;
                View.OnClickListener backwardClickListener = inputView.backwardListener;
                if (backwardClickListener != null) {
                   backwardClickListener.onClick(inputView);
                }
        }
   }
}
