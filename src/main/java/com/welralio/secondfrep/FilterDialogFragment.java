package com.welralio.secondfrep;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for editing the protected app list. When protectEnabled is set, the selected keys are the
 * counted apps; otherwise onPrepareOptionsMenu counts every other app. Outside selection mode
 * selectedPackages is the list. Inside it, the selector holds the live picks until they are copied
 * back.
 */
public class FilterDialogFragment extends BaseFragment implements FilterSource, View.OnClickListener {

    /**
     * Keys that need unrestricted access. canSelect refuses them, and applyExclusions removes them
     * or, for a protect list, puts them back.
     */
    public static final String[] excludedPackages = {"@com.android.vending", "#callscreen"};
    public StrAppSelectorView appSelector;
    public boolean selectionMode;
    public TextView countText;
    public ImageView modeIcon;
    public ImageView helpIcon;
    public FloatingActionButton fab;
    /**
     * Pixel size of each square grid cell, and the divisor for the column count.
     */
    public final int columnWidth = 256;
    public boolean protectEnabled;
    public AppGridLayoutManager layoutManager;
    public boolean refreshEnabled = true;
    
    public ArrayList<String> allPackages;
    public ArrayList<String> selectedPackages;

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        this.setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Ids 1 to 6 must match the cases in onOptionsItemSelected and the findItem calls in
        // onPrepareOptionsMenu. 4 | 1 is
        // SHOW_AS_ACTION_WITH_TEXT | SHOW_AS_ACTION_IF_ROOM.
        MenuItem menuItem = menu.add(0, 1, 0, R.string.menu_save);
        menuItem.setShowAsAction(4 | 1);
        menuItem.setIcon(android.R.drawable.ic_menu_save);
        MenuItem menuItem2 = menu.add(0, 2, 0, R.string.menu_revert);
        menuItem2.setShowAsAction(4 | 1);
        menuItem2.setIcon(android.R.drawable.ic_menu_revert);
        menu.add(0, 3, 0, R.string.menu_switch_mode);
        menu.add(0, 4, 0, R.string.menu_count_all);
        menu.add(0, 5, 0, R.string.menu_count_none);
        menu.add(0, 6, 0, R.string.menu_leave_macro_apps);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_filter_apps, viewGroup, false);
        Bundle args = getArguments();
        if (args != null) {
            args.getInt("num", 0);
        }
        fab = v.findViewById(R.id.fab);
        fab.setOnClickListener(this);
        countText = v.findViewById(R.id.floating_top_end);
        modeIcon = v.findViewById(R.id.floating_top_start);
        helpIcon = v.findViewById(R.id.floating_bottom_start);
        helpIcon.setOnClickListener(this);
        appSelector = v.findViewById(R.id.app_selector);
        appSelector.setMultiSelectMode(new StrAppSelectorView.AppSelectionCallback() {
            @Override
            public final boolean canSelect(String itemKey) {
                // Refusal applies only in selection mode and without unrestricted access. A
                // refused key shows a message and stays unselected.
                if (FilterDialogFragment.this.selectionMode && itemKey != null && !FilterDialogFragment.this.getMainActivity().unrestricted) {
                    String[] arr = FilterDialogFragment.excludedPackages;
                    for (int i = 0; i < arr.length; i++) {
                        if (itemKey.equals(arr[i])) {
                            FilterDialogFragment.this.getMainActivity().showMessage(2131888909, 0, 0);
                            return false;
                        }
                    }
                }
                return true;
            }

            @Override
            public final void onSelectionChanged(String s, CharSequence charSequence) {
                FilterDialogFragment.this.updateCountText();
            }
        });
        // The lists are created here, so methods that read them expect the view to have been
        // built.
        selectedPackages = new ArrayList<>();
        allPackages = new ArrayList<>();
        selectionMode = false;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Falls back to density 1.5 when metrics are missing, which makes the 24 dp left padding
        // 36 px.
        float dp = metrics != null ? metrics.density : 1.5f;
        int padding = (int) (dp * 24);
        appSelector.setPadding(padding, 0, 0, 0);
        return v;
    }

    @Override
    public final void onDestroyView() {
        // Cleared so the next configuration change builds a fresh manager.
        if (layoutManager != null) {
            layoutManager = null;
        }
        super.onDestroyView();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 1:
                saveProtectedApps();
                return true;
            case 2:
                // Reloads the saved settings, dropping unsaved edits.
                loadProtectedApps();
                refreshSelector();
                return true;
            case 3:
                boolean protect = protectEnabled;
                // The first argument names the current mode, the second the opposite one.
                Object[] formatArgs = new Object[]{getText(protect ? R.string.protect_mode_protect : R.string.protect_mode_except), getText(!protect ? R.string.protect_mode_protect : R.string.protect_mode_except)};
                String message = getString(R.string.protect_switch_message, formatArgs);
                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this.getContext()).inflate(R.layout.dialog_message, (ViewGroup) null);
                TextView textView = linearLayout.findViewById(R.id.textViewMessage);
                if (textView != null) textView.setText(message);
                android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this.getMainActivity(), R.style.AlertDialogTheme).setView(linearLayout).setCancelable(true).setOnCancelListener(new DialogCancelListener2(this)).setNegativeButton(R.string.button_cancel, new FilterCancelClickListener(this)).setPositiveButton(R.string.button_switch, new FilterApplyClickListener(this)).create();
                dialog.setCanceledOnTouchOutside(true);
                // refreshEnabled stays false while the dialog is up; the first of its buttons or
                // its cancel sets it, so each later one does nothing.
                refreshEnabled = false;
                dialog.show();
                // -1 is DialogInterface.BUTTON_POSITIVE; the button exists only after show().
                TextView button = dialog.getButton(-1);
                if (button != null) button.setTextColor(getResources().getColor(R.color.dialog_text_light));
                return true;
            case 4:
                // Makes every app counted: all keys protected in protect mode, none excluded
                // otherwise. onPrepareOptionsMenu enables this item only when not every app
                // is counted.
                selectedPackages.clear();
                if (protectEnabled) selectedPackages.addAll(allPackages);
                applyExclusions(selectedPackages, protectEnabled);
                refreshSelector();
                return true;
            case 5:
                // Reverse of case 4: no app is counted. onPrepareOptionsMenu enables this item only
                // when the count is above zero.
                selectedPackages.clear();
                if (!protectEnabled) selectedPackages.addAll(allPackages);
                applyExclusions(selectedPackages, protectEnabled);
                refreshSelector();
                return true;
            case 6:
                selectedPackages.clear();
                // Collects apps from file entries and leaves them out of the count in both modes.
                // In exclusion mode they become the selection; in protect mode every other app
                // does. With no entries the selection is only cleared.
                ArrayList<ActionItem> entries = getMainActivity().fingers;
                if (entries != null && entries.size() > 0) {
                    ArrayList<String> keys = protectEnabled ? new ArrayList<>() : selectedPackages;
                    for (ActionItem entry : entries) {
                        if (entry == null) continue;
                        int f = entry.flags;
                        // The low two flag bits must be 2 or 3.
                        if ((f & 3) != 0 && (f & 3) != 1) {
                            if (entry.packageName != null && entry.packageName.length() > 0) {
                                String key = AppInfoCache.makeKey(null, entry.packageName);
                                if (key != null && key.length() > 0 && !keys.contains(key)) {
                                    keys.add(key);
                                }
                            }
                        }
                    }
                    if (protectEnabled) {
                        for (String key : allPackages) {
                            if (key != null && !keys.contains(key)) {
                                selectedPackages.add(key);
                            }
                        }
                    }
                    applyExclusions(selectedPackages, protectEnabled);
                    refreshSelector();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public final void onPause() {
        // Saves every time it runs.
        saveProtectedApps();
        super.onPause();
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        // In exclusion mode the count is inverted: with 40 apps and 5 selected, 35 are counted.
        int selectedCount = selectionMode ? appSelector.getSelectedCount() : selectedPackages.size();
        if (!protectEnabled) {
            selectedCount = allPackages.size() - selectedCount;
        }
        boolean filterEnabled = selectedCount > 0;
        boolean allSelected = selectedCount == allPackages.size();
        MenuItem invertItem = menu.findItem(4);
        if (invertItem != null) {
            invertItem.setEnabled(!allSelected);
        }
        MenuItem clearItem = menu.findItem(5);
        if (clearItem != null) {
            clearItem.setEnabled(filterEnabled);
        }
        MenuItem selectCaptureItem = menu.findItem(6);
        if (selectCaptureItem != null) {
            // Matches the entry guard in case 6 of onOptionsItemSelected.
            selectCaptureItem.setEnabled(getMainActivity().fingers != null && getMainActivity().fingers.size() > 0);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.onFragmentResumed(getTag(), null);
        }
        // The saved selection must be loaded before the selector is filled below.
        loadProtectedApps();
        synchronized (this) {
            PackageManager pm = getMainActivity().getPackageManager();
            Intent intent = new Intent("android.intent.action.MAIN");
            allPackages.clear();
            // Only packages with a MAIN activity are listed, and this app and the two fixed keys
            // are skipped. This costs one queryIntentActivities call per installed package.
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            String selfPackage = getMainActivity().getPackageName();
            if (packages != null && packages.size() > 0) {
                for (PackageInfo pkg : packages) {
                    if (pkg == null) continue;
                    intent.setPackage(pkg.packageName);
                    List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
                    if (activities != null && activities.size() > 0) {
                        if (pkg.packageName != null && pkg.packageName.length() > 0 && !pkg.packageName.equals(selfPackage)) {
                            String key = AppInfoCache.makeKey(null, pkg.packageName);
                            if (!"@com.x0.welralio.frep".equals(key) && !"@com.x0.welralio.secondkey".equals(key)) {
                                allPackages.add(key);
                            }
                        }
                    }
                }
            }
            // Added by hand because it is not an installed package; it is always last.
            allPackages.add("#callscreen");
            setSelectionMode(false);
            boolean protect = protectEnabled;
            // Outside selection mode, only the selected keys are shown.
            appSelector.setApps(selectedPackages, allPackages, getMainActivity().getAppInfoCache(), true, false, protect ? R.string.protect_empty_protect : R.string.protect_empty_except);
            appSelector.setSelectionState(false, null, protectEnabled ? R.drawable.mark_protect : R.drawable.mark_except);
            updateCountText();
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    @Override
    public final void refreshList() {
        refreshSelector();
    }

    @Override
    public final boolean onBackPressed() {
        return false;
    }

    // Drops this app and its companion apps; without unrestricted access the special entries
    // are removed and, for a protect list, put back at its front.
    public final void applyExclusions(ArrayList<String> packages, boolean capture) {
        // remove(Object) drops only the first match, so a key present twice keeps one copy.
        if (packages != null && packages.size() > 0) {
            packages.remove(AppInfoCache.makeKey(null, getMainActivity().getPackageName()));
            packages.remove("@com.x0.welralio.frep");
            packages.remove("@com.x0.welralio.secondkey");
        }
        if (!getMainActivity().unrestricted) {
            String[] arr = excludedPackages;
            if (packages != null) {
                for (int i = 0; i < arr.length; i++) {
                    packages.remove(arr[i]);
                }
            }
            if (capture) {
                if (packages == null) {
                    packages = new ArrayList<>();
                }
                for (int i = 0; i < arr.length; i++) {
                    // Inserting at index 0 each time leaves the keys at the front in reverse array
                    // order.
                    packages.add(0, arr[i]);
                }
            }
        }
    }

    /**
     * The stored form "CallScreen@CallScreen" becomes "#callscreen" in memory. saveProtectedApps
     * maps it back, so the two must stay in step.
     */
    public final void loadProtectedApps() {
        synchronized (this) {
            selectedPackages.clear();
            SharedPreferences prefs = Settings2.getConfigPrefs(getMainActivity(), false);
            Settings2.ProtectAppSettings.loadProtectApps(prefs, "protectapp");
            protectEnabled = Settings2.ProtectAppSettings.protectPolicy;
            ArrayList<String> apps = Settings2.ProtectAppSettings.protectApps;
            if (apps != null) {
                for (String app : apps) {
                    if (app != null) {
                        if (app.equals("CallScreen@CallScreen")) {
                            selectedPackages.add("#callscreen");
                        } else {
                            selectedPackages.add(app);
                        }
                    }
                }
            }
            boolean protect = protectEnabled;
            applyExclusions(selectedPackages, protect);
        }
    }

    /**
     * Shows selected over total, e.g. 5 of 40. The count is not inverted here as it is in
     * onPrepareOptionsMenu.
     */
    public final void updateCountText() {
        int selectedCount = selectionMode ? appSelector.getSelectedCount() : selectedPackages.size();
        modeIcon.setImageResource(protectEnabled ? R.drawable.ic_mode_protect : R.drawable.ic_mode_except);
        Object[] args = {selectedCount, allPackages.size()};
        countText.setText(getString(protectEnabled ? R.string.protect_count_protect : R.string.protect_count_except, args));
    }

    public final void refreshSelector() {
        synchronized (this) {
            // Selection mode lists all apps with the current picks checked; otherwise only the
            // picks are listed.
            if (selectionMode) {
                appSelector.setApps(allPackages, allPackages, getMainActivity().getAppInfoCache(), true, false, protectEnabled ? R.string.protect_empty_protect : R.string.protect_empty_except);
                appSelector.setSelectionState(true, selectedPackages, protectEnabled ? R.drawable.mark_protect : R.drawable.mark_except);
            } else {
                appSelector.setApps(selectedPackages, selectedPackages, getMainActivity().getAppInfoCache(), true, false, protectEnabled ? R.string.protect_empty_protect : R.string.protect_empty_except);
                appSelector.setSelectionState(false, null, protectEnabled ? R.drawable.mark_protect : R.drawable.mark_except);
            }
            updateCountText();
        }
    }

    public final void saveProtectedApps() {
        synchronized (this) {
            if (selectionMode) {
                // The selector's picks replace the list before saving.
                selectedPackages = appSelector.getSelectedKeys();
            }
            applyExclusions(selectedPackages, protectEnabled);
            SharedPreferences prefs = Settings2.getConfigPrefs(getMainActivity(), false);
            ArrayList<String> packagesToSave = null;
            // An empty selection is passed on as null.
            if (selectedPackages != null && selectedPackages.size() > 0) {
                packagesToSave = new ArrayList<>(selectedPackages.size());
                for (String pkg : selectedPackages) {
                    if (pkg == null) continue;
                    if (pkg.equals("#callscreen")) {
                        packagesToSave.add("CallScreen@CallScreen");
                    } else {
                        packagesToSave.add(pkg);
                    }
                }
            }
            boolean filterEnabled = protectEnabled;
            Settings2.ProtectAppSettings.saveProtectApps(prefs, packagesToSave, filterEnabled);
            getMainActivity().showMessage(R.string.protect_saved, 0, 0);
        }
    }

    @Override
    public final void onClick(View v) {
        if (v == null) return;
        if (v == fab) {
            if (selectionMode) {
                // Picks must be copied out before selection mode is left, or they are lost when
                // the selector is refilled.
                selectedPackages = appSelector.getSelectedKeys();
            }
            setSelectionMode(!selectionMode);
            applyExclusions(selectedPackages, protectEnabled);
            refreshSelector();
        } else if (v == helpIcon) {
            Object[] args = {getText(protectEnabled ? R.string.protect_mode_protect : R.string.protect_mode_except)};
            String message = getString(R.string.protect_help, args);
            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.dialog_message, (ViewGroup) null);
            TextView titleText = linearLayout.findViewById(R.id.textViewTitle);
            if (titleText != null) {
                titleText.setText(R.string.protect_help_title);
            }
            TextView messageText = linearLayout.findViewById(R.id.textViewMessage);
            if (messageText != null) {
                messageText.setText(message);
            }
            android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(this.getMainActivity(), R.style.AlertDialogTheme).setView(linearLayout).setCancelable(true).setOnCancelListener(new CancelDismissListener(this)).setPositiveButton(R.string.button_ok, new DismissClickListener(this)).create();
            alertDialog.setCanceledOnTouchOutside(true);
            this.refreshEnabled = false;
            alertDialog.show();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        float density = metrics != null ? metrics.density : 1.5f;
        int screenWidthDp = this.getResources().getConfiguration().screenWidthDp;
        // Screen width in px divided by the cell size, floored: 360 dp at density 3 gives 1080 px
        // and 4 columns.
        int columns = (int) (screenWidthDp * density) / this.columnWidth;
        if (this.layoutManager == null) {
            this.layoutManager = new AppGridLayoutManager(this, columns);
        } else {
            this.layoutManager.setSpanCount(columns);
        }
    }

    public final void setSelectionMode(boolean enable) {
        selectionMode = enable;
        // The fab's tint and icon show which mode is active.
        fab.setBackgroundTintList(enable ? ColorStateList.valueOf(getMainActivity().resolveColor(R.attr.colorPrimary, R.color.fab_select_color)) : ColorStateList.valueOf(getMainActivity().resolveColor(R.attr.colorSecondary, R.color.fab_color)));
        fab.setImageResource(enable ? R.drawable.ic_fab_done : R.drawable.ic_fab_select);
    }
}
