/*
 * Handles a click on an order choice in a popup list. The clicked ImageView's integer tag is the
 * new order code, which is written into bits 16-19 of the mask this listener was created with. The
 * entry in the owner's adapter that still carries the old mask gets the new one and is redrawn,
 * and the popup is dismissed.
 */
package com.welralio.secondfrep;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.ArrayList;

public final class OrderItemClickListener implements AdapterView.OnItemClickListener {
    public final DVListOrder owner;
    public final int mask;

    public OrderItemClickListener(DVListOrder owner, int mask) {
        this.owner = owner;
        this.mask = mask;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view,
            int position, long id) {
        DVListOrder owner = this.owner;
        if (view != null && view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            if (imageView.getTag() != null && imageView.getTag() instanceof Integer) {
                int intValue = (Integer) imageView.getTag();
                // The order code sits in bits 16-19 of the mask.
                int currentOrder = (this.mask & 983040) >>> 16;
                // Choosing the order already in effect changes nothing but still dismisses the
                // popup.
                if (intValue != currentOrder) {
                    int oldMask = this.mask;
                    // Clears bits 16-19 and ORs in the tag shifted into them; for mask 0x30005 and
                    // tag 5 this gives 0x50005.
                    int newMask = (oldMask & -983041) | (intValue == 0 ? 0 : intValue << 16);
                    if (oldMask != newMask) {
                        DVListOrder.OrderList orderList = owner.adapter;
                        // Only the first entry whose mask equals the old mask is updated and
                        // refreshed; the listener's own mask field keeps the old value.
                        for (int index = 0; index < orderList.entries.size(); index++) {
                            ArrayList<DVListOrder.OrderEntry> arrayList =
                                    orderList.entries;
                            DVListOrder.OrderEntry orderEntry =
                                    arrayList.get(index);
                            if (orderEntry != null && orderEntry.mask ==
                                    this.mask) {
                                orderEntry.mask = newMask;
                                orderList.refreshEntry(index);
                                break;
                            }
                        }
                    }
                }
            }
            // Runs only when the clicked view is an ImageView; a click on any other view leaves
            // the popup open.
            PopupMenuHelper.dismiss();
        }
    }
}
