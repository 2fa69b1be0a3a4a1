/*
 * Handles clicks on an image-test row, with the behaviour chosen by on: 0 toggles bit 3 of the
 * task's flags, 1 shows a popup listing the current OCR parameters, and any other value shows the
 * menu_test_item list menu. Override values on the ImageTestTask take precedence over the action's
 * own values. A negative flagOverride or a paramOverride of 0 or less means the action's value is
 * used. The two-argument constructor selects mode 0.
 */
package com.welralio.secondfrep;

import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class OcrEditClickListener implements View.OnClickListener {
	public final int on;
	public final LinearLayout view;
	public final DVImageTestView.ImageTestTask info;
	
	public OcrEditClickListener(final LinearLayout view, final DVImageTestView.ImageTestTask info) {
		super();
		this.on = 0;
		this.info = info;
		this.view = view;
	}
	
	public OcrEditClickListener(final int on, final LinearLayout view, final DVImageTestView.ImageTestTask info) {
		super();
		this.on = on;
		this.view = view;
		this.info = info;
	}
	
	@Override
	public final void onClick(final View view) {
		final DVImageTestView.ImageTestTask info = this.info;
		
		switch(this.on) {
		case 0: {
			// The first toggle copies the action's flag into the override. With no action there is
			// nothing to toggle, so the view is only refreshed.
			if (info.flagOverride < 0) {
				final ControlTable.Control action = info.action;
				if (action == null) {
					DVImageTestView.refresh(this.view, info);
					return;
				}
				info.flagOverride = action.flag;
			}
			// toggle bit 3 of the flags
			final int flags = info.flagOverride;
			// Example: 0x0D becomes 0x05, and 0x05 becomes 0x0D.
			if ((flags & 8) == 8) {
				info.flagOverride = flags & ~8;
			}
			else {
				info.flagOverride = flags | 8;
			}
			info.modified = true;
			DVImageTestView.refresh(this.view, info);
			return;
		}
		case 1: {
			final LinearLayout layout = this.view;
			final Resources resources = layout.getResources();
			// When the layout has no resources, no menu is shown.
			if (resources != null) {
				final ControlTable.Control action = info.action;
				int flags = action != null ? action.flag : 0;
				int params = action != null ? action.fromIndex : 0;
				if (info.flagOverride >= 0) {
					flags = info.flagOverride;
				}
				if (info.paramOverride > 0) {
					params = info.paramOverride;
				}
				// params packs three byte values; zero means the default
				final ArrayList list = new ArrayList<>();
				// Example: params 0x00500010 lists 16, then 128 for the zero middle byte, then 80.
				// The menu item ids 0 to 4 identify the rows to ItemMenuListener.
				final int first = params & 0xff;
				list.add(new PopupMenuHelper.MenuItemData(resources.getString(R.string.ocr_param_1,
						String.valueOf(first == 0 ? 32 : first)), 0));
				final int second = (0xff00 & params) >>> 8;
				list.add(new PopupMenuHelper.MenuItemData(resources.getString(R.string.ocr_param_2,
						String.valueOf(second == 0 ? 128 : second)), 1));
				final int third = (0xff0000 & params) >>> 16;
				list.add(new PopupMenuHelper.MenuItemData(resources.getString(R.string.ocr_param_3,
						String.valueOf(third == 0 ? 100 : third)), 2));
				list.add(new PopupMenuHelper.MenuItemData(resources.getString(R.string.ocr_param_filter,
						DVEditOCR.getFilterLabel(0x3f000000 & flags, resources)), 3));
				list.add(new PopupMenuHelper.MenuItemData(resources.getString(R.string.ocr_param_mode,
						DVEditOCR.getModeLabel(flags & 0xd0, resources)), 4));
				PopupMenuHelper.showMenuAnchored(layout.getContext(), view, layout, 0, list, false, null,
						new ItemMenuListener(layout, info), 3, R.drawable.popup_menu_background);
			}
			return;
		}
		default: {
			final LinearLayout layout = this.view;
			PopupMenuHelper.showListMenu(layout.getContext(), view, layout, R.menu.menu_test_item, null, false,
					new TestMenuSelectListener(layout, info), R.drawable.popup_menu_background);
			return;
		}
		}
	}
}
