package com.welralio.secondfrep;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class AppGridLayoutManager extends GridLayoutManager {
    public final FilterDialogFragment activity;

    public AppGridLayoutManager(FilterDialogFragment dialog, int grid) {
        super(grid);
        this.activity = dialog;
    }

    @Override
    public final boolean O0() {
        return false;
    }

    @Override
    public final boolean r(RecyclerView.n_2 lp) {
        // Every cell is forced to a columnWidth square of 256 px, whatever the layout params asked
        // for.
        lp.width = activity.columnWidth;
        lp.height = activity.columnWidth;
        return true;
    }
}
