/*
 * Turns a sort choice from a popup menu into a numeric sort code and stores it in the test
 * options. It then passes those options, with the container, to DVImageTestView.applyOptions.
 * Dismissing the menu does nothing.
 */
package com.welralio.secondfrep;

import android.view.View;
import android.widget.LinearLayout;

public final class SortOptionListener implements PopupMenuHelper.MenuActionListener
{
    public final DVImageTestView.TestOptions listener;
    public final LinearLayout container;

    @Override
    public final void onDismissed() {
    }

    public SortOptionListener(LinearLayout container, final DVImageTestView.TestOptions listener) {
        this.listener = listener;
        this.container = container;
    }
    
    @Override
    public final boolean onMenuItemSelected(final View view, final int n, final CharSequence charSequence, final boolean b) {
        // Sort as listed maps to 0, found first to 16, missed first to 32, name to 64 and name
        // descending to 96. Any other item id yields -1, which is still passed to setOption.
        final int n2 = n == R.id.sort_missed_first ? 32
                : n == R.id.sort_found_first ? 16 : n == R.id.sort_as_listed ? 0 : n == R.id.sort_name_desc ? 96 : n == R.id.sort_name ? 64 : -1;
        final DVImageTestView.TestOptions listener = this.listener;
        listener.setOption(n2, -1);
        DVImageTestView.applyOptions(this.container, listener);
        return true;
    }
}
