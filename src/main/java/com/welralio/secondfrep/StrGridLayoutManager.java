/*
 * Grid layout manager for a StrBitmapListView that gives every child a fixed size taken from the
 * list's item size plus margins scaled by screen density, and turns off predictive item
 * animations.
 */
package com.welralio.secondfrep;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class StrGridLayoutManager extends GridLayoutManager {
    public final StrBitmapListView strBitmapView;
    public final float density;

    public StrGridLayoutManager(StrBitmapListView strbitmaplistview, int spanCount, float fdensity) {
        super(strbitmaplistview.getContext(), spanCount);
        strBitmapView = strbitmaplistview;
        density = fdensity;
    }

    // Forces every item to the list's cell size plus a density-scaled margin.
    @Override
    public final boolean checkLayoutParams(RecyclerView.LayoutParams layoutParams) {
        // Example: itemWidth 100, itemHeight 80, density 2 give 124 by 110. The size is written on
        // every check, and returning true makes RecyclerView treat the params as valid.
        layoutParams.width = (this.strBitmapView.itemWidth + ((int) (12.0f * density)));
        layoutParams.height = (this.strBitmapView.itemHeight + ((int) (15f * density)));
        return true;
    }

    @Override
    public final boolean supportsPredictiveItemAnimations() {
	    return false;
    }
    
}
