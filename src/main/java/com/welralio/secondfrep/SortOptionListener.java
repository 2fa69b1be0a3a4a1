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
        // Maps the chosen menu item id to an option value; any other id gives -1.
        final int n2 = n == 2131297001 ? 32
                : n == 2131297078 ? 16 : n == 2131297025 ? 0 : n == 2131297092 ? 96 : n == 2131297091 ? 64 : -1;
        final DVImageTestView.TestOptions listener = this.listener;
        // The second argument is always -1 here.
        listener.setOption(n2, -1);
        // Re-applies the options to the container at once, so the new choice takes effect without
        // a further step.
        DVImageTestView.applyOptions(this.container, listener);
        // Reports every selection as handled, including unknown ids.
        return true;
    }
}
