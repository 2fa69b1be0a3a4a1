package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The head of the test sheet: the step to test, its icon and title. */
public class DVChooser extends LinearLayout {
    public ControlTable.Control targetControl = null;

    public DVChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setTargetControl(ControlTable.Control control, String title) {
        this.targetControl = control;
        ((TextView) findViewById(R.id.chooser_title)).setText(title);
        final int icon = control != null ? ControlTable.Control.typeIcon(control.type) : 0;
        ((ImageView) findViewById(R.id.chooser_icon)).setImageResource(icon > 0 ? icon : R.drawable.ic_image_mode0);
    }

    public final ControlTable.Control getTargetControl() {
        return this.targetControl;
    }
}
