/*
 * Applies a popup menu choice to a DVEditPoint: a different item becomes the selection and is
 * applied with the current edit value, and the view is refreshed on every pick.
 */
package com.welralio.secondfrep;

import android.view.View;

public final class EditPointListener implements PopupMenuHelper.MenuActionListener
{
	public final DVEditPoint editPoint;

	public EditPointListener(final DVEditPoint editPoint)
	{
		this.editPoint=editPoint;
	}
	@Override
	public final boolean onMenuItemSelected(View button, int itemId, CharSequence docId, boolean checked)
	{
		if (this.editPoint.selectedItem != itemId)
		{
			this.editPoint.setSelectedItem(itemId);
			this.editPoint.applyItem(itemId, this.editPoint.editValue);
		}
		this.editPoint.refresh();
		return true;
	}
	@Override
	public final void onDismissed()
	{
	}
}
