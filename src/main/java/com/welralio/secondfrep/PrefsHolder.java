/*
 * Opens the app-private shared preferences named "portable" once, at construction, and keeps the
 * handle for reuse.
 */
package com.welralio.secondfrep;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.Context;

public final class PrefsHolder {

    public final SharedPreferences prefs;

    public PrefsHolder(ContextWrapper context) {
        this.prefs = context.getSharedPreferences("portable", Context.MODE_PRIVATE);
    }

}
