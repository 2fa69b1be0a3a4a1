/*
 * Handles the Done or Go key of a number field in ActionMenuFragment. It parses the typed number,
 * stores it as the edit panel's group index and closes the pending menu. The owner's allowBack
 * flag is set by the first accepted action, so later Done or Go presses are consumed without
 * effect.
 */
package com.welralio.secondfrep;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public final class EditorActionListener2 implements TextView.OnEditorActionListener {
    public final ActionMenuFragment owner;
    public final EditText editText;
    public final int maxValue;

    public EditorActionListener2(ActionMenuFragment owner, EditText editText, int maxValue) {
        this.owner = owner;
        this.editText = editText;
        this.maxValue = maxValue;
    }

    @Override
    public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        ActionMenuFragment owner = this.owner;
        boolean result = false;
        // Any other action returns false so the editor's default handling still runs.
        if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_GO) {
            return result;
        }
        result = true;
        // A press that was already handled is consumed here and nothing else happens.
        if (owner.allowBack) {
            return result;
        }

        CharSequence chars = this.editText.getText();
        if (chars != null && chars.length() > 0) {
            // The flag is set before parsing, so text that is not a number still counts as handled
            // and the panel is dismissed.
            owner.allowBack = true;
            try {
                Integer i = Integer.valueOf(chars.toString());

                ActionMenuFragment.EditPanelListener aie = owner.itemClickListener;
                if (aie != null && aie.editable) {
                    int num = i;
                    // With maxValue 10, typing 25 stores 0xfe and typing 7 stores 7.
                    if (num > this.maxValue) {
                        num = 0xfe;
                    }
                    // A refresh is requested only when the index actually changes.
                    if (num != aie.groupIndex) {
                        aie.groupIndex = num;
                        aie.applyIndex = true;
                        aie.requestRefresh(true);
                    }
                }
            } catch (NumberFormatException e) {
                // not a number: the value stays unchanged
            }
            // Empty text skips this block and leaves allowBack false, so another Done press can be
            // tried.
            owner.dismissPending();
        }
        return result;
    }
}
