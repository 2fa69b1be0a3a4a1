package com.welralio.secondfrep;

import android.view.View;

public final class EditReplaceCloseListener implements PopupMenuHelper.MenuActionListener {
    public final EditReplaceActivity activity;

    public EditReplaceCloseListener(EditReplaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemSelected(View menu, int itemId, CharSequence title, boolean isToggle) {
        // Any item, whatever its id, deletes the target file entry when one is set and then closes
        // the screen.
        EditReplaceActivity activity = this.activity;
        StorageLocation fileRef = activity.sourceLocation;
        if (fileRef != null) {
            StorageEntry.deleteEntry(activity, fileRef);
        }
        activity.finish();
        return true;
    }

    @Override
    public final void onDismissed() {
    }
}
