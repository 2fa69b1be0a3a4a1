package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The grid of the cursor icons of simple recording (Settings2.RecordSettings.getIconResource).
 * Each cell is an ImageView whose tag is its icon number.
 */
public class StrCursorGridView extends StrFullExtendGridView {
    /** Icon numbers 0 to 11 have their own icon. */
    public static final int ICON_COUNT = 12;

    public StrCursorGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Lists the icons from number first on. */
    public final void setCursorAdapter(final int first) {
        setIconAdapter(first, ICON_COUNT, Settings2.RecordSettings::getIconResource);
    }
}
