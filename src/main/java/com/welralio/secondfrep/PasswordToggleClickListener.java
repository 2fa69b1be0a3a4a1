/*
 * One click listener class serves three controls of a DVExportDb, picked by kind. Kind 0 forwards
 * the click to the export listener and kind 1 to the cancel listener. Any other kind toggles
 * whether the password field is shown, and updates the lock icon and label to match.
 */
package com.welralio.secondfrep;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final class PasswordToggleClickListener implements View.OnClickListener {

    public final int kind;
    public final DVExportDb owner;

    public PasswordToggleClickListener(DVExportDb dVExportDb, int i) {
        this.kind = i;
        this.owner = dVExportDb;
    }

    @Override
    public final void onClick(View view) {
        int i = this.kind;
        DVExportDb dVExportDb = this.owner;
        switch (i) {
            case 0:
                // A null listener makes the click a no-op; the listener is read at click time, so
                // one set later is still used.
                View.OnClickListener onClickListener = dVExportDb.exportListener;
                if (onClickListener != null) {
                    onClickListener.onClick(view);
                    return;
                }
                return;
            case 1:
                View.OnClickListener onClickListener2 = dVExportDb.cancelListener;
                if (onClickListener2 != null) {
                    onClickListener2.onClick(view);
                    return;
                }
                return;
            default:
                EditText editTextPass = dVExportDb.findViewById(R.id._pvtool_manager_pass);
                TextView textViewPassShow = dVExportDb.findViewById(R.id._pref_show_password);
                int visibility = editTextPass.getVisibility();
                // z is true when the field is GONE (8), meaning this click is to show it.
                boolean z = visibility == 8;
                // Hiding a visible field is allowed only while getPassword() returns null; once a
                // password is set, a visible field stays visible.
                if (z || dVExportDb.getPassword() == null) {
                    // Icon and label follow the new state: a field about to show gets the lock-on
                    // icon and the shown label.
                    textViewPassShow.setCompoundDrawablesWithIntrinsicBounds(z ? R.drawable.ic_lock_on : R.drawable.ic_lock_off, 0, 0, 0);
                    textViewPassShow.setText(z ? R.string.pass_label_shown : R.string.pass_label_set);
                    // GONE becomes VISIBLE (0) and anything else becomes GONE; INVISIBLE (4) also
                    // ends as GONE because z is false for it.
                    dVExportDb.findViewById(R.id._pvtool_manager_pass).setVisibility(!z ? 8 : 0);
                    return;
                }
                return;
        }
    }
}
