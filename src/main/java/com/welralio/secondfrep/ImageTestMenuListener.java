package com.welralio.secondfrep;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Popup menu handler for an image test. Position 8 opens a submenu, and 9 to 11 open a slider for
 * one setting. Every selection returns true, including unknown positions.
 */
public final class ImageTestMenuListener implements PopupMenuHelper.MenuActionListener {
    public final LinearLayout container;
    public final ModeSelectListener listener;
    public final DVImageTestView.ImageTestTask task;
    public final int type;

    public ImageTestMenuListener(LinearLayout layout, ModeSelectListener listener,
                        DVImageTestView.ImageTestTask imageTestTask, int type) {
        this.container = layout;
        this.listener = listener;
        this.task = imageTestTask;
        this.type = type;
    }

    @Override
    public final void onDismissed() {
    }

    @Override
    public final boolean onMenuItemSelected(View anchor, int position, CharSequence title, boolean longPress) {
        switch (position) {
            case 8:
                PopupMenuHelper.showMenuAnchored(anchor.getContext(), anchor, this.container, 2131623943,
                        null, false, null, this.listener,
                        3, 2131231021);
                break;
            case 9:
            case 10:
            // The slider range is 0 to 100 unless changed below. Position 9 starts from the low
            // byte of paramBits with 40 steps; 0x0132 gives 50. Position 10 converts paramBits
            // through getUpperValue and uses 10 steps. Position 11 keeps the low byte of flagBits,
            // allows up to 180 and uses 6 steps.
            case 11: {
                int params = task.paramOverride;
                int startValue = task.flagOverride & 255;
                int maxValue = 100;
                int stepCount;
                int labelRes;
                if (position == 9) {
                    startValue = params & 255;
                    labelRes = 2131887716;
                    stepCount = 40;
                } else if (position == 10) {
                    startValue = UnitEditorMLOCRView.getUpperValue(params);
                    labelRes = 2131887694;
                    stepCount = 10;
                } else {
                    maxValue = 180;
                    labelRes = 2131887695;
                    stepCount = 6;
                }
                LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
                StrSliderView slider = (StrSliderView) inflater.inflate(2131493126, null);
                ImageTestSliderListener labeler = new ImageTestSliderListener(position, task, container, type);
                slider.setup(0, maxValue, startValue, labelRes, labeler);
                slider.setStepCount(stepCount);
                slider.setZeroLabel(2131887557);
                TextView titleView = slider.findViewById(2131297467);
                // Title and description views are optional in the inflated layout, so each is
                // checked for null.
                if (titleView != null) {
                    titleView.setText(2131887309);
                    titleView.setVisibility(View.VISIBLE);
                }
                TextView descView = slider.findViewById(2131297601);
                if (descView != null) {
                    descView.setText(2131887304);
                    descView.setVisibility(View.VISIBLE);
                }
                PopupMenuHelper.showBelowAnchor(slider, null, anchor, container);
                break;
            }
            default:
                break;
        }
        return true;
    }
}
