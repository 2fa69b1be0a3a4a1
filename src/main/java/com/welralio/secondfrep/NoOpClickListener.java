/*
 * Dialog click listener that takes no action for any button or index.
 */
package com.welralio.secondfrep;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {

    @Override public final void onClick(DialogInterface dialogInterface, int i) {
        // Do nothing.
    }
}
