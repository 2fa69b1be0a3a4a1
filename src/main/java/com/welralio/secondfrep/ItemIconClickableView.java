package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * An icon cell with two small buttons of its own: forward and back. Each hands the cell to its
 * listener; a cell without a listener hides that button.
 */
public class ItemIconClickableView extends ItemIconView {
    public View.OnClickListener forwardListener = null;
    public View.OnClickListener backwardListener = null;

    public ItemIconClickableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        final View forward = findViewById(R.id.item_forward);
        final View backward = findViewById(R.id.item_backward);
        if (forward != null) forward.setOnClickListener(new ForwardClickListener(this, 0));
        if (backward != null) backward.setOnClickListener(new ForwardClickListener(this, 1));
    }

    /** Shows the buttons that have a listener. */
    public final void updateButtons() {
        final View forward = findViewById(R.id.item_forward);
        final View backward = findViewById(R.id.item_backward);
        if (forward != null) forward.setVisibility(this.forwardListener != null ? View.VISIBLE : View.GONE);
        if (backward != null) backward.setVisibility(this.backwardListener != null ? View.VISIBLE : View.GONE);
    }
}
