/*
 * Item callback for a StrBitmapListView that keeps the action menu fragment, that list view and
 * one other view in final fields set once by its constructor.
 */
package com.welralio.secondfrep;

import android.view.View;

public final class ListViewCallback
implements StrBitmapListView.ItemCallback {
    public final ActionMenuFragment editor;
    public final StrBitmapListView listView;
    public final View view;

    public ListViewCallback(ActionMenuFragment actionMenuFragment, StrBitmapListView strBitmapListView, View view) {
        this.editor = actionMenuFragment;
        this.listView = strBitmapListView;
        this.view = view;
    }
}
