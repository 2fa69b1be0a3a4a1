/*
 * Builds popup menus from a menu XML resource and caller-supplied MenuItemData lists, then shows
 * them in a Dialog. buildItems merges both sources, parsing the XML through loadMenuItems and
 * parseMenu. showListMenu then renders the items in a ListView through MenuItemAdapter, while
 * showMenuWithItems inflates one StrMenuItemView row per item, plus an optional button bar, into a
 * ScrollView. computePosition and showBelowAnchor turn an anchor's screen position into window
 * gravity and offsets for showDialog or showWindowAt. All state is static, and every show method
 * except showDialog returns early while the stored dialog is showing.
 */
package com.welralio.secondfrep;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class PopupMenuHelper extends MenuSupport {
    /**
     * Shared buffer for getLocationOnScreen, filled first for the anchor and then for the parent,
     * so the anchor values are copied into locals before the second call overwrites them.
     */
    public static final int[] screenLocation = new int[2];
    /**
     * The most recently created popup, replaced by each showDialog or showWindowAt call and read
     * by dismiss and the showing checks.
     */
    public static Dialog dialog = null;
    /**
     * Reset to false every time a dialog is shown.
     */
    public static boolean cancelled = false;
    /**
     * Cached by getStatusBarHeight; 0 means not yet computed.
     */
    public static int statusBarHeight = 0;

    /**
     * Screen density cached by getStatusBarHeight or showMenuWithItems; 0 means not yet read.
     */
    public static float density = 0.0f;

    public static final class MenuItemAdapter extends ArrayAdapter<MenuItemData> {
        /**
         * Must be set before the list asks for rows, since getView inflates through it whenever no
         * reusable row is passed in.
         */
        public LayoutInflater inflater;

        public MenuItemAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public final View getView(int position, View convertView, ViewGroup parent) {
            View v;
            StrMenuItemView iv;
            MenuItemData mitem = getItem(position);

            // A recycled view is reused only if it is a StrMenuItemView; any other view type is
            // dropped and a fresh row is inflated.
            if (convertView != null) {
                if (!(convertView instanceof StrMenuItemView))
                    v = null;
                else
                    v = convertView;
            } else {
                v = null;
            }

            if (v != null) {
                iv = (StrMenuItemView) v;
            } else
                iv = (StrMenuItemView) inflater.inflate(R.layout.str_menu_item, parent, false);
            if (iv == null)
                return null;
            Object o = mitem;
            // A null item yields a null view instead of an empty row.
            if (o == null) {
                return null;
            } else {
                iv.setTitle(mitem.title);
                iv.setMenuId(mitem.id);
                iv.setIcon(mitem.icon);
                iv.setTintColor(mitem.tintColor);
                iv.setChecked(mitem.checked, mitem.checkable);
                iv.setMenuDesc(mitem.description);
                iv.setTagColor(mitem.tagColor);
                iv.setEnabled(mitem.enabled);
                iv.updateViews();
            }
            return iv;
        }
    }

    /**
     * Binds one button item to an ImageView; if the item has no icon or the target is not an
     * ImageView, the view is left exactly as the layout made it.
     */
    public static void bindItemView(View parent, MenuItemData mitem, ButtonClickListener listener) {
        if (parent == null || mitem == null)
            return;
        if ((mitem.icon == 0) || !(parent instanceof ImageView)) return;
        ImageView iv = (ImageView) parent;

        iv.setImageResource(mitem.icon);
        // A tintColor of 0 means "no tint", so the drawable keeps its own colors.
        if (mitem.tintColor != 0)
            iv.setImageTintList(ColorStateList.valueOf(mitem.tintColor));
        if (mitem.title != null && mitem.title.length() > 0)
            iv.setContentDescription(mitem.title);
        iv.setOnClickListener(listener);
        iv.setEnabled(mitem.enabled);
        // The item id is kept as the view's tag alongside the shared click listener.
        iv.setTag(mitem.id);
        iv.setVisibility(View.VISIBLE);
    }

    /**
     * Returns {gravity, x, y}. A gravity of 0 puts the anchor's top-left, shifted by the status
     * bar height on both axes, at TOP|LEFT. Any other gravity starts y at the anchor's bottom edge
     * and may flip the menu upward or align it to the right relative to the parent.
     */
    public static int[] computePosition(Context context, View anchorView, View parentView, int gravity) {
        int x = 0, y = 0;
        int g = 0;

        anchorView.getLocationOnScreen(screenLocation);
        x = screenLocation[0];
        y = screenLocation[1];
        int anchorTop = y;

        if (gravity == 0) {
            int sbh = getStatusBarHeight(context.getResources());
            x += sbh;
            y += sbh;
        } else {
            // y now points just below the anchor, which is where a downward-opening menu starts.
            y += anchorView.getHeight();

            if (parentView != null) {
                parentView.getLocationOnScreen(screenLocation);
                // The vertical side is chosen here only when the caller's gravity has no vertical
                // bits.
                if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                    // anchor in the lower half of the parent: open upwards, y measured from the parent's bottom
                    if ((anchorTop - screenLocation[1]) > (parentView.getHeight() / 2)) {
                        g |= Gravity.BOTTOM;
                        y = screenLocation[1] + parentView.getHeight() - anchorTop;
                    } else {
                        g |= Gravity.TOP;
                    }
                }
                if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
                    g |= Gravity.RIGHT;
                    // x becomes the gap from the anchor's right edge to the parent's right edge.
                    // For example, a parent at 0 with width 1080 and an anchor at 900 with width
                    // 100 gives 80; a negative gap is clamped to 0.
                    x = screenLocation[0] + parentView.getWidth() - (x + anchorView.getWidth());
                    if (x < 0) x = 0;
                }
            }
        }
        // Left and top are filled in when right or bottom were not chosen, so the window gets a
        // side on both axes.
        if ((g & Gravity.RIGHT) == 0)
            g |= Gravity.LEFT;

        if ((g & Gravity.BOTTOM) == 0)
            g |= Gravity.TOP;

        return new int[]{g, x, y};
    }

    public static void showDialog(int dlgGravity, int dlgX, int dlgY, Context context, ViewGroup view,
                                  MenuActionListener listener) {
        dialog = new Dialog(context, R.style.Popup_Menu_Dim);
        // With TOP gravity the screen y, which counts from the top of the screen including the
        // status bar, has that height taken off and is clamped at 0. BOTTOM offsets are left as
        // given.
        if ((dlgGravity & Gravity.TOP) == Gravity.TOP) {
            dlgY -= getStatusBarHeight(context.getResources());
            if (dlgY < 0)
                dlgY = 0;
        }

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = dlgGravity;
        lp.x = dlgX;
        lp.y = dlgY;
        dialog.getWindow().setAttributes(lp);
        // A transparent window background leaves only the content view's own background visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Back presses and outside touches both cancel, so both reach this DismissListener.
        dialog.setOnCancelListener(new DismissListener(listener, 4));
        cancelled = false;
        dialog.show();
    }

    /**
     * Uses cancel rather than dismiss so the cancel listener installed by the show methods runs.
     * An IllegalArgumentException thrown by cancel is ignored.
     */
    public static void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.cancel();
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * Merges items in an order set by before: with before true, resource items come first and then
     * otherItems; with before false, resource items are appended after otherItems. Null entries
     * are dropped, and null is returned when nothing remains.
     */
    public static List buildItems(Context context, int menuResId,
                                  ArrayList<MenuItemData> otherItems, boolean before,
                                  SecondFrepFragment.ListHelper helper) {
        if (context == null || (menuResId == 0 && otherItems == null))
            return null;

        List<MenuItemData> menuItems = null;

        if (menuResId != 0 && before)
            menuItems = loadMenuItems(context, menuResId, null);
        if (otherItems != null && otherItems.size() > 0) {
            if (menuItems == null)
                menuItems = new ArrayList<>();
            for (MenuItemData o : otherItems) {
                if (o == null)
                    continue;
                menuItems.add(o);
            }
        }
        // loadMenuItems appends to menuItems in place here, or creates a new list when menuItems
        // is still null.
        if (menuResId != 0 && !before)
            menuItems = loadMenuItems(context, menuResId, menuItems);
        if (menuItems == null)
            return null;

        // With a helper, every item is unchecked and enabled, which changes the caller's
        // MenuItemData objects as well. The exception is the remove entry, which stays enabled
        // only if the current selection yields at least one index.
        if (helper != null) {
            for (MenuItemData o : menuItems) {
                if (o == null)
                    continue;
                o.checked = false;
                boolean enabled = true;
                if (o.id == R.id.unitmenu_remove) {
                    ArrayList<AppEntry> selected = helper.getFragment().listAdapter.getSelectedItems();
                    helper.getFragment().expandFolders(selected);
                    int selCount = 0;
                    if (selected.size() > 0) {
                        // collectSelectionIndices runs only on a non-empty selection, after
                        // expandFolders has been applied to it, and its count decides the remove
                        // entry.
                        selCount = SecondFrepFragment.collectSelectionIndices(selected, new ArrayList<>());
                    }
                    enabled = (selCount > 0);
                }
                o.enabled = enabled;
            }
        }
        return menuItems;
    }

    /**
     * A collection that is not a List is copied into an ArrayList in iteration order, and the
     * result is always sorted.
     */
    public static ArrayList itemsFromCollection(int firstId, Collection collection) {
        if (collection == null || collection.size() <= 0)
            return null;
        if (collection instanceof List)
            return itemsFromStrings(firstId, (List) collection, true);
        ArrayList list = new ArrayList<>();
        list.addAll(collection);
        return itemsFromStrings(firstId, list, true);
    }

    /**
     * Each id is firstId plus the title's position in the input, taken before sorting, so a title
     * keeps its original index. For example, ["b", null, "a"] with firstId 100 gives b=100 and
     * a=102; the null still uses up id 101. Sorting follows MenuItemData's natural ordering, and
     * any element that is not a String throws ClassCastException.
     */
    public static ArrayList itemsFromStrings(int firstId, List list, boolean sort) {
        if (list == null || list.size() <= 0)
            return null;
        ArrayList<MenuItemData> items = new ArrayList<>();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            String title = (String) list.get(i);
            if (title != null)
                items.add(new MenuItemData(title, i + firstId, 0));
        }
        if (sort)
            Collections.sort(items);
        return items;
    }

    public static ArrayList<MenuItemData> itemsFromArray(String[] titles, int firstId, boolean sort) {
        if (titles == null || titles.length <= 0)
            return null;
        return itemsFromStrings(firstId, Arrays.asList(titles), sort);
    }

    /**
     * Appends parsed items to otherItems, or to a new list. XML and IO errors are swallowed, which
     * keeps whatever was parsed before the failure, but RuntimeExceptions from parseMenu propagate
     * after the parser is closed. An empty result becomes null.
     */
    public static List<MenuItemData> loadMenuItems(Context context, int resId, List<MenuItemData> otherItems) {
        if (otherItems == null)
            otherItems = new ArrayList<>();
        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getLayout(resId);
            AttributeSet attrs = Xml.asAttributeSet(parser);
            parseMenu(context, parser, attrs, otherItems);
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        } finally {
            if (parser != null)
                parser.close();
        }
        if (otherItems.size() == 0)
            return null;

        return otherItems;
    }

    /**
     * Works in two phases: first it advances to the first start tag, which must be menu, and then
     * it walks events until the closing menu tag. Each item is built from the attributes at its
     * start tag but is added to the list only at its end tag.
     */
    public static void parseMenu(Context context, XmlResourceParser parser, AttributeSet attrs, List<MenuItemData> list)
            throws XmlPullParserException, IOException {
        MenuItemData mitem = null;
        String ignoreTag = null;
        Resources res = context.getResources();
        boolean endMenu = false;
        boolean ignored = false;

        int eventType = parser.getEventType();
        String tag = null;

        // If the document has no start tag, this loop stops at END_DOCUMENT and the next loop
        // throws.
        do {
            if (eventType == XmlPullParser.START_TAG) {
                tag = parser.getName();
                if (tag.equals("menu")) {
                    eventType = parser.next();
                    break;
                } else
                    throw new RuntimeException("parseMenu not menu tag, got " + tag);
            }
            eventType = parser.next();

        } while (eventType != XmlPullParser.END_DOCUMENT);

        while (!endMenu) {
            if (eventType == XmlPullParser.END_DOCUMENT)
                throw new RuntimeException("parseMenu Unexpected end of document");
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (!ignored) {
                        tag = parser.getName();
                        if (tag.equals("item")) {
                            // attrs reads the parser's current element, so these values belong to
                            // the item start tag just reached.
                            if (attrs != null) {
                                int attrCount = attrs.getAttributeCount();
                                String name, value;
                                int id = 0, icon = 0;
                                int tint = 0, order = 0;
                                int vali = 0;
                                int valid = 0;
                                String title = null;
                                String desc = null;

                                boolean visible = true;
                                boolean enabled = true;
                                boolean checkable = false;
                                boolean bval = false;
                                // Attribute names are matched without their namespace. For id,
                                // icon, title, iconTint and desc, a resource reference (value > 0)
                                // wins over a literal int or string.
                                for (int i = 0; i < attrCount; i++) {
                                    name = attrs.getAttributeName(i);
                                    value = attrs.getAttributeValue(i);
                                    vali = attrs.getAttributeIntValue(i, 0);
                                    valid = attrs.getAttributeResourceValue(i, 0);
                                    bval = attrs.getAttributeBooleanValue(i, false);
                                    if (name == null)
                                        continue;
                                    if (name.equals("id")) {
                                        if (valid > 0)
                                            id = valid;
                                        else
                                            id = vali;
                                    } else if (name.equals("icon")) {
                                        if (valid > 0)
                                            icon = valid;
                                        else icon = vali;
                                    } else if (name.equals("title")) {
                                        if (valid > 0)
                                            title = res.getString(valid);
                                        else title = value;
                                    } else if (name.equals("checkable"))
                                        checkable = bval;
                                    else if (name.equals("visible"))
                                        visible = bval;
                                    else if (name.equals("enabled"))
                                        enabled = bval;
                                    else if (name.equals("orderInCategory"))
                                        order = vali;
                                    else if (name.equals("iconTint")) {
                                        if (valid > 0)
                                            tint = res.getColor(valid);
                                        else
                                            tint = vali;
                                    } else if (name.equals("desc")) {
                                        if (valid > 0)
                                            desc = res.getString(valid);
                                        else
                                            desc = value;
                                    }
                                }

                                // Items need a title and a non-negative id; an item with no id
                                // attribute gets id 0.
                                if (id >= 0 && title != null) {
                                    mitem = new MenuItemData(title, id, icon, tint, visible, enabled, checkable, false, order);
                                    if (desc != null)
                                        mitem.description = desc;
                                } else
                                    mitem = null;
                            } else
                                mitem = null;
                        } else {
                            // skip everything up to the end of this unknown tag
                            ignoreTag = tag;
                            ignored = true;
                        }
                    }


                    break;
                case XmlPullParser.END_TAG:
                    tag = parser.getName();
                    // The ignored check comes first so that the end of a skipped nested menu does
                    // not end the outer menu.
                    if (ignored && tag.equals(ignoreTag)) {
                        ignored = false;
                        ignoreTag = null;
                    } else if (!tag.equals("item")) {
                        // endMenu turns true only on the closing menu tag; other end tags here
                        // leave the loop running.
                        endMenu = tag.equals("menu");
                    } else {

                        if (mitem != null) {
                            list.add(mitem);
                            mitem = null;
                        }
                    }

                    break;
                default:
                    break;
            }
            eventType = parser.next();
        }
    }

    /**
     * Computes the position with Gravity.LEFT, so y starts below the anchor and may flip upward
     * relative to parent. Items are built without a helper, so their checked and enabled values
     * stay as given, and clicks go to a ListItemClickListener bound to the anchor.
     */
    public static void showListMenu(Context context, View anchor, View parent, int menuResId, ArrayList<MenuItemData> otherItems, boolean before, MenuActionListener listener, int bgResId) {
        if (context == null || (menuResId == 0 && (otherItems == null || otherItems.size() <= 0)) || listener == null)
            return;
        if (dialog != null && dialog.isShowing())
            return;

        int[] pos = computePosition(context, anchor, parent, Gravity.LEFT);
        int gravity = pos[0];
        int x = pos[1];
        int y = pos[2];
        if (menuResId == 0 && (otherItems == null || otherItems.size() <= 0))
            return;
        if (dialog != null && dialog.isShowing())
            return;

        List<MenuItemData> menuItems = buildItems(context, menuResId, otherItems, before, null);
        if (menuItems == null)
            return;

        // The resource id 0 is never used for inflation because getView is overridden.
        MenuItemAdapter adapter = new MenuItemAdapter(context, 0);
        adapter.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        adapter.clear();
        if (menuItems.size() > 0) {
            for (MenuItemData o : menuItems) {
                if (o == null)
                    continue;
                adapter.add(o);
            }
        }
        LinearLayout verticalLayout = new LinearLayout(context);
        verticalLayout.setOrientation(LinearLayout.VERTICAL);
        if (bgResId != 0)
            verticalLayout.setBackgroundResource(bgResId);
        ListView listView = new ListView(context);
        listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListItemClickListener(listener, anchor));
        verticalLayout.addView(listView);
        // showDialog itself does not check for an open dialog; it relies on the checks above.
        showDialog(gravity, x, y, context, verticalLayout, listener);
    }

    public static void showPopupMenu(Context context, View view, int resId, ArrayList<MenuItemData> listItems, SecondFrepFragment.ListHelper helper, MenuActionListener listener, int yoff, int bgResId) {
        // Always anchors at BOTTOM|RIGHT with x 0, puts listItems before the resource items and
        // shows no button bar.
        showMenuWithItems(context, view, resId, listItems, false, helper, null, listener, (Gravity.BOTTOM | Gravity.RIGHT), 0, yoff, bgResId);
    }

    /**
     * Unlike showDialog, this applies no status bar correction and replaces the content view's own
     * background with the shadow drawable.
     */
    public static void showWindowAt(int dlgGravity, int dlgX, int dlgY, Context context, ViewGroup view,
                                    MenuActionListener listener) {
        if (context == null)
            return;
        if (dialog != null && dialog.isShowing())
            return;

        view.setBackgroundResource(R.drawable.shadow_topleft);
        dialog = new Dialog(context, R.style.Popup_Menu_Dim);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = dlgGravity;
        lp.x = dlgX;
        lp.y = dlgY;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Cancellation goes to a DismissHandler wrapping the listener.
        dialog.setOnCancelListener(new DismissHandler(listener));
        cancelled = false;
        dialog.show();
    }

    /**
     * Prefers the platform dimen status_bar_height. Otherwise it falls back to 24 dp times the
     * density; for example, a density of 3.0 gives 72 px. Without resources the density defaults
     * to 2.0 and is not cached.
     */
    public static int getStatusBarHeight(Resources res) {

        if (statusBarHeight > 0)
            return statusBarHeight;
        float dens = density;
        if (!(dens > 0)) {
            dens = 2.0f;
            if (res != null) {
                DisplayMetrics dm = res.getDisplayMetrics();
                if (dm != null)
                    dens = dm.density;
                density = dens;
            }
        }

        if (statusBarHeight <= 0) {
            if (res != null) {
                int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId != 0) {
                    try {
                        statusBarHeight = res.getDimensionPixelSize(resourceId);
                        return statusBarHeight;
                    } catch (Resources.NotFoundException e) {

                    }
                }
            }
            statusBarHeight = (int) (24 * dens);
        }

        return statusBarHeight;
    }

    /**
     * Builds the rows directly instead of through an adapter: an optional button bar first, then
     * one row per visible item. Each item may get a separator above it. All rows share one
     * ButtonClickListener, and the view is shown through showWindowAt at gravity, xoff and yoff.
     */
    public static void showMenuWithItems(Context context, View anchor, int menuResId, ArrayList<MenuItemData> otherItems, boolean before, SecondFrepFragment.ListHelper helper, ArrayList<MenuItemData> menuButtons, MenuActionListener listener, int gravity, int xoff, int yoff, int bgResId) {
        if (context == null || (menuResId == 0 && (otherItems == null || otherItems.size() <= 0)) || listener == null)
            return;
        if (dialog != null && dialog.isShowing())
            return;
        View verticalView = null;
        ImageView v;
        StrMenuItemView iv;

        List<MenuItemData> menuItems = buildItems(context, menuResId, otherItems, before, helper);
        if (menuItems == null)
            return;

        // Density is needed here to turn orderInCategory into separator heights.
        float dens = density;
        if (!(dens > 0)) {
            Resources res = context.getResources();
            dens = density;
            if (!(dens > 0)) {
                dens = 2.0f;
                if (res != null) {
                    DisplayMetrics dm = res.getDisplayMetrics();
                    if (dm != null)
                        dens = dm.density;
                    density = dens;
                }
            }
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        ScrollView sv = (ScrollView) inflater.inflate(R.layout.str_popup_menu, null);
        LinearLayout verticalLayout = sv.findViewById(R.id.popup_menu_wrapper);
        if (bgResId != 0)
            verticalLayout.setBackgroundResource(bgResId);
        ButtonClickListener clickListener = new ButtonClickListener(6, listener, anchor);
        // With resource id 0 this returns only the non-null buttons, or null when menuButtons is
        // null or empty.
        List<MenuItemData> buttons = buildItems(context, 0, menuButtons, false, null);

        if (buttons != null && buttons.size() > 0) {
            // The bar is shown only for 2 or 3 buttons. The first always goes to the sort slot,
            // the last to the trailing slot, and a middle button to the check slot.
            if (buttons.size() >= 2 && buttons.size() <= 3) {
                verticalView = (LinearLayout) inflater.inflate(R.layout.menu_buttons, null);
                bindItemView(verticalView.findViewById(R.id.unitmenu_sort), buttons.get(0), clickListener);
                if (buttons.size() == 2) {
                    bindItemView(verticalView.findViewById(R.id.unitmenu_trailing), buttons.get(1), clickListener);
                } else {
                    bindItemView(verticalView.findViewById(R.id.unitmenu_check), buttons.get(1), clickListener);
                    bindItemView(verticalView.findViewById(R.id.unitmenu_trailing), buttons.get(2), clickListener);
                }
            }
        }
        if (verticalView != null)
            verticalLayout.addView(verticalView);
        for (MenuItemData o : menuItems) {
            // Items marked invisible by the XML or by the caller get no row.
            if (o == null || !o.visible)
                continue;
            iv = (StrMenuItemView) inflater.inflate(R.layout.str_menu_item, null);
            iv.setTitle(o.title);
            iv.setMenuId(o.id);
            iv.setIcon(o.icon);
            iv.setTintColor(o.tintColor);
            iv.setChecked(o.checked, o.checkable);
            iv.setOnClickListener(clickListener);
            iv.setMenuDesc(o.description);
            iv.setTagColor(o.tagColor);
            iv.setEnabled(o.enabled);
            iv.updateViews();
            // orderInCategory is reused as the height in dp of a separator placed above the row;
            // for example, 8 at density 2.5 gives 20 px.
            if (o.orderInCategory > 0) {
                v = new ImageView(context);
                v.setBackgroundColor(0);
                v.setImageResource(R.drawable.menu_separator);
                v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (o.orderInCategory * dens)));
                verticalLayout.addView(v);
            }
            verticalLayout.addView(iv);
        }
        // xoff and yoff become the window offsets unchanged.
        showWindowAt(gravity, xoff, yoff, context, sv, listener);
    }

    public static void showMenuAnchored(Context context, View anchor, View parent, int menuResId, ArrayList<MenuItemData> otherItems, boolean before, SecondFrepFragment.ListHelper helper, MenuActionListener listener, int gravity, int bgResId) {
        if (context == null || (menuResId == 0 && (otherItems == null || otherItems.size() <= 0)) || listener == null)
            return;
        if (dialog != null && dialog.isShowing())
            return;

        // The computed gravity and coordinates become showMenuWithItems' gravity, xoff and yoff.
        int[] dm = computePosition(context, anchor, parent, gravity);
        showMenuWithItems(context, anchor, menuResId, otherItems, before, helper, null, listener, dm[0], dm[1], dm[2], bgResId);
    }

    /**
     * Uses the same upward-or-downward rule as computePosition, always aligned to the anchor's
     * left edge. Because showWindowAt has no status bar correction, the downward case removes it
     * here and clamps at 0. Without a parent, y is the anchor's bottom in raw screen coordinates.
     */
    public static void showBelowAnchor(ViewGroup view, MenuActionListener listener, View anchor, View parent) {
        if (anchor == null)
            return;
        if (dialog != null && dialog.isShowing())
            return;
        int dlgY = 0;
        int dlgX = 0;
        int dlgG = 0;
        Context context = view.getContext();
        anchor.getLocationOnScreen(screenLocation);
        dlgX = screenLocation[0];
        dlgY = screenLocation[1];
        int anchorTop = dlgY;
        dlgY += anchor.getHeight();
        if (parent != null) {
            parent.getLocationOnScreen(screenLocation);
            if ((anchorTop - screenLocation[1]) > (parent.getHeight() / 2)) {
                dlgG = Gravity.BOTTOM;
                // y becomes the distance from the anchor's top to the parent's bottom, measured
                // upward under BOTTOM gravity.
                dlgY = screenLocation[1] + parent.getHeight() - anchorTop;
            } else {
                dlgY -= getStatusBarHeight(context.getResources());
                if (dlgY < 0)
                    dlgY = 0;
            }
        }
        dlgG |= Gravity.LEFT;
        if ((dlgG & Gravity.VERTICAL_GRAVITY_MASK) == 0)
            dlgG |= Gravity.TOP;
        showWindowAt(dlgG, dlgX, dlgY, context, view, listener);
    }

    public static abstract interface MenuActionListener {
        /**
         * Receives the chosen item's view, id, title and checked state.
         */
        boolean onMenuItemSelected(View view, int methodId, CharSequence name, boolean checked);

        void onDismissed();
    }
}
