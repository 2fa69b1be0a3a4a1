package com.welralio.secondfrep;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One macro of the list (layouts row_finger and row_finger_grid): its thumbnail, name, app, colour
 * tag and step count, a check box in selection mode and a menu button.
 */
public final class ItemFingerView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    /** The list's answers to the row's check box, menu button and long press. */
    public interface Listener {
        void onCheckChanged(ItemFingerView finger, boolean selected);

        void onItemClick(ItemFingerView finger);

        boolean onItemLongClick(ItemFingerView finger);
    }

    public ImageView thumbnailView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView badgeView;
    public View tagView;
    public CheckBox checkBox;
    public ImageView menuButton;
    public int cellWidth;
    public int titleWidth;
    public int subtitleWidth;
    public int badgeWidth;
    public boolean selectionMode;
    public Drawable appIcon;
    public Listener listener;
    public ActionItem finger;
    public boolean checked;
    public boolean menuVisible = true;
    public int displayRotation;
    public int triggerVisibility = -1;

    public ItemFingerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The width of a list cell in pixels: 120, 160 or 200 dp by itemSize, 40 dp more on a tablet
     * (displayType above 0) held sideways (screenMode 1), never wider than the screen.
     */
    public static int calcItemWidth(int itemSize, Configuration configuration, int displayType, int screenMode, float density) {
        int dp = itemSize <= 0 ? 120 : itemSize == 1 ? 160 : 200;
        if (displayType > 0 && screenMode == 1) dp += 40;
        if (configuration != null && configuration.screenWidthDp > 0) dp = Math.min(dp, configuration.screenWidthDp);
        return (int) (dp * density + 0.5f);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        thumbnailView = findViewById(R.id.fingerThumbnail);
        titleView = findViewById(R.id.fingerTitle);
        subtitleView = findViewById(R.id.fingerSubtitle);
        badgeView = findViewById(R.id.fingerBadge);
        tagView = findViewById(R.id.fingerTag);
        checkBox = findViewById(R.id.fingerCheck);
        menuButton = findViewById(R.id.fingerMenu);
        if (checkBox != null) checkBox.setOnClickListener(this);
        if (menuButton != null) menuButton.setOnClickListener(this);
        setOnLongClickListener(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public ActionItem getFinger() {
        return finger;
    }

    public void setFinger(ActionItem finger) {
        this.finger = finger;
        this.checked = finger != null && finger.isChecked();
    }

    public boolean isChecked() {
        return checked;
    }

    /** Checks or unchecks the row and tells the list. */
    public void setChecked(boolean checked) {
        setInitialCheckState(checked);
        if (listener != null) listener.onCheckChanged(this, checked);
        refresh();
    }

    /** Sets the check as the list knows it, without telling the list. */
    public void setInitialCheckState(boolean checked) {
        this.checked = checked;
        if (finger != null) finger.setChecked(checked);
    }

    public void setDisplayRotation(int rotation) {
        this.displayRotation = rotation;
    }

    public void setTriggerVisibility(int visibility) {
        this.triggerVisibility = visibility;
    }

    public void setMenuVisibility(boolean visible) {
        this.menuVisible = visible;
    }

    /** Shows the icon res in place of the thumbnail, at most width wide and size high. */
    public void setIconResource(int res, int width, int size) {
        if (thumbnailView == null) return;
        thumbnailView.setImageResource(res);
        thumbnailView.setMaxWidth(width);
        thumbnailView.setMaxHeight(size);
        thumbnailView.setVisibility(View.VISIBLE);
    }

    public void setThumbnail(Bitmap bitmap, int size) {
        if (thumbnailView == null) return;
        thumbnailView.setImageBitmap(bitmap);
        thumbnailView.setMaxHeight(size);
        thumbnailView.setVisibility(View.VISIBLE);
    }

    /** Shows the macro's values and the row's state. */
    public void refresh() {
        final ActionItem f = finger;
        if (f == null) return;
        if (titleView != null) {
            titleView.setText(f.name);
            if (titleWidth > 0) titleView.setMaxWidth(titleWidth);
            // A macro recorded for another orientation than the screen's is shown dimmed.
            final boolean otherSide = (f.flags & 0x1000) != 0 && ((f.flags >> 13) & 3) != displayRotation;
            titleView.setAlpha(otherSide ? 0.5f : 1f);
        }
        if (subtitleView != null) {
            subtitleView.setText(f.packageName);
            if (subtitleWidth > 0) subtitleView.setMaxWidth(subtitleWidth);
            if (appIcon != null) {
                final int size = (int) (subtitleView.getTextSize() * 1.2f);
                appIcon.setBounds(0, 0, size, size);
            }
            subtitleView.setCompoundDrawablesRelative(appIcon, null, null, null);
        }
        if (badgeView != null) {
            final boolean trigger = triggerVisibility > 0 && f.gtrigger != 0;
            badgeView.setText(trigger ? getResources().getString(R.string.finger_badge_trigger, f.count)
                    : getResources().getString(R.string.finger_badge, f.count));
            if (badgeWidth > 0) badgeView.setMaxWidth(badgeWidth);
        }
        if (tagView != null) {
            tagView.setVisibility(f.color != 0 ? View.VISIBLE : View.INVISIBLE);
            if (f.color != 0) tagView.setBackgroundColor(f.color);
        }
        if (checkBox != null) {
            checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            checkBox.setChecked(checked);
        }
        if (menuButton != null) menuButton.setVisibility(menuVisible && !selectionMode ? View.VISIBLE : View.GONE);
        setActivated(checked);
    }

    @Override
    public void onClick(View v) {
        if (v == checkBox) setChecked(checkBox.isChecked());
        else if (v == menuButton && listener != null) listener.onItemClick(this);
    }

    @Override
    public boolean onLongClick(View v) {
        return listener != null && listener.onItemLongClick(this);
    }
}
