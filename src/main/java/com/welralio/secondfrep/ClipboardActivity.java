/*
 * Reads the clipboard once the activity gains window focus, saves the first clip item as text
 * under "clipread" with a "clipupdate" timestamp in the config preferences, then finishes itself.
 * Any focus change ends the activity, so it exists only for this one read.
 */
package com.welralio.secondfrep;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;

public class ClipboardActivity extends Activity
{

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
           Object clipObj = this.getSystemService("clipboard");
           // Without a clipboard service this return also skips the finish and super call below,
           // leaving the activity open.
           if (clipObj == null) {
              return;
           }

           ClipData clip = ((ClipboardManager)clipObj).getPrimaryClip();
           CharSequence text;
           if (clip != null && clip.getItemCount() > 0) {
              // Only item 0 is read; coerceToText also turns URI or intent items into text.
              text = clip.getItemAt(0).coerceToText(this);
           } else {
              text = null;
           }

           String value;
           if (text != null) {
              value = text.toString();
           } else {
              value = null;
           }

           SharedPreferences prefs = Settings2.getConfigPrefs(this, false);
           if (prefs != null) {
              SharedPreferences.Editor editor = prefs.edit();
              // An empty clipboard stores null, so "clipread" is cleared while "clipupdate" still
              // advances.
              editor.putString("clipread", value).putLong("clipupdate", System.currentTimeMillis());
              // commit writes synchronously, so the values are stored before finish runs.
              editor.commit();
           }
        }

        // This also runs on focus loss.
        if (!this.isFinishing()) {
           this.finish();
        }

        super.onWindowFocusChanged(hasFocus);
     }
}
