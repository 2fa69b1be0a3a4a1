/*
 * Maps a button's action code to a MainActivity operation. Depending on the code it shows the
 * entry list, requests permissions, records that the notification prompt was answered, or
 * dismisses a notice.
 */
package com.welralio.secondfrep;

import android.content.SharedPreferences;
import android.view.View;

import com.google.android.material.snackbar.BaseTransientBottomBar;

public final class MainActivityClickListener implements View.OnClickListener
{
	public final MainActivity activity;
	public final int action;

	public MainActivityClickListener(int action, MainActivity activity)
	{
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v)
	{
		MainActivity This = this.activity;
		int marker;
		// Any code outside 0–4 falls to default and dismisses the notice.
		switch (this.action)
		{
			default:
				marker = MainActivity.classInitFlag;
				This.dismissNotice();
				return;
			case 0:
				marker = MainActivity.classInitFlag;
				This.showEntryList();
				return;

			// Codes 1 and 2 do the same thing.
			case 1:
				marker = MainActivity.classInitFlag;
				This.requestPermissions();
				return;

			case 2:
				marker = MainActivity.classInitFlag;
				This.requestPermissions();
				return;

			case 3:
				SharedPreferences prefs = This.prefs;
				int frames = AppSettings.frameCount;
				// Storing "initperm14" as true records that the prompt was answered; apply writes
				// in the background.
				prefs.edit().putBoolean("initperm14", true).apply();
				BaseTransientBottomBar bar = This.snackbar;
				if (bar != null) {
					bar.dismiss();
					// The field is cleared after dismissal so later code finds no snackbar
					// showing.
					This.snackbar = null;
				}
				return;

			// Same as code 3, but it also shows a message before the snackbar is dismissed.
			case 4:
				prefs = This.prefs;
				frames = AppSettings.frameCount;
				prefs.edit().putBoolean("initperm14", true).apply();
				This.showMessage(R.string.msg_notifications_later);
				bar = This.snackbar;
				if (bar != null) {
					bar.dismiss();
					This.snackbar = null;
				}
				return;
		}
	}
}
