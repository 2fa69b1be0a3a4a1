package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The grid of the overlay's mesh types. Each cell is an ImageView whose tag is its mesh type.
 */
public class StrMeshGridView extends StrFullExtendGridView {
    public static final int[] meshIcons = {
            R.drawable.ic_mesh0, R.drawable.ic_mesh1, R.drawable.ic_mesh2,
            R.drawable.ic_mesh3, R.drawable.ic_mesh4, R.drawable.ic_mesh5
    };

    public StrMeshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Unknown types show the picture of type 0. */
    public static int getMeshIcon(int mesh) {
        return meshIcons[mesh >= 0 && mesh < meshIcons.length ? mesh : 0];
    }

    /** Lists the mesh types from first on. */
    public final void setMeshAdapter(final int first) {
        setIconAdapter(first, meshIcons.length, StrMeshGridView::getMeshIcon);
    }
}
