package com.welralio.secondfrep;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

public final class EditReplaceMenuListener implements PopupMenuHelper.MenuActionListener {
    public final EditReplaceActivity activity;

    public EditReplaceMenuListener(EditReplaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemSelected(View menu, int itemId, CharSequence title, boolean isToggle) {
        EditReplaceActivity activity = this.activity;
        if (itemId == R.id.menu_replace_delete) {
            int sharedState = EditReplaceActivity.sharedState;
            View anchor = activity.findViewById(R.id.replace_root);
            // Falls back to the root view when the anchor view is absent.
            if (anchor == null) anchor = menu.getRootView();
            // The popup's listener deletes the target file and closes this screen.
            PopupMenuHelper.showMenuAnchored(activity, menu, anchor, R.menu.edit_replace_delete, null, false, null, new EditReplaceCloseListener(activity), 0, R.drawable.popup_background);
        } else if (itemId == R.id.menu_replace_save) {
            int sharedState = EditReplaceActivity.sharedState;
            // Invalid input keeps the screen open: errors are shown inline and in a toast, and
            // nothing is saved.
            if (activity.isInputValid()) {
                activity.saveChanges();
                activity.finish();
            } else {
                activity.showErrors = true;
                activity.updateViews();
                Toast.makeText(activity, R.string.replace_invalid, Toast.LENGTH_LONG).show();
            }
        } else if (itemId == R.id.menu_replace_never) {
            SharedPreferences prefs = activity.preferences;
            // Resets replaceShot to 0 and stores it as a string. commit() writes synchronously, so
            // the value is stored before finish().
            if (Settings2.PanelSettings.replaceShot != 0) {
                Settings2.PanelSettings.replaceShot = 0;
                if (prefs != null) {
                    prefs.edit().putString("panel_replaceshot", String.valueOf(Settings2.PanelSettings.replaceShot)).commit();
                }
            }
            activity.finish();
        }
        return true;
    }

    @Override
    public final void onDismissed() {
    }
}
