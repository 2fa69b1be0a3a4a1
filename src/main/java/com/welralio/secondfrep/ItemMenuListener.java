/*
 * Handles a choice in an image-test item's menu by opening a follow-up control for the task. Ids 0
 * to 2 open a slider for one byte of the level word, wired to an AlphaSliderListener. Id 3 builds
 * a four-row mode menu whose rows reflect bits of the flag word and whose picks go to a
 * ConvertModeListener. Id 4 opens a three-row edge menu handled by EdgeModeListener. The override
 * fields on the task take precedence over its stored action, and every path returns true.
 */
package com.welralio.secondfrep;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 画像テスト項目のメニュー選択コールバック。
 * id:0〜2=アルファ入力, 3=モード選択, 4=エッジ選択。
 */
public final class ItemMenuListener implements PopupMenuHelper.MenuActionListener {
    public final LinearLayout container;
    public final DVImageTestView.ImageTestTask task;

    public ItemMenuListener(LinearLayout view, DVImageTestView.ImageTestTask task) {
        this.container = view;
        this.task = task;
    }

    @Override public final void onDismissed() {
    }

    @Override
    public final boolean onMenuItemSelected(View parent, int id, CharSequence item, boolean checked) {
        LinearLayout view = this.container;
        DVImageTestView.ImageTestTask task = this.task;

        // idの意味によってモードを分ける。
        switch (id) {
            case 0:
            case 1:
            case 2:
                ControlTable.Control data = task.action;
                // A positive paramOverride replaces the stored levels entirely.
                int flags = (data != null) ? data.fromIndex : 0;
                if (task.paramOverride > 0) {
                    flags = task.paramOverride;
                }
                int max = 255;
                int start = 32;
                int index;
                // Each id reads one byte: id 0 uses bits 0-7 (default 32), id 1 uses bits 8-15
                // (default 128), and id 2 uses bits 16-23 (default 100, maximum 200). For example,
                // 0x00640020 gives 32, then the default 128, then 100.
                if (id == 0) {
                    int low = flags & 0xff;
                    if (low != 0) start = low;
                    index = R.string.ft_alphaG;
                } else if (id == 1) {
                    start = (flags & 0xff00) >>> 8;
                    if (start == 0) start = 128;
                    index = R.string.ft_alphaB;
                } else {
                    start = (flags & 0xff0000) >>> 16;
                    if (start == 0) start = 100;
                    max = 200;
                    index = R.string.ft_alphaR;
                }

                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                StrSliderView slider = (StrSliderView) inflater.inflate(R.layout.da_dialog_slider, null);
                AlphaSliderListener sliderListener = new AlphaSliderListener(
                        id, view, task);
                // The slider runs from 1 to max and starts at the byte's current value or its
                // default.
                slider.setup(1, max, start, index, sliderListener);

                // The message and warning views are filled and shown only if the inflated layout
                // contains them.
                TextView msg = slider.findViewById(R.id.slider_message);
                if (msg != null) {
                    msg.setText(R.string.ft_alpha_per255);
                    msg.setVisibility(View.VISIBLE);
                }

                TextView warn = slider.findViewById(R.id.slider_warning);
                if (warn != null) {
                    warn.setText(R.string.ft_warn_alpha);
                    warn.setVisibility(View.VISIBLE);
                }
                PopupMenuHelper.showBelowAnchor(slider, null, parent, view);
                break;
            case 3:
                // Without resources no row text can be built, so the selection is consumed without
                // opening a menu.
                Resources res2 = view.getResources();
                if (res2 == null) return true;
                ControlTable.Control data2 = task.action;
                int flags2 = (data2 != null) ? data2.flag : 0;
                // flagOverride applies from 0 upward, so any negative value means no override;
                // paramOverride applies only above 0.
                if (task.flagOverride >= 0) flags2 = task.flagOverride;
                ArrayList list = new ArrayList();

                // 各行の表示文字列と、選択時に設定する値を決める。
                int map = flags2 & 0x1000000;
                int mapValue = 0x2000000;
                int posValue = -1;
                int cnvValue = 0x4000000;
                int mapRes;
                if (map != 0) {
                    mapRes = R.string.menu_mode_image_test_map0;
                } else if ((flags2 & 0x2000000) != 0) {
                    mapRes = R.string.menu_mode_image_test_map1;
                    mapValue = 0;
                } else {
                    mapValue = ((flags2 & 0x4000000) == 0 && (flags2 & 0x10000000) == 0) ? 0x1000000 : -1;
                    mapRes = R.string.menu_mode_image_test_map2;
                }
                list.add(new PopupMenuHelper.MenuItemData(res2.getText(mapRes), 22));

                // Conversion row: bit 0x4000000 offers 0x8000000, and bit 0x8000000 offers 0. With
                // neither bit set it offers 0x4000000, or -1 when the map bit is set.
                int cnvRes;
                if ((flags2 & 0x4000000) != 0) {
                    cnvRes = R.string.font_style2_on;
                    cnvValue = 0x8000000;
                } else if ((flags2 & 0x8000000) != 0) {
                    cnvRes = R.string.font_style2_off;
                    cnvValue = 0;
                } else {
                    cnvRes = R.string.font_style2_any;
                    if (map != 0) {
                        cnvValue = -1;
                    }
                }
                list.add(new PopupMenuHelper.MenuItemData(res2.getText(cnvRes), 23));

                // Position row: bit 0x10000000 offers 0x20000000, and bit 0x20000000 offers 0.
                // With neither bit set it offers 0x10000000 only when the map bit is clear, and
                // otherwise keeps -1.
                int posRes;
                if ((flags2 & 0x10000000) != 0) {
                    posRes = R.string.font_style3_on;
                    posValue = 0x20000000;
                } else if ((flags2 & 0x20000000) != 0) {
                    posRes = R.string.font_style3_off;
                    posValue = 0;
                } else {
                    posRes = R.string.font_style3_any;
                    if (map == 0) {
                        posValue = 0x10000000;
                    }
                }
                list.add(new PopupMenuHelper.MenuItemData(res2.getText(posRes), 24));
                // Rows 22, 23 and 24 are the map, conversion and position rows; the fourth row,
                // with id 21, uses the longer MenuItemData constructor.
                list.add(new PopupMenuHelper.MenuItemData(
                        res2.getText(R.string.menu_mode_image_eraser_none),
                        21, 0, 0, true, true, false, false, 8));

                // The three offered values are handed to the listener, including any -1 left by
                // the cases above.
                ConvertModeListener modeListener = new ConvertModeListener(
                        task, mapValue, view, cnvValue, posValue);
                PopupMenuHelper.showMenuAnchored(
                        view.getContext(), parent, view, 0, list, false, null,
                        modeListener, Gravity.LEFT, R.drawable.menu_settings);
                break;
            case 4:
                Resources res3 = view.getResources();
                // As for id 3, missing resources end the selection without a menu.
                if (res3 == null) return true;
                ArrayList list2 = new ArrayList();
                // Edge rows use ids 31, 32 and 33 for the none, norm and dir strings.
                list2.add(new PopupMenuHelper.MenuItemData(res3.getText(R.string.menu_mode_image_test_edge_none), 31));
                list2.add(new PopupMenuHelper.MenuItemData(res3.getText(R.string.menu_mode_image_test_edge_norm), 32));
                list2.add(new PopupMenuHelper.MenuItemData(res3.getText(R.string.menu_mode_image_test_edge_dir), 33));
                EdgeModeListener edgeListener = new EdgeModeListener(task);
                PopupMenuHelper.showMenuAnchored(
                        view.getContext(), parent, view, 0, list2, false, null,
                        edgeListener, Gravity.LEFT, R.drawable.menu_settings);
                break;
        }
        return true;
    }
}
