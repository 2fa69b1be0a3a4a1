package com.welralio.secondfrep;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of the popup menus: icon, title, description, a colour tag and, for a checkable item, a
 * check box. The setters keep the values; updateViews shows them.
 */
public class StrMenuItemView extends LinearLayout {
    public CharSequence title = null;
    public int menuId = 0;
    public int icon = 0;
    public int tintColor = 0;
    public int tagColor = 0;
    public String description = null;
    public boolean checked = false;
    public boolean checkable = false;
    public CompoundButton checkButton = null;

    public StrMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final int getMenuId() {
        return this.menuId;
    }

    public final CharSequence getTitle() {
        return this.title;
    }

    public final void setTitle(CharSequence title) {
        this.title = title;
    }

    public final void setMenuId(int id) {
        this.menuId = id;
    }

    public final void setIcon(int icon) {
        this.icon = icon;
    }

    public final void setTintColor(int color) {
        this.tintColor = color;
    }

    public final void setTagColor(int color) {
        this.tagColor = color;
    }

    public final void setMenuDesc(String description) {
        this.description = description;
    }

    public final void setChecked(boolean checked, boolean checkable) {
        this.checked = checked;
        this.checkable = checkable;
    }

    public final void updateViews() {
        final ImageView iconView = findViewById(R.id.menu_item_icon);
        iconView.setVisibility(this.icon != 0 ? View.VISIBLE : View.GONE);
        if (this.icon != 0) {
            iconView.setImageResource(this.icon);
            iconView.setImageTintList(this.tintColor != 0 ? ColorStateList.valueOf(this.tintColor) : null);
        }
        ((TextView) findViewById(R.id.menu_item_title)).setText(this.title);
        final TextView desc = findViewById(R.id.menu_item_desc);
        desc.setText(this.description);
        desc.setVisibility(this.description != null && this.description.length() > 0 ? View.VISIBLE : View.GONE);
        final View tag = findViewById(R.id.menu_item_tag);
        tag.setVisibility(this.tagColor != 0 ? View.VISIBLE : View.INVISIBLE);
        tag.setBackgroundColor(this.tagColor);
        final CompoundButton check = findViewById(R.id.menu_item_check);
        check.setVisibility(this.checkable ? View.VISIBLE : View.GONE);
        check.setChecked(this.checked);
        this.checkButton = this.checkable ? check : null;
        setAlpha(isEnabled() ? 1f : 0.5f);
    }
}
