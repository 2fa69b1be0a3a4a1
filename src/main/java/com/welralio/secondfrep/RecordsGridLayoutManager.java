/*
 * Lays out the import-records list as a grid in which every cell takes the item size stored on the
 * DVImportRecords view.
 */
package com.welralio.secondfrep;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class RecordsGridLayoutManager extends GridLayoutManager {
    public final DVImportRecords records;

    public RecordsGridLayoutManager(DVImportRecords records, int spanCount) {
        super(records.getContext(), spanCount);
        this.records = records;
    }

    @Override
    public final boolean supportsPredictiveItemAnimations() {
        // Returns false, so RecyclerView runs no predictive item animations with this manager.
        return false;
    }

    // Forces every item to the cell size of the records view.
    @Override
    public final boolean checkLayoutParams(RecyclerView.LayoutParams layoutParams) {
        // The given params are changed in place and true is returned, so RecyclerView keeps them
        // instead of generating new ones; itemWidth and itemHeight are read again at each check.
        layoutParams.width = this.records.itemWidth;
        layoutParams.height = this.records.itemHeight;
        return true;
    }
}
