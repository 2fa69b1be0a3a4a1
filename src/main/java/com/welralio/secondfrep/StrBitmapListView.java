package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list of pictures laid out as a grid (StrGridLayoutManager), every cell itemWidth by
 * itemHeight pixels; its items report to an ItemCallback.
 */
public class StrBitmapListView extends RecyclerView {

    /** What a picture of the list reports to. */
    public interface ItemCallback {
    }

    public int itemWidth = 0;
    public int itemHeight = 0;

    public StrBitmapListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
