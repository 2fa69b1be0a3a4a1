package com.welralio.secondfrep;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The head of the macro editor's preview: the macro's app icon, name and app, and the screen's
 * orientation.
 */
public final class HeaderFingerView extends LinearLayout {
    public ActionItem entry;
    public ImageView iconView;
    public TextView titleView;
    public TextView subtitleView;
    public ImageView orientationView;

    public HeaderFingerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_finger_header, this, true);
        iconView = findViewById(R.id.headerIcon);
        titleView = findViewById(R.id.headerTitle);
        subtitleView = findViewById(R.id.headerSubtitle);
        orientationView = findViewById(R.id.headerOrientation);
    }

    /** Shows the macro; the app's icon and label come from the activity's cache. */
    public void bind(ActionItem entry, MainActivity activity) {
        this.entry = entry;
        if (entry == null) return;
        if (titleView != null) titleView.setText(entry.name);
        final String key = AppInfoCache.makeKey(entry.packageName, entry.className);
        CharSequence label = null;
        Drawable icon = null;
        if (activity != null && (entry.flags & 3) != 0) {
            final AppInfoCache cache = activity.getAppInfoCache();
            label = cache.getCachedLabel(key);
            icon = cache.getIcon(key);
            if (icon == null) cache.addPending(key);
        }
        if (subtitleView != null) subtitleView.setText(label != null ? label : entry.packageName);
        if (iconView != null) {
            if (icon != null) iconView.setImageDrawable(icon);
            else iconView.setImageResource(R.drawable.ic_finger_24dp);
        }
    }

    /** Turns the orientation mark to the display's rotation (Surface.ROTATION_*). */
    public void applyRotation(int rotation) {
        if (orientationView != null) orientationView.setRotation(-90f * rotation);
    }
}
