package com.welralio.secondfrep;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class AppGridLayoutManager extends GridLayoutManager {
    public final FilterDialogFragment activity;

    public AppGridLayoutManager(FilterDialogFragment dialog, int grid) {
        super(dialog.getContext(), grid);
        this.activity = dialog;
    }

    @Override
    public final boolean supportsPredictiveItemAnimations() {
        return false;
    }

    @Override
    public final boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        // Every cell is forced to a columnWidth square of 256 px, whatever the layout params asked
        // for.
        lp.width = activity.columnWidth;
        lp.height = activity.columnWidth;
        return true;
    }
}
