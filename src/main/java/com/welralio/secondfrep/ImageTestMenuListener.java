/*
 * Handles picks from an image-test popup menu. Position 8 opens a second, anchored menu of modes
 * that reports to the stored ModeSelectListener. Positions 9 to 11 open a slider below the anchor,
 * preset from the task's override values, with an ImageTestSliderListener built from the same
 * position, task, container and type. Other positions do nothing, and every pick returns true.
 */
package com.welralio.secondfrep;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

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

    /**
     * Dismissal needs no cleanup here.
     */
    @Override
    public final void onDismissed() {
    }

    @Override
    public final boolean onMenuItemSelected(View anchor, int position, CharSequence title, boolean longPress) {
        switch (position) {
            case 8:
                PopupMenuHelper.showMenuAnchored(anchor.getContext(), anchor, this.container, R.menu.menu_ml_mode,
                        null, false, null, this.listener,
                        3, R.drawable.popup_menu_background);
                break;
            case 9:
            case 10:
            // The slider range is 0 to 100 unless changed below. Position 9 starts from the low
            // byte of paramBits with 40 steps; 0x0132 gives 50. Position 10 converts paramBits
            // through getUpperValue and uses 10 steps. Position 11 keeps the low byte of flagBits,
            // allows up to 180 and uses 6 steps.
            case 11: {
                int params = task.paramOverride;
                // flagOverride presets startValue so the position 11 branch needs no reassignment;
                // positions 9 and 10 replace it from paramOverride.
                int startValue = task.flagOverride & 255;
                int maxValue = 100;
                int stepCount;
                int labelRes;
                if (position == 9) {
                    startValue = params & 255;
                    labelRes = R.string.ml_word_confidence;
                    stepCount = 40;
                } else if (position == 10) {
                    startValue = UnitEditorMLOCRView.getUpperValue(params);
                    labelRes = R.string.ml_char_confidence;
                    stepCount = 10;
                } else {
                    maxValue = 180;
                    labelRes = R.string.ml_angle;
                    stepCount = 6;
                }
                LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
                StrSliderView slider = (StrSliderView) inflater.inflate(R.layout.da_dialog_slider, null);
                ImageTestSliderListener labeler = new ImageTestSliderListener(position, task, container, type);
                // The slider runs from 0 to maxValue, and its zero end shows the off label.
                slider.setup(0, maxValue, startValue, labelRes, labeler);
                slider.setStepCount(stepCount);
                slider.setZeroLabel(R.string.value_off);
                TextView titleView = slider.findViewById(R.id.slider_message);
                // The message and warning views are filled only if the inflated layout contains
                // them; the message view shows the cancel text.
                if (titleView != null) {
                    titleView.setText(R.string.button_cancel);
                    titleView.setVisibility(View.VISIBLE);
                }
                TextView descView = slider.findViewById(R.id.slider_warning);
                if (descView != null) {
                    descView.setText(R.string.ml_slider_warning);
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
