package com.welralio.secondfrep;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

public final class ShortcutSaveListener implements DialogInterface.OnClickListener {
    public final ShortcutActivity activity;
    public final View view;

    public ShortcutSaveListener(ShortcutActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ShortcutActivity activity = this.activity;
        // answered lets only the first button handled take effect.
        if (activity.answered) return;
        activity.answered = true;
        View dialogView = this.view;
        EditText editText = dialogView.findViewById(R.id.name_input);
        if (editText != null) {
            CharSequence text = editText.getText();
            // Empty text clears the label. If the field is missing, the earlier label is kept.
            if (text != null && text.length() > 0) {
                activity.shortcutLabel = text.toString();
            } else {
                activity.shortcutLabel = null;
            }
        }
        activity.completeShortcut();
        activity.labelDialog.dismiss();
    }
}
