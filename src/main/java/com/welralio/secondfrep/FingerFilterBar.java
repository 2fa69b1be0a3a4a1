package com.welralio.secondfrep;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The bar over the macro list: the count of the macros shown and the filter. The filter is a
 * preset of kinds, or (customMode) a set of kinds, a colour tag and an app; it applies while it is
 * active.
 *
 * Kinds of a macro (selTypeOf): 1 none of the others, 2 autorun off, 4 saved, 8 hidden (an empty
 * macro), 16/32/64/128 held in orientation 0 to 3, 256 any orientation.
 */
public final class FingerFilterBar extends LinearLayout implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    /** What the list tells the filter, and hears from it. */
    public interface FilterListener {
        /** "#nofilter", the app keys shown and "#hidden"/"#anyapp" where present. */
        ArrayList getFilterTags(boolean withHidden);

        int getAllSeltypes();

        AppInfoCache getAppInfoForFilter();

        /** 0, the default colour and the colours of the macros shown. */
        int[] getCurrentFilterTags();

        int getCurrentRotationForFilter();

        int getCurrentSeltypes();

        void onFilterChanged();

        void onFilterSettingsChanged();

        void onFilterUpdated();
    }

    /** The presets' kinds: all, hidden, autorun off, saved. */
    public static final int[] PRESETS = {0x1ff, 8, 2, 4};
    public static final int[] PRESET_NAMES = {R.string.filter_preset_all, R.string.filter_preset_hidden,
            R.string.filter_preset_autorun_off, R.string.filter_preset_saved};
    private static final int MENU_PRESET = 100;
    private static final int MENU_TAG = 200;
    private static final int MENU_APP = 300;
    private static final int MENU_OFF = 400;

    public FilterListener listener;
    public View rootView;
    public boolean customMode;
    public int preset;
    public int selTypes;
    public int tagFilter;
    public String appFilter;
    public boolean filterActive;
    public TextView summaryView;
    public ImageView filterButton;
    private ArrayList<String> menuApps = new ArrayList<>();
    private int[] menuTags = new int[0];

    public FingerFilterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        summaryView = findViewById(R.id.filterSummary);
        filterButton = findViewById(R.id.filterButton);
        if (filterButton != null) filterButton.setOnClickListener(this);
    }

    /** The kinds of one macro. */
    public static int selTypeOf(ActionItem f) {
        int types = 0;
        if ((f.flags & 0x100) != 0) types |= 2;
        if ((f.flags & 0x200000) != 0) types |= 4;
        if (f.isHidden()) types |= 8;
        if (types == 0) types = 1;
        if ((f.flags & 0x1000) != 0) types |= 16 << ((f.flags >> 13) & 3);
        else types |= 256;
        return types;
    }

    /** The kinds found among the macros. */
    public static int collectSeltypes(ArrayList<ActionItem> list) {
        int types = 0;
        if (list == null) return 0;
        for (ActionItem f : list) {
            if (f != null) types |= selTypeOf(f);
        }
        return types;
    }

    public static int typesOfPreset(int preset) {
        return preset >= 0 && preset < PRESETS.length ? PRESETS[preset] : PRESETS[0];
    }

    public boolean isFilterActive() {
        return filterActive;
    }

    public void setFilterActive(boolean active) {
        this.filterActive = active;
        if (filterButton != null) filterButton.setActivated(active);
    }

    /**
     * Whether the macro passes the filter; what bits 1 (kinds), 2 (colour) and 4 (app) of checks
     * are tested. An inactive filter passes all.
     */
    public boolean matches(ActionItem f, int checks) {
        if (!filterActive || f == null) return true;
        final int types = customMode ? selTypes : typesOfPreset(preset);
        final int kinds = selTypeOf(f);
        // A kind filter names macro kinds (bits 1 to 8) and orientations (bits 16 to 256); each
        // part that it names must match.
        if ((checks & 1) != 0 && types != 0) {
            if ((types & 0xf) != 0 && (types & kinds & 0xf) == 0) return false;
            if ((types & 0x1f0) != 0 && (types & kinds & 0x1f0) == 0) return false;
        }
        if (!customMode) return true;
        if ((checks & 2) != 0 && tagFilter != 0) {
            final int color = f.color == 0 ? Settings2.PanelSettings.tagColor : f.color;
            if (color != tagFilter) return false;
        }
        if ((checks & 4) != 0 && appFilter != null && appFilter.length() > 0) {
            final int binding = f.flags & 3;
            if (appFilter.equals("#hidden")) return binding == 0;
            if (appFilter.equals("#anyapp")) return binding == 1;
            return binding == 3 && appFilter.equals(AppInfoCache.makeKey(null, f.className));
        }
        return true;
    }

    /** Shows the count text; in selection mode the filter button is hidden. */
    public void showSummary(boolean selectMode, boolean showFilter, String text, int color, Typeface typeface) {
        if (summaryView != null) {
            summaryView.setText(text);
            if (color != 0) summaryView.setTextColor(color);
            summaryView.setTypeface(typeface);
        }
        if (filterButton != null) filterButton.setVisibility(showFilter && !selectMode ? View.VISIBLE : View.GONE);
    }

    /** Reads the tags the list offers now, for the next menu. */
    public void refreshTags() {
        menuApps = new ArrayList<>();
        menuTags = new int[0];
        if (listener == null) return;
        final ArrayList tags = listener.getFilterTags(true);
        if (tags != null) {
            for (Object tag : tags) {
                if (tag instanceof String && !"#nofilter".equals(tag)) menuApps.add((String) tag);
            }
        }
        final int[] colors = listener.getCurrentFilterTags();
        if (colors != null) menuTags = colors;
    }

    @Override
    public void onClick(View v) {
        refreshTags();
        final PopupMenu popup = new PopupMenu(getContext(), v);
        final Menu menu = popup.getMenu();
        menu.add(Menu.NONE, MENU_OFF, 0, R.string.filter_off);
        for (int i = 0; i < PRESETS.length; i++) menu.add(Menu.NONE, MENU_PRESET + i, 0, PRESET_NAMES[i]);
        for (int i = 0; i < menuTags.length; i++) {
            if (menuTags[i] != 0) menu.add(Menu.NONE, MENU_TAG + i, 0, getResources().getString(R.string.filter_colour, i));
        }
        final AppInfoCache apps = listener != null ? listener.getAppInfoForFilter() : null;
        for (int i = 0; i < menuApps.size(); i++) {
            final String key = menuApps.get(i);
            CharSequence label = key.equals("#hidden") ? getResources().getText(R.string.filter_no_app)
                    : key.equals("#anyapp") ? getResources().getText(R.string.filter_any_app) : null;
            if (label == null && apps != null) label = apps.getCachedLabel(key);
            menu.add(Menu.NONE, MENU_APP + i, 0, label != null ? label : AppInfoCache.getPackageOf(key));
        }
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int id = item.getItemId();
        if (id == MENU_OFF) {
            setFilterActive(false);
        } else if (id >= MENU_APP) {
            customMode = true;
            selTypes = 0;
            appFilter = menuApps.get(id - MENU_APP);
            setFilterActive(true);
        } else if (id >= MENU_TAG) {
            customMode = true;
            selTypes = 0;
            tagFilter = menuTags[id - MENU_TAG];
            setFilterActive(true);
        } else {
            customMode = false;
            preset = id - MENU_PRESET;
            tagFilter = 0;
            appFilter = null;
            setFilterActive(true);
        }
        if (listener != null) listener.onFilterChanged();
        return true;
    }
}
