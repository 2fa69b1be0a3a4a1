/*
 * Applies one captured result to a DVImageTestView's layout: it refreshes the view's adapter,
 * hides text1, then fills one of three panels picked by the view's testMode. The constructor only
 * stores the view and four ints. Then run reads testMode, reservedValue and screenRotation from
 * the view at the moment it runs, while flags, count, extra and choice decide the panel's
 * contents. With a null adapter nothing changes, and a testMode other than 0, 1 or 2 only
 * refreshes the adapter and hides text1.
 */
package com.welralio.secondfrep;

import android.graphics.Color;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.view.View;

public final class DVImageTestViewUpdater implements Runnable {

    public final int choice;
    public final int count;
    public final int extra;
    /**
     * Separate bits of flags are read independently: 0x70 selects the title type, 0x10 the
     * edit-mode name, 8 the label's background shape and 6 the orientation.
     */
    public final int flags;
    public final DVImageTestView view;

    public DVImageTestViewUpdater(DVImageTestView view, int flags, int count, int extra, int choice) {
        this.view = view;
        this.flags = flags;
        this.count = count;
        this.extra = extra;
        this.choice = choice;
    }

    @Override
    public final void run() {
        DVImageTestView testView = this.view;
        int flags = this.flags;
        int count = this.count;
        int extra = this.extra;
        int choice = this.choice;
        BaseAdapter adapter = testView.adapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            TextView view = testView.findViewById(R.id.text1);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            LinearLayout confirmLayout = testView.findViewById(R.id.confirm_layout);
            LinearLayout linearLayout = testView.findViewById(R.id.edit_ok_cancel);
            int mode = testView.testMode;
            if (mode == 0) {
                linearLayout.setVisibility(View.GONE);
                ImageView icon = testView.findViewById(R.id.modify_confirm_icon);
                TextView title = testView.findViewById(R.id.modify_confirm_title);
                if (icon != null) {
                    icon.setImageResource(UnitEditorImageView.getIconResource(flags));
                }
                // Only bits 0x40, 0x20 and 0x10 form the type, so flags 0x35 gives type 0x30.
                int type = flags & 0x70;
                int titleRes = UnitEditorImageView.getTitleResource(type);
                // A zero resource id means this type has no title, so the previous title text is
                // left as it was.
                if (title != null && titleRes != 0) {
                    title.setText(titleRes);
                }
                boolean hasEditMode = UnitEditorImageView.hasEditMode(type);
                LinearLayout editMode = testView.findViewById(R.id.modify_edit_mode);
                if (editMode != null) {
                    TextView modeName = testView.findViewById(R.id.modify_edit_mode_name);
                    if (modeName != null) {
                        int n4 = R.string.image_edit_mode_share;
                        if ((flags & 0x10) == 0) {
                            n4 = R.string.image_edit_mode_distance;
                        }
                        modeName.setText(n4);
                    }
                    TextView modeNumber = testView.findViewById(R.id.modify_edit_mode_number);
                    if (modeNumber != null) {
                        modeNumber.setText(String.valueOf(count));
                    }
                    // The name and number are filled even when hasEditMode keeps the row hidden (0
                    // is VISIBLE, 8 is GONE).
                    editMode.setVisibility(hasEditMode ? 0 : 8);
                }
                confirmLayout.setVisibility(View.VISIBLE);
            } else if (mode == 1) {
                confirmLayout.setVisibility(View.GONE);
                TextView rotateView = testView.findViewById(R.id.ex_edit_rotate);
                if (rotateView != null) {
                    int color = testView.reservedValue;
                    int black = -16777216;
                    // A reservedValue of 0 is treated as no color: the text uses the black color
                    // resource and the label is built from opaque black (-16777216 is 0xFF000000).
                    if (color == 0) {
                        rotateView.setTextColor(testView.getResources().getColorStateList(R.color.black_color, null));
                        rotateView.setText(DVImageTestView.getColorText(-16777216, testView.getResources()));
                    } else {
                        // Dark colors get a light label, bright ones a black label
                        int brightness = Color.red(color) * 3;
                        brightness = brightness + Color.green(testView.reservedValue) * 6;
                        // The weighted sum 3r+6g+b runs from 0 to 2550; pure red gives 765, counts
                        // as dark and gets the white label, while pure green gives 1530 and gets
                        // black.
                        boolean dark = brightness + Color.blue(testView.reservedValue) <= 1000;
                        rotateView.setTextColor(testView.reservedValue);
                        android.content.res.Resources resources = testView.getResources();
                        int labelColor = dark ? testView.getResources().getColor(R.color.white_color, null) : black;
                        rotateView.setText(DVImageTestView.getColorText(labelColor, resources));
                    }
                    rotateView.setBackgroundResource((flags & 8) != 0 ? R.drawable.rotation_circle : R.drawable.rotation_square);
                    // Orientation bits to quarter turns, relative to the view's own rotation
                    int turns = flags & 6;
                    // Bit values 2, 4 and 6 map to 3, 2 and 1 turns, and 0 to none; e.g. flags&6 =
                    // 2 gives 3, and with screenRotation 1 the result is 2.
                    turns = turns != 2 ? (turns != 4 ? (turns != 6 ? 0 : 1) : 2) : 3;
                    // Adding 4 once brings the difference back into 0..3 as long as screenRotation
                    // is between 0 and 3.
                    if ((turns -= testView.screenRotation) < 0) {
                        turns += 4;
                    }
                    rotateView.setRotation(FileUtils.rotationToDegrees(turns));
                }
                TextView result = testView.findViewById(R.id.ocr_result);
                // Mode 1 builds the result text from count and flags, while mode 2 uses count and
                // extra.
                result.setText(DVEditOCR.getResultText(testView.getResources(), count, flags));
                linearLayout.setVisibility(View.VISIBLE);
            } else if (mode == 2) {
                confirmLayout.setVisibility(View.GONE);
                TextView rotateView = testView.findViewById(R.id.ex_edit_rotate);
                if (rotateView != null) {
                    int n3 = R.string.ml_lang_0;
                    // Choices 1 to 4 pick their own language string, and any other value,
                    // including 0, falls back to ml_lang_0.
                    int textRes = choice != 1 ? (choice != 2 ? (choice != 3 ? (choice != 4 ? n3 : R.string.ml_lang_4) : R.string.ml_lang_3) : R.string.ml_lang_2) : R.string.ml_lang_1;
                    rotateView.setTextColor(testView.getResources().getColorStateList(R.color.black_color, null));
                    rotateView.setText(textRes);
                    rotateView.setBackgroundResource(R.drawable.rotation_square);
                    // Same orientation mapping as mode 1, but here the background is always square
                    // and the text always black.
                    int turns = flags & 6;
                    turns = turns != 2 ? (turns != 4 ? (turns != 6 ? 0 : 1) : 2) : 3;
                    if ((turns -= testView.screenRotation) < 0) {
                        turns += 4;
                    }
                    rotateView.setRotation(FileUtils.rotationToDegrees(turns));
                }
                TextView result = testView.findViewById(R.id.ocr_result);
                result.setText(UnitEditorMLOCRView.getResultText(testView.getResources(), count, extra));
                linearLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
