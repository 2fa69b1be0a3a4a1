package com.welralio.secondfrep;

/**
 * The data of one menu entry, for the popup menus (PopupMenuHelper extends this, so its callers
 * name it PopupMenuHelper.MenuItemData) and the variable menus of CommandEvaluator.
 */
public class MenuSupport {

    /**
     * compareTo orders items by title text; a null title sorts first, and two null titles compare
     * equal.
     */
    public static final class MenuItemData implements Comparable {
        public CharSequence title = null;
        public int orderInCategory = 0;
        public int icon = 0;
        public int id = 0;
        public int tintColor = 0;
        public boolean enabled;
        public boolean visible = true;
        public boolean checked = false;
        public boolean checkable = false;
        public String description = null;
        public int tagColor = 0;

        public MenuItemData(CharSequence _title, int _id, int _icon, int _itemColorTint, boolean _visible, boolean _enabled, boolean _checkable, boolean _checked, int _orderInCategory) {
            setAll(_title, _id, _icon, _itemColorTint, _visible, _enabled, _checkable, _checked, _orderInCategory);
        }

        public MenuItemData(int id, int drawable, int tint, CharSequence display) {
            setAll(display, id, drawable, tint, true, true, false, false, 0);
        }

        public MenuItemData(CharSequence _title, int _id, int _icon) {
            setAll(_title, _id, _icon, 0, true, true, false, false, 0);
        }

        public MenuItemData(CharSequence _title, int _id) {
            setAll(_title, _id, 0, 0, true, true, false, false, 0);
        }

        public MenuItemData() {
        }

        public final void setAll(CharSequence _title, int _id, int _icon, int _itemColorTint, boolean _visible, boolean _enabled, boolean _checkable, boolean _checked, int _orderInCategory) {
            title = _title;
            id = _id;
            icon = _icon;
            tintColor = _itemColorTint;
            visible = _visible;
            enabled = _enabled;
            checked = _checked;
            checkable = _checkable;
            orderInCategory = _orderInCategory;
            description = null;
            tagColor = 0;
        }

        @Override
        public final int compareTo(Object o) {
            MenuItemData mitem = (MenuItemData) o;
            if (mitem != null) {
                if (title != null || mitem.title != null) {
                    if (mitem.title == null)
                        return 1;
                    if (title == null)
                        return -1;
                    return title.toString().compareTo(mitem.title.toString());
                }
            }
            return 0;
        }
    }
}
