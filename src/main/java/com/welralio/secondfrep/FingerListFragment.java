/*
 * Shows the activity's list of fingers as a filtered RecyclerView grid or list, and runs the
 * actions a user takes on them: selection, drag reordering, tag colors, flags, pinning, copying,
 * deleting, exporting and converting their stored scripts. reloadList copies the entries of
 * MainActivity.fingers that the filter bar accepts into the adapter. updateFab then brings the
 * floating button, drag helper, summary text and options menu in line with the adapter's selection
 * state. Clicks arrive through onClick, onOptionsItemSelected and onMenuItemSelected, and
 * pendingFinger holds the item whose popup menu is open until a choice is made in it.
 * processFingers converts stored rows through buildConverter, applyConvertedBytes and saveRecords,
 * inside one database transaction per item.
 */
package com.welralio.secondfrep;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class FingerListFragment extends BaseFragment
        implements FilterSource, View.OnClickListener, View.OnLongClickListener,
        AdapterView.OnItemClickListener, FingerFilterBar.FilterListener,
        PopupMenuHelper.MenuActionListener {
    /**
     * Ids of the options-menu entries created in onCreateOptionsMenu and matched in
     * onOptionsItemSelected and onPrepareOptionsMenu. Each value must stay distinct, because the
     * switch and findItem tell entries apart only by these ids.
     */
    private static final int MENU_SAVE_CACHE = 1;
    private static final int MENU_DISCARD_CACHE = 2;
    private static final int MENU_DESELECT = 3;
    private static final int MENU_SELECT_ALL = 4;
    private static final int MENU_SHOW_HELP = 5;
    private static final int MENU_DELETE = 6;
    private static final int MENU_ADD = 7;
    private static final int MENU_EXPORT = 8;
    private static final int MENU_SETTINGS = 9;
    private static final int MENU_CHG_LAYOUT = 10;
    private static final int MENU_DISABLE_NODELETE = 11;
    private static final int MENU_SHOW_TAG = 12;
    private static final int MENU_SHOW_HISTORY = 13;
    private static final int MENU_TOUCH_MODE = 14;

    /**
     * The floating button changes role with the adapter state. Outside selection mode a click
     * enters selection mode and a long press toggles the drag lock. In selection mode it either
     * opens the action popup for the selection or leaves the mode when nothing is checked.
     */
    public FloatingActionButton actionFab;
    /**
     * Pixel size from resources, used as the offset when popups are placed at a screen corner.
     */
    public int itemSpacing;
    public RecyclerView recyclerView;
    public FingerAdapter adapter;
    /**
     * Created on the first call to setupLayoutManager and reused by later calls, which only change
     * its span count. onDestroyView sets it back to null so the next view gets a fresh manager.
     */
    public GridLayoutManager gridLayoutManager;
    /**
     * Attached to the RecyclerView only while dragging is allowed; updateFab and onItemLongClick
     * detach it by attaching null.
     */
    public ItemTouchHelper touchHelper;
    // filter bar
    public FingerFilterBar filterBar;
    public AppBarLayout appBar;
    public ScrollView emptyView;
    /**
     * columnCount, cellWidth and cellHeight are written by setupLayoutManager and read by the
     * manager's checkLayoutParams, which gives every child exactly cellWidth by cellHeight.
     */
    public int columnCount;
    public int cellWidth;
    public int cellHeight;
    public FrameLayout bannerContainer = null;
    /**
     * Computed by setupLayoutManager; each caller applies them to the RecyclerView's padding right
     * after that call, because the method does not apply them itself.
     */
    public int sidePaddingStart = 0;
    public int sidePaddingEnd = 0;
    /**
     * Stays at -1 until onResume reads the panel trigger setting; onBindViewHolder passes it to
     * every item view.
     */
    public int triggerVisibility = -1;
    /**
     * The item whose popup menu is open. onMenuItemSelected takes it and clears it, then stores it
     * again for the color, marks and view submenus, so the choice made in the second popup still
     * knows its target.
     */
    public ActionItem pendingFinger = null;
    /**
     * Default cell size until onCreateView computes the real one. Layout mode 0 in
     * setupLayoutManager divides the screen width by this value.
     */
    public int itemWidth = 256;
    /**
     * The thumbnail job started in onResume; isBusy reads its step and maxSteps, and onPause and
     * onBackPressed cancel it.
     */
    public FrepSession.Progress progressTask = null;
    /**
     * Set to false each time this fragment shows one of its modal dialogs.
     */
    public boolean dialogsAllowed = true;

    /**
     * Encodes the raw buf of each basic record into replay frames and writes them as abuf on the
     * records' extraInfo. Returns 0 on success, or a string resource id that callers pass straight
     * to showMessage. Every error return comes before the write loop, so a failure leaves every
     * record's abuf and type unchanged. An empty list returns 0 with nothing done.
     */
    public static int applyConvertedBytes(ArrayList<SearchEntry> records, ConvertTask plan) {
        if (records.size() <= 0) return 0;
        // Only basic records with a non-null buffer are encoded; null and non-basic records, and
        // those without extraInfo or buf, add no script.
        ArrayList<EventScript> scripts = new ArrayList<>();
        for (SearchEntry r : records) {
            if (r == null || !r.isBasic()) continue;
            RecordTable.IdRange f = r.extraInfo;
            if (f == null || f.buf == null) continue;
            scripts.add(new EventScript(f.buf));
        }
        ArrayList<byte[]> encoded = ReplayBuilder.encodeFrames(scripts, plan);
        // More frames than input records is an error. A null result instead asks ReplayBuilder for
        // the message id tied to this plan.
        if (encoded != null && records.size() < encoded.size()) return R.string.err_too_many_entries;
        if (encoded == null) return ReplayBuilder.getErrorMessageId(plan);

        // The write pass takes every record that has extraInfo, basic or not, and pairs each with
        // the frame at the same position.
        ArrayList<RecordTable.IdRange> flatList = new ArrayList<>();
        for (SearchEntry r : records) {
            if (r == null || r.extraInfo == null) continue;
            flatList.add(r.extraInfo);
        }
        if (flatList.size() < encoded.size()) return R.string.err_too_many_entries;

        // Records beyond the encoded frames, or with a null frame, get a bare header instead.
        // type = 1 marks a record as converted; processFingers skips records already carrying
        // this bit, so converting a finger twice leaves them untouched.
        for (int i = 0; i < flatList.size(); i++) {
            RecordTable.IdRange rec = flatList.get(i);
            if (i < encoded.size() && encoded.get(i) != null) rec.abuf = encoded.get(i);
            else rec.abuf = EventScript.buildHeader();
            rec.type = 1;
        }
        return 0;
    }

    /**
     * Builds the conversion plan from the devIds of the first basic record whose array is
     * non-empty, decoded through matcher and paired with config. Returns null when no record
     * qualifies, and applyConvertedBytes then receives that null as its plan.
     */
    public static ConvertTask buildConverter(ArrayList<SearchEntry> records, GroupMatcher matcher, EventScript.ConfigBlock config) {
        byte[] firstScript = null;
        for (SearchEntry r : records) {
            if (r == null || !r.isBasic()) continue;
            byte[] source = r.extraInfo.devIds;
            if (source == null || source.length <= 0) continue;
            firstScript = source;
            break;
        }
        if (firstScript == null) return null;
        return new ConvertTask(new ConvertTask.PayloadSource(matcher.decodeItems(firstScript), config));
    }

    /**
     * Stores each record's extraInfo through saveMembin after computing its hash. The positive row
     * id that comes back is copied into both the record's updatedAt and the extraInfo id. The
     * first id of zero or less stops the loop with false; records saved before it keep their new
     * ids, and processFingers then ends its transaction without committing. An empty list returns
     * true.
     */
    public static boolean saveRecords(FrepSession db, ArrayList<SearchEntry> records) {
        for (SearchEntry r : records) {
            RecordTable.IdRange nd = r.extraInfo;
            nd.computeHash();
            long f = db.saveMembin(nd);
            if (f <= 0) return false;
            r.updatedAt = f;
            nd.id = f;
        }
        return true;
    }

    /**
     * Bits 0xf00 of attributes hold at most one view mode. All four bits are cleared, then one is
     * set by menu id. menu_view_default, or any other id, leaves them all clear. Example:
     * attributes 0x412 with menu_view_unlinked becomes 0x012 and then 0x212. Null and hidden items
     * are left alone.
     */
    public static void setSortMode(ActionItem f, int menuItem) {
        if (f == null || f.isHidden()) return;
        f.attributes &= ~0xf00;
        if (menuItem == R.id.menu_unsorted) f.attributes |= 0x100;
        else if (menuItem == R.id.menu_view_linked) f.attributes |= 0x400;
        else if (menuItem == R.id.menu_view_unlinked) f.attributes |= 0x200;
        else if (menuItem == R.id.menu_view_orphan) f.attributes |= 0x800;
    }

    /**
     * menu_no_color clears the two low flag bits. Any other id first gives an item whose low bits
     * are 0 the value 3 when it has a className, otherwise 1. It then sets 0x100 only for
     * menu_disable_autorun and 0x200000 only for menu_saved, clearing each otherwise, so
     * menu_marks_clear clears both. Example: flags 0x100, className set, menu_saved gives
     * 0x200003.
     */
    public static void setFlagByMenu(ActionItem f, int itemId) {
        if (f == null || f.isHidden()) return;
        if (itemId == R.id.menu_no_color) f.flags &= ~3;
        else {
            if ((f.flags & 3) == 0) {
                if (f.className != null && f.className.length() > 0) f.flags |= 3;
                else f.flags |= 1;
            }
            int i;
            if (itemId == R.id.menu_disable_autorun) i = 0x100;
            else i = 0;
            f.flags &= ~0x100;
            f.flags |= i;
            if (itemId == R.id.menu_saved) i = 0x200000;
            else i = 0;
            f.flags &= ~0x200000;
            f.flags |= i;
        }
    }

    /**
     * Pinning applies only to system files that are neither hidden nor linked. 0xefffffff is the
     * complement of 0x10000000, so the else branch clears just the pin bit.
     */
    public static void setPinnedFlag(ActionItem f, boolean set) {
        if (f == null || !f.isSystemFile() || f.isHidden() || f.isLinked()) return;
        if (set) f.flags |= 0x10000000;
        else f.flags &= 0xefffffff;
    }

    /**
     * Exports the current selection, or the whole list when nothing is selected. A missing
     * activity or an empty list does nothing. Without unlimited, or when access is restricted, a
     * warning is shown instead of the dialog.
     */
    public final void exportRecords() {
        MainActivity mainActivity = getMainActivity();
        ArrayList<ActionItem> file_list = adapter.getSelected();
        if (file_list.size() <= 0 && mainActivity != null) {
            file_list = mainActivity.fingers;
        }
        if (mainActivity == null || file_list == null || file_list.size() <= 0) return;
        if (!mainActivity.unlimited) {
            mainActivity.showMessage(R.string.err_not_ready, 0, R.color.text_warning);
            return;
        }
        if (mainActivity.isRestricted) {
            mainActivity.showMessage(R.string.err_access_denied, 0, R.color.text_warning);
            return;
        }
        showExportDialog(mainActivity, file_list);
    }

    /** The export dialog for file_list, once exportRecords has let the user through. */
    public final void showExportDialog(MainActivity mainActivity, ArrayList<ActionItem> file_list) {
        FrepSession db = mainActivity.getDatabase();
        ActionItem record = null;
        // The latest calibration record is read only if the database opens within the 500 wait;
        // endOperation pairs with the successful ensureOpen. Without it escapeRecord stays null,
        // and the timer switch is hidden further down.
        if (db != null && db.ensureOpen(500)) {
            record = ScreenCalibration.loadLatestRecord(db);
            db.endOperation();
        }
        DVExportDb dialogView = (DVExportDb) LayoutInflater.from(mainActivity).inflate(R.layout.dv_export_db, null);
        // fileName becomes records followed by the current month and day as four digits; a null
        // format result leaves the bare word.
        CharSequence time = DateFormat.format("MMdd", System.currentTimeMillis());
        String fileName = "records" + (time != null ? time : "");
        // selectAll is true when file_list has the full list's size. That happens when
        // exportRecords fell back to the whole list, or when every entry was selected.
        final boolean selectAll = mainActivity.fingers.size() == file_list.size();
        dialogView.fingers = file_list;
        dialogView.selectAll = selectAll;
        dialogView.escapeRecord = record;
        dialogView.readOnlyCount = 0;
        dialogView.unlinkedCount = 0;
        // Non-folder entries count as unlinked, read-only folders as read-only and other folders
        // as other; null entries are skipped. The three counts add up to the total shown in
        // dvExportRecords.
        for (ActionItem r : file_list) {
            if (r == null) continue;
            if (!r.isFolder()) dialogView.unlinkedCount++;
            else if (r.isReadOnly()) dialogView.readOnlyCount++;
            else dialogView.otherCount++;
        }
        Switch ckEscape = dialogView.findViewById(R.id.dvExportTimerEsc);
        if (ckEscape != null) {
            // The escape switch starts checked only when at least one exported entry is not a
            // folder.
            ckEscape.setChecked(dialogView.unlinkedCount > 0);
        }
        if (fileName != null && fileName.length() > 0) {
            EditText etFileName = dialogView.findViewById(R.id.dvExportFileName);
            if (etFileName != null) etFileName.setText(fileName);
        }
        if (dialogView.message != null) {
            TextView message = dialogView.findViewById(R.id.dialogDescription);
            if (message != null) {
                message.setText(dialogView.message);
            }
        }
        TextView message = dialogView.findViewById(R.id.dvExportRecords);
        if (message != null) {
            int total = dialogView.unlinkedCount + dialogView.readOnlyCount + dialogView.otherCount;
            String templateString = dialogView.getResources().getString(
                    dialogView.selectAll ? R.string.dv_export_all : R.string.dv_export_count, total);
            message.setText(templateString);
        }
        Switch timerExport = dialogView.findViewById(R.id.dvExportTimerEsc);
        if (timerExport != null) {
            // The same switch is hidden when no calibration record was loaded, so its checked
            // state matters only when a record exists.
            timerExport.setVisibility(dialogView.escapeRecord == null ? View.GONE : View.VISIBLE);
        }
        AlertDialog dialog = new AlertDialog.Builder(mainActivity, R.style.AlertDialogTheme)
                .setView(dialogView).setCancelable(true).create();
        dialog.setOnCancelListener(new DialogCancelListener(4));
        // The export and cancel listeners are stored on the dialog view rather than set as dialog
        // buttons, so the view's own controls fire them.
        DbActionClickListener listener = new DbActionClickListener(this, dialogView, dialog, mainActivity, 0);
        DialogCancelListener4 listener2 = new DialogCancelListener4(dialog, 0);
        dialogView.exportListener = listener;
        dialogView.cancelListener = listener2;
        // Touches outside do not close the dialog, but back still cancels it because the builder
        // set cancelable true.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public final float getDensity() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Falls back to a density of 2 when the resources return no display metrics.
        return dm != null ? dm.density : 2.f;
    }

    /**
     * Starts an import through the system document picker. Restricted access and a full list show
     * warnings instead. Without unlimited, three or more entries count as a full list.
     */
    public final void addFile() {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity == null) return;
        if (mainActivity.isRestricted) {
            mainActivity.showMessage(R.string.err_access_denied, 0, R.color.text_warning);
        } else if (!mainActivity.unlimited && mainActivity.fingers.size() >= (mainActivity.unlimited ? 9999 : 3)) {
            mainActivity.showMessage(R.string.err_over_record_limit, 0, R.color.text_warning);
        } else if (!mainActivity.isRestricted) {
            // pickMode is set before the picker launches, and the picker accepts any MIME type.
            mainActivity.pickMode = 1;
            mainActivity.documentLauncher.launch(new String[]{"*/*"});
        }
    }

    /**
     * True from the moment onResume creates the task at step 0 until its step passes maxSteps.
     * Example: with maxSteps 5 it is busy through step 5 and idle at 6. Most actions in this class
     * return early while it is busy.
     */
    public final boolean isBusy() {
        return progressTask != null && progressTask.step <= progressTask.maxSteps;
    }

    /**
     * Ids of zero or less, such as new or disabled entries, are ignored.
     */
    public final void openRecord(long memId, boolean fallback) {
        if (memId <= 0) return;
        getMainActivity().openFinger(memId, fallback);
    }

    /**
     * Brings the FAB, the drag helper, the summary in the filter bar and the options menu in line
     * with the adapter's current selection state. Call it after any change to selection mode,
     * checked items, the drag lock or the list contents.
     */
    public final void updateFab() {
        boolean selectMode = adapter != null && adapter.selectionMode;
        int selected = adapter != null ? adapter.countSelected() : 0;
        boolean dragEnabled = !selectMode && !AppSettings.dragLocked;
        // Drag works only outside selection mode and when the drag lock is off; attaching null
        // detaches the helper.
        touchHelper.attachToRecyclerView(dragEnabled ? recyclerView : null);
        if (selectMode) {
            actionFab.setBackgroundTintList(ColorStateList.valueOf(getMainActivity().resolveColor(R.attr.colorPrimary, R.color.nav_color)));
            // In selection mode the icon shows archive when something is checked, and check when
            // nothing is.
            if (selected > 0) actionFab.setImageResource(R.drawable.ic_archive_24dp);
            else actionFab.setImageResource(R.drawable.ic_check_24dp);
        } else {
            actionFab.setBackgroundTintList(ColorStateList.valueOf(getMainActivity().resolveColor(R.attr.colorSecondary, R.color.fab_color)));
            actionFab.setForegroundTintList(ColorStateList.valueOf(getMainActivity().resolveColor(R.attr.colorOnSecondary, R.color.navs_color)));
            if (dragEnabled) actionFab.setImageResource(R.drawable.ic_touch_24dp);
            else actionFab.setImageResource(R.drawable.ic_add_24dp);
        }
        MainActivity mainActivity = getMainActivity();
        // Selection mode with nothing checked counts as destructive: the summary is drawn bold in
        // the highlight color.
        boolean destructive = selectMode && selected <= 0;
        int enabledCount = 0;
        int contentColor = 0;
        String text;
        if (mainActivity != null) {
            ArrayList<ActionItem> list = mainActivity.fingers;
            int c = list.size();
            // enabledCount counts entries with a positive fileId in the full list; selectedTotal
            // below counts the same within the filtered adapter list.
            for (int i = 0; i < c; i++) {
                ActionItem f = list.get(i);
                if (f == null) continue;
                if (f.fileId > 0) enabledCount++;
            }
            contentColor = mainActivity.resolveColor(destructive ? R.attr.colorControlHighlight : R.attr.colorOnSecondary, destructive ? R.color.nav_color_ds : R.color.navs_color);
        }
        int selectedTotal = 0;
        if (adapter != null && adapter.items != null) {
            ArrayList<ActionItem> list = adapter.items;
            int c = list.size();
            for (int i = 0; i < c; i++) {
                ActionItem f = list.get(i);
                if (f == null || f.fileId <= 0) continue;
                selectedTotal++;
            }
        }
        Typeface displayFontNum = destructive ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        if (selectMode) {
            if (selected > 0) {
                text = getString(R.string.filter_summary_uc_num_selected, selected);
            } else {
                text = getString(R.string.filter_summary_selecting);
            }
        } else {
            // When the filter hides some entries, both counts are shown. Example: 10 enabled
            // entries with 4 showing gives the partial text with 4 and 10; if all 10 show, the all
            // text with 10.
            if (enabledCount != selectedTotal) text = getString(R.string.filter_summary_uc_num_part, selectedTotal, enabledCount);
            else text = getString(R.string.filter_summary_uc_num_all, enabledCount);
        }
        filterBar.showSummary(selectMode, !selectMode, text, contentColor, displayFontNum);
        // Invalidating the menu makes onPrepareOptionsMenu run again and switch the visible group
        // to match the selection mode.
        if (mainActivity != null) mainActivity.invalidateOptionsMenu();
    }

    /**
     * Rebuilds adapter.items from the activity's list, which it sorts in place. It drops the
     * selection without notifying and leaves selection mode. Entries with a negative fileId are
     * not counted, and only entries the filter bar accepts are shown. Afterwards it switches
     * between the list and the empty view.
     */
    public final void reloadList() {
        synchronized (this) {
            if (adapter == null) return;
            if (adapter.items != null) adapter.items.clear();
            adapter.clearSelection(false);
            adapter.selectionMode = false;
            ArrayList<ActionItem> sourceItems = getMainActivity().fingers;
            Collections.sort(sourceItems);
            int enabledCount = 0;
            // The activity's list is locked while it is walked and its entries' order fields are
            // rewritten.
            synchronized (sourceItems) {
                for (int c = sourceItems.size(), i = 0; i < c; i++) {
                    ActionItem f = sourceItems.get(i);
                    // The sorted positions become the orders (stored on save), so the orders that
                    // a drag trades put the rows where they were dropped.
                    if (f != null) f.order = i;
                    // A negative fileId marks a disabled entry, since toggleDisabled negates ids;
                    // such entries are neither counted as present nor shown. An id of 0 still
                    // counts.
                    if (f == null || f.fileId < 0) continue;
                    enabledCount++;
                    if (!filterBar.matches(f, 7)) continue;
                    if (adapter.items != null) adapter.items.add(f);
                }
            }
            updateFab();
            adapter.notifyDataSetChanged();
            if (emptyView != null) {
                boolean empty = enabledCount <= 0;
                // With no entries, the empty view shows the app description while setup is
                // incomplete, and the add-file help once it is complete.
                if (empty) setEmptyState(!SetupState.isComplete(getMainActivity()));
                emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
                actionFab.setVisibility(empty ? View.GONE : View.VISIBLE);
                recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
                if (appBar != null) {
                    ViewGroup.MarginLayoutParams lp = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
                    // The app bar collapses to zero height while the list is empty and wraps its
                    // content otherwise.
                    lp.height = empty ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
                    appBar.setLayoutParams(lp);
                }
            }
        }
    }

    /**
     * Builds the item list for an entry's popup. object is the pin state: below 0 for no pin
     * entry, 0 for unpinned, above 0 for pinned. With forPopup false it builds the main list:
     * color only when hasSelected is false, then convert when canExport, then pin. With forPopup
     * true it builds the secondary list: color, marks and view, or null when hasSelected is false.
     */
    public final ArrayList buildMenuItems(int object, boolean hasSelected, boolean canExport, boolean forPopup) {
        if (forPopup && !hasSelected) return null;
        ArrayList<PopupMenuHelper.MenuItemData> menuItems = new ArrayList<>();
        if (!hasSelected || forPopup) {
            menuItems.add(new PopupMenuHelper.MenuItemData(getText(R.string.action_change_color), R.id.menu_change_color, R.drawable.ic_menu_color));
        }
        if (hasSelected && forPopup) {
            menuItems.add(new PopupMenuHelper.MenuItemData(getText(R.string.action_marks), R.id.menu_process_selected, R.drawable.ic_menu_marks));
            menuItems.add(new PopupMenuHelper.MenuItemData(getText(R.string.action_view_mode), R.id.menu_open_history, R.drawable.ic_menu_view));
        }
        if (!forPopup) {
            if (canExport) {
                menuItems.add(new PopupMenuHelper.MenuItemData(getText(R.string.action_process_finger), R.id.menu_process_finger, R.drawable.ic_menu_convert, 0, true, true, false, false, 8));
            }
            if (object >= 0) {
                PopupMenuHelper.MenuItemData data = new PopupMenuHelper.MenuItemData(getText(R.string.action_pin), object > 0 ? R.id.menu_clear_pin : R.id.menu_change_pin,
                        R.drawable.ic_menu_pin, 0, true, true, false, false, canExport ? 0 : 8);
                menuItems.add(data);
            }
        }
        return menuItems;
    }

    /**
     * Negates the fileId of every entry, so a second call restores them and an id of 0 stays 0.
     * reloadList then hides the disabled entries, and the count goes into the warning message.
     */
    public final void toggleDisabled(ArrayList<ActionItem> fileList) {
        int c = fileList.size();
        int result = 0;
        for (int i = 0; i < c; i++) {
            ActionItem f = fileList.get(i);
            f.fileId = -f.fileId;
            result++;
        }
        if (result > 0) {
            reloadList();
            getMainActivity().showMessage(getString(R.string.msg_disabled_finger, result), -1, R.color.text_warning);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework would not call onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Fills the empty view with either the app description or the add-file help, and makes exactly
     * one of the two layouts visible. Click listeners are attached only to views without one, so
     * repeated calls never stack or replace them.
     */
    public final void setEmptyState(boolean showAppDescription) {
        LinearLayout helpView = emptyView.findViewById(R.id.emptyHelp);
        LinearLayout descView = emptyView.findViewById(R.id.emptyDescription);
        if (showAppDescription) {
            TextView message = emptyView.findViewById(R.id.emptyMessage);
            MainActivity mainActivity = getMainActivity();
            if (message != null && mainActivity != null) {
                // The drawer arrow is drawn at the end side of the message text.
                message.setCompoundDrawablesWithIntrinsicBounds(null, null, new DrawerArrowDrawable(mainActivity), null);
            }
            TextView helpText = emptyView.findViewById(R.id.emptyHelpText);
            SpannableString help = new SpannableString(getText(R.string.msg_enable_touch_help));
            int start = getResources().getInteger(R.integer.help_start1);
            int end = getResources().getInteger(R.integer.help_end1);
            // The color span bounds come from integer resources and are checked against the text
            // length. Example: start 4 and end 2, or an end beyond a shorter translation, leaves
            // the text without a span instead of throwing.
            boolean valid = start >= 0 && end >= 0 && start < end && end <= help.length();
            if (valid) {
                help.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_disabled)), start, end, 0);
            }
            helpText.setText(help);

            TextView enablePrefs = emptyView.findViewById(R.id.emptyPreferences);
            if (enablePrefs != null) {
                if (!enablePrefs.hasOnClickListeners()) enablePrefs.setOnClickListener(this);
            }
        } else {
            LinearLayout linearLayout = descView;
            fillHelpText(linearLayout);
            TextView viewAdd = emptyView.findViewById(R.id.emptyAddFile);
            if (viewAdd != null) {
                if (!viewAdd.hasOnClickListeners()) viewAdd.setOnClickListener(this);
                viewAdd.setVisibility(View.VISIBLE);
            }
            TextView viewAddFile = emptyView.findViewById(R.id.emptyAddRecord);
            if (viewAddFile != null) {
                if (!viewAddFile.hasOnClickListeners()) viewAddFile.setOnClickListener(this);
                viewAddFile.setVisibility(View.VISIBLE);
            }
            TextView helpEnable = emptyView.findViewById(R.id.emptyHelpEnable);
            if (helpEnable != null) {
                if (!helpEnable.hasOnClickListeners()) helpEnable.setOnClickListener(this);
            }
        }
        helpView.setVisibility(showAppDescription ? View.VISIBLE : View.GONE);
        descView.setVisibility(showAppDescription ? View.GONE : View.VISIBLE);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        MenuItem item;
        // Group 1 holds the normal actions and group 2 the selection actions; onPrepareOptionsMenu
        // shows exactly one group depending on selection mode.
        item = menu.add(1, MENU_SAVE_CACHE, 0, R.string.action_save_cache);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item.setIcon(android.R.drawable.ic_menu_save);
        item = menu.add(1, MENU_DISCARD_CACHE, 0, R.string.action_discard_cache);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item.setIcon(android.R.drawable.ic_menu_revert);
        item = menu.add(2, MENU_DESELECT, 0, R.string.action_cancel);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item.setIcon(R.drawable.ic_add_box_24dp);
        item = menu.add(2, MENU_SELECT_ALL, 0, R.string.action_select_all);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item.setIcon(R.drawable.ic_select_all_24dp);
        menu.add(1, MENU_SHOW_HELP, 0, R.string.action_help);
        menu.add(1, MENU_DELETE, 0, R.string.action_delete_all);
        menu.add(1, MENU_ADD, 0, R.string.action_import);
        menu.add(1, MENU_EXPORT, 0, R.string.action_export);
        SubMenu submenu = menu.addSubMenu(1, MENU_SETTINGS, 0, R.string.title_activity_settings);
        MainActivity mainActivity = getMainActivity();
        // The layout switch appears only with unlimited or the activity's layout option; the other
        // settings are checkable and show the current AppSettings value.
        if (mainActivity != null && (mainActivity.unlimited || mainActivity.hasLayoutOption)) {
            submenu.add(Menu.NONE, MENU_CHG_LAYOUT, 0, 2131886450);
        }
        item = submenu.add(Menu.NONE, MENU_DISABLE_NODELETE, 0, R.string.action_disable_nodelete);
        item.setCheckable(true);
        item.setChecked(AppSettings.disableNodelete);
        item = submenu.add(Menu.NONE, MENU_TOUCH_MODE, 0, R.string.action_exit_touch_mode);
        item.setCheckable(true);
        item.setChecked(AppSettings.dragLocked);
        item = submenu.add(Menu.NONE, MENU_SHOW_TAG, 0, R.string.action_show_tag_one);
        item.setCheckable(true);
        item.setChecked(AppSettings.showTag);
        item = submenu.add(Menu.NONE, MENU_SHOW_HISTORY, 0, R.string.action_show_history_one);
        item.setCheckable(true);
        item.setChecked(AppSettings.showHistory);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view, wires the FAB, filter bar and RecyclerView, and creates the adapter.
        // The adapter starts with an empty list, which reloadList in onResume fills.
        View view = inflater.inflate(R.layout.fragment_finger_list, container, false);
        bannerContainer = view.findViewById(R.id.fingerBannerContainer);
        actionFab = view.findViewById(R.id.fingerActionFab);
        actionFab.setOnClickListener(this);
        actionFab.setOnLongClickListener(this);
        appBar = view.findViewById(R.id.fingerAppBar);
        filterBar = view.findViewById(R.id.fingerFilterBar);
        filterBar.listener = this;
        filterBar.rootView = view;
        itemSpacing = getResources().getDimensionPixelSize(R.dimen.finger_item_spacing);
        float density = getDensity();
        MainActivity mainActivity = getMainActivity();
        int itemSize = AppSettings.itemSize;
        Configuration configuration = getResources().getConfiguration();
        // The call also stores the display type on the activity as a side effect. itemWidth must
        // be set before setupLayoutManager runs, because layout mode 0 divides by it.
        itemWidth = ItemFingerView.calcItemWidth(itemSize, configuration,
                mainActivity.displayType = DisplayUtil.getDisplayType(mainActivity), mainActivity.getScreenMode(), density);
        emptyView = view.findViewById(R.id.emptyFinger);
        recyclerView = view.findViewById(R.id.fingerRecyclerView);
        recyclerView.setLayoutManager(setupLayoutManager(AppSettings.layoutMode));
        recyclerView.setHasFixedSize(true);
        double d = density;
        // Row height is 42dp rounded to the nearest pixel. Example: at density 2.625, 110.25 plus
        // 0.5 truncates to 110.
        int rowHeight = (int) (d * 42.0 + 0.5);
        ArrayList<ActionItem> modifiableFileList = new ArrayList<>();
        // Title width is the item width less 6dp, rounded the same way.
        int titleWidth = itemWidth - (int) (6.0 * d + 0.5);
        adapter = new FingerAdapter(modifiableFileList, titleWidth, rowHeight, AppSettings.layoutMode >= 1);
        recyclerView.setAdapter(adapter);
        // The padding must be set after setupLayoutManager, because that call is what computes the
        // side paddings.
        recyclerView.setPadding(sidePaddingStart, 0, sidePaddingEnd, 0);

        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                if (viewHolder instanceof FingerViewHolder) {
                    ItemFingerView item = ((FingerViewHolder) viewHolder).getItemView();
                    if (item != null) item.refresh();
                }
            }

            @Override
            public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // A row moves only onto another position; onMoved then reorders the list.
                return viewHolder.getAdapterPosition() != target.getAdapterPosition();
            }

            @Override
            public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public final void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                    int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                FingerAdapter a = adapter;
                if (fromPos != toPos && fromPos >= 0) {
                    ArrayList<ActionItem> list = a.items;
                    if (fromPos < list.size() && toPos >= 0 && toPos < list.size()) {
                        // The footer is the last adapter position and has no ActionItem behind it.
                        // A drag onto or off the footer is only reported to the adapter, and the
                        // list and order values stay unchanged.
                        if (a.showFooter) {
                            int lastIndex = a.getItemCount() - 1;
                            if (fromPos == lastIndex || toPos == lastIndex) {
                                adapter.notifyItemMoved(fromPos, toPos);
                                FingerAdapter.recycleHolder(viewHolder);
                                return;
                            }
                        }
                        if (fromPos != toPos) {
                            // Neighbours just trade both their order values and their places in
                            // the list.
                            if (fromPos + 1 == toPos || fromPos == toPos + 1) {
                                // swap adjacent
                                ActionItem f1 = list.get(fromPos);
                                ActionItem f2 = list.get(toPos);
                                int order = f1.order;
                                f1.order = f2.order;
                                f2.order = order;
                                Collections.swap(list, fromPos, toPos);
                            } else {
                                // For a longer move, the order values shift one step toward
                                // fromPos and the moved entry takes the target's old order, so the
                                // orders still rise with position. Example: orders A0 B1 C2 D3,
                                // moving 0 to 3, gives B0 C1 D2 A3.
                                int order = list.get(toPos).order;
                                if (fromPos < toPos) for (int i = toPos; i > fromPos; i--) {
                                    list.get(i).order = list.get(i - 1).order;
                                } else for (int i = toPos; i < fromPos; i++) {
                                    list.get(i).order = list.get(i + 1).order;
                                }
                                list.get(fromPos).order = order;
                                list.add(toPos, list.remove(fromPos));
                            }
                        }
                        // Rows strictly between the two positions, and the target, are refreshed
                        // so their views show the entries now at those positions.
                        if (fromPos < toPos) for (int i = fromPos + 1; i < toPos; i++) {
                            FingerAdapter.recycleHolder(recyclerView.findViewHolderForAdapterPosition(i));
                        } else for (int i = toPos + 1; i < fromPos; i++) {
                            FingerAdapter.recycleHolder(recyclerView.findViewHolderForAdapterPosition(i));
                        }
                        FingerAdapter.recycleHolder(target);
                    }
                }
                // The adapter is told about the move even when the position checks above rejected
                // it.
                adapter.notifyItemMoved(fromPos, toPos);
                FingerAdapter.recycleHolder(viewHolder);
            }

            @Override
            public final void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // Action state 0 is idle and 2 is drag in ItemTouchHelper, so the item redraws
                // when a drag starts. At idle the holder is null and nothing happens here, and
                // clearView handles the end of the drag.
                if (actionState == 0 || actionState == 2) {
                    if (viewHolder != null && viewHolder instanceof FingerViewHolder) {
                        ItemFingerView item = ((FingerViewHolder) viewHolder).getItemView();
                        if (item != null) item.refresh();
                    }
                }
            }

            @Override
            public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // The footer row gets no drag or swipe flags, so it can never be picked up; the
                // others are dragged in all four directions and never swiped.
                if (viewHolder instanceof FooterViewHolder) return makeMovementFlags(0, 0);
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
            }
        };
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
        return view;
    }

    @Override
    public final void onDestroyView() {
        // Removing the banner's children releases the banner views held by the activity's ad
        // controller from this destroyed layout.
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
        // Detaching the layout manager and clearing the field makes the next onCreateView build a
        // new manager for the new view.
        recyclerView.setLayoutManager(null);
        if (gridLayoutManager != null) {
            gridLayoutManager = null;
        }
        super.onDestroyView();
    }

    /**
     * Handles the options menu. Most entries are ignored while isBusy, but are still reported as
     * handled. The layout switch and the four toggles act even during the thumbnail job.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem i) {
        int key = i.getItemId();
        switch (key) {
            case MENU_SAVE_CACHE: {
                if (isBusy()) return true;
                MainActivity activity = getMainActivity();
                // The current list is saved, then reloaded from the activity.
                activity.saveFingers(activity.fingers, false);
                getMainActivity().reloadFingers();
                return true;
            }
            case MENU_DISCARD_CACHE:
                if (isBusy()) return true;
                // Reloading without saving drops the in-memory edits to the list.
                getMainActivity().reloadFingers();
                return true;
            case MENU_DESELECT:
                if (isBusy()) return true;
                if (adapter != null) {
                    adapter.clearSelection(true);
                }
                return true;
            case MENU_SELECT_ALL:
                if (isBusy()) return true;
                if (adapter != null) {
                    if (!adapter.selectionMode) {
                        adapter.selectionMode = true;
                    }
                    // Every shown entry is marked, but countSelected and getSelected still skip
                    // entries whose fileId is 0 or less.
                    for (ActionItem f : adapter.items) {
                        adapter.selectedMap.put(f, Boolean.TRUE);
                    }
                    updateFab();
                    adapter.notifyDataSetChanged();
                }
                return true;
            case MENU_SHOW_HELP: {
                if (isBusy()) return true;
                // The help dialog reuses the empty view's help text, filled by fillHelpText and
                // wrapped in a ScrollView.
                LinearLayout message = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.dv_invalid_path_upload_service, null);
                fillHelpText(message);
                ScrollView scroll = new ScrollView(getContext());
                TextView help = message.findViewById(R.id.emptyHelpEnable);
                if (help != null) {
                    help.setOnClickListener(new ClickHandler(this, 1));
                }
                scroll.addView(message);
                Dialog dialog = new AlertDialog.Builder(getMainActivity(), R.style.AlertDialogTheme)
                        .setView(scroll).setCancelable(true)
                        .setOnCancelListener(new DismissListener(this, 2))
                        .setPositiveButton(R.string.action_close, new CancelListener3(this, 4))
                        .create();
                dialog.setCanceledOnTouchOutside(true);
                dialogsAllowed = false;
                dialog.show();
                return true;
            }
            case MENU_DELETE:
                if (isBusy()) return true;
                new AlertDialog.Builder(getMainActivity(), R.style.AlertDialogTheme).setTitle(R.string.action_clear_database)
                        .setMessage(R.string.msg_clear_fingers).setCancelable(true)
                        .setPositiveButton(R.string.action_ok, new DeleteConfirmListener(this))
                        .setNegativeButton(R.string.action_cancel, new CancelClickListener()).create().show();
                return true;
            case MENU_ADD:
                if (isBusy()) return true;
                addFile();
                return true;
            case MENU_EXPORT:
                if (isBusy()) return true;
                exportRecords();
                return true;
            case MENU_CHG_LAYOUT:
                if (adapter != null) {
                    // Cycles layoutMode 0, 1, 2 and back to 0. The adapter's useGrid is true for
                    // both 1 and 2, so moving from 1 to 2 keeps the same view types and only the
                    // layout manager changes.
                    if (++AppSettings.layoutMode > 2) {
                        AppSettings.layoutMode = 0;
                    }
                    recyclerView.setLayoutManager(setupLayoutManager(AppSettings.layoutMode));
                    recyclerView.setPadding(sidePaddingStart, 0, sidePaddingEnd, 0);
                    boolean withPics = AppSettings.layoutMode >= 1;
                    if (adapter.useGrid != withPics) {
                        adapter.useGrid = withPics;
                        adapter.notifyDataSetChanged();
                    }
                    if (AppSettings.layoutMode >= 1) {
                        getMainActivity().showMessage(AppSettings.layoutMode == 1 ? R.string.msg_change_layout
                                : R.string.msg_change_picture, 0, 0);
                    }
                }
                return true;
            case MENU_DISABLE_NODELETE:
                // These toggles only flip the setting; onPrepareOptionsMenu refreshes the check
                // marks the next time the menu is shown.
                AppSettings.disableNodelete = !AppSettings.disableNodelete;
                return true;
            case MENU_SHOW_TAG:
                AppSettings.showTag = !AppSettings.showTag;
                return true;
            case MENU_SHOW_HISTORY:
                AppSettings.showHistory = !AppSettings.showHistory;
                return true;
            case MENU_TOUCH_MODE:
                AppSettings.dragLocked = !AppSettings.dragLocked;
                // The drag lock also decides whether the touch helper is attached, so the FAB
                // state is refreshed.
                updateFab();
                return true;
            default:
                return false;
        }
    }

    @Override
    public final void onPause() {
        // Before pausing, it closes any popup, cancels the thumbnail job and pending bitmap loads,
        // stores the filter state and scroll position, and saves the list.
        PopupMenuHelper.dismiss();
        if (isBusy()) {
            if (progressTask != null) progressTask.cancel();
        }
        getMainActivity().getBitmapCache().cancelAll();

        AppSettings.filterActive = filterBar.isFilterActive();

        // Save last scroll position
        Point pair = null;
        // The position is the first visible adapter position, and the offset is the first child's
        // top below the top padding, which is usually zero or negative.
        if (gridLayoutManager != null && recyclerView.getChildCount() > 0) {
            int position = gridLayoutManager.findFirstVisibleItemPosition();
            if (position != RecyclerView.NO_POSITION) {
                View firstCell = recyclerView.getChildAt(0);
                int offset = firstCell == null ? 0 : firstCell.getTop() - recyclerView.getPaddingTop();
                pair = new Point(position, offset);
            }
        }
        if (pair == null) {
            AppSettings.scrollPosition = 0;
        } else {
            // The position goes in the high 16 bits and the offset's absolute value in the low 16
            // bits. A position above 65535 falls back to 0. Example: position 12 with top -40
            // stores 12 shifted left by 16, ORed with 40, which is 786472.
            int x = pair.x > 65535 ? 0 : pair.x;
            int y = pair.y < 0 ? -pair.y : pair.y;
            AppSettings.scrollPosition = x << 16 | (y > 65535 ? y & 0xffff : y);
        }

        MainActivity mainActivity = getMainActivity();
        // The list is saved on every pause, so reorders, colors and flag edits persist.
        mainActivity.saveFingers(mainActivity.fingers, false);

        super.onPause();
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        if (menu == null) return;
        boolean selectMode = adapter != null && adapter.selectionMode;
        MenuItem sort_item = menu.findItem(MENU_DISABLE_NODELETE);
        if (sort_item != null) sort_item.setChecked(AppSettings.disableNodelete);
        sort_item = menu.findItem(MENU_TOUCH_MODE);
        if (sort_item != null) sort_item.setChecked(AppSettings.dragLocked);
        sort_item = menu.findItem(MENU_SHOW_TAG);
        if (sort_item != null) sort_item.setChecked(AppSettings.showTag);
        sort_item = menu.findItem(MENU_SHOW_HISTORY);
        if (sort_item != null) sort_item.setChecked(AppSettings.showHistory);
        // Ensuring both can't show at the same time.
        menu.setGroupVisible(1, !selectMode);
        menu.setGroupVisible(2, selectMode);
    }

    @Override
    public final void onResume() {
        // Resuming refreshes the filter tags, reloads the list, updates the banner, restores the
        // scroll position and may start the thumbnail job.
        super.onResume();
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            mainActivity.onFragmentResumed(getTag(), null);
            // Read here so the next rebind shows trigger indicators according to the current
            // setting.
            triggerVisibility = Settings2.PanelSettings.getTrigger(mainActivity);
        }
        filterBar.refreshTags();
        filterBar.setFilterActive(AppSettings.filterActive);
        // The list must be reloaded before the scroll restore below, which compares against the
        // new item count.
        reloadList();
        updateAdBanner();
        // Restores the value packed in onPause: the high 16 bits are the adapter position and the
        // low 16 bits the offset. The offset was stored as a positive number, so it is negated again.
        // The restore is skipped when the saved position is no longer within the current item
        // count, footer included.
        if ((AppSettings.scrollPosition >>> 16) < adapter.getItemCount()) {
            int scrollTarget = AppSettings.scrollPosition;
            int position = scrollTarget >>> 16;
            int offset = scrollTarget & 65535;
            // The stored offset was made positive in onPause, so it is negated to scroll the first
            // row back above the top.
            if (gridLayoutManager != null && position >= 0) gridLayoutManager.scrollToPositionWithOffset(position, -offset);
        }
        if (mainActivity != null && AppSettings.showHistory) {
            FrepSession db = mainActivity.getDatabase();
            int quality = Settings2.ScreenshotSettings.largeScreenshot;
            // The thumbnail job starts only when history is shown, nothing is busy, and the
            // database opens within 500. Every branch after a successful open calls endOperation.
            if (!isBusy() && db != null && db.ensureOpen(500)) {
                // Counts stored images whose i_flag has bit 1 set; a count of zero starts no job.
                int unloaded = db.countMemImages("i_flag & 1=1");
                if (unloaded > 0) {
                    RotateDrawable waitIcon = (RotateDrawable) getResources()
                            .getDrawable(R.drawable.ic_progress_24dp, null);
                    // The spinner icon is 32dp square. Example: 96 pixels at density 3.
                    int size = (int) (getDensity() * 32.f);
                    waitIcon.setBounds(0, 0, size, size);
                    waitIcon.setLevel(1000);
                    FrepSession.Progress task = new FrepSession.Progress();
                    task.step = 0;
                    task.maxSteps = unloaded;
                    task.cancelled = false;
                    // progressTask is set before the thread starts, so isBusy already holds and
                    // other actions are blocked while the job runs.
                    progressTask = task;
                    // The task's table posts the progress runnable on the main thread.
                    StorageLocation handler = new StorageLocation();
                    handler.secondary = this;
                    handler.location = new ProgressUpdateRunnable(this, waitIcon);
                    task.table = handler;
                    MainActivity activity = getMainActivity();
                    if (activity != null) {
                        activity.showActionSnackbar(getString(R.string.msg_start_progress_thum, 0, unloaded),
                                0, R.string.action_cancel, new ClickHandler(this, 0),
                                new SnackbarCallback(this), null, waitIcon);
                    }
                    // The worker thread is started only after endOperation, so it runs with the
                    // operation opened here already ended.
                    Thread thread = new Thread(null,
                            new RefreshTask2(this, db, quality), "compressBMP");
                    db.endOperation();
                    thread.start();
                } else db.endOperation();
            }
        }
    }

    @Override
    public final void refresh() {
        reloadList();
    }

    @Override
    public final ArrayList getFilterTags(boolean withHidden) {
        ArrayList<String> tags = new ArrayList<>();
        tags.add("#nofilter");
        if (withHidden) {
            MainActivity mainActivity = getMainActivity();
            if (mainActivity != null && mainActivity.fingers != null) for (ActionItem f : mainActivity.fingers) {
                if (f == null) continue;
                if (f.isRemoved()) continue;
                if (f.isHidden()) {
                    tags.add("#hidden");
                    break;
                }
            }
        }
        if (adapter != null && adapter.items != null) {
            boolean hasOrphan = false;
            boolean hasUapp = false;
            for (ActionItem fe : adapter.items) {
                if (fe != null && fe.fileId > 0) {
                    // The two low flag bits: 0 adds #hidden and 1 adds #anyapp, both at the front,
                    // and any other value adds the class key. Example: one 0 entry and one 1 entry
                    // give #anyapp, #hidden, #nofilter.
                    int flag = fe.flags & 3;
                    if (flag == 0) {
                        hasOrphan = true;
                    } else if (flag == 1) {
                        hasUapp = true;
                    } else {
                        String label = AppInfoCache.makeKey(null, fe.className);
                        if (!tags.contains(label)) tags.add(label);
                    }
                }
            }
            if (hasOrphan && !tags.contains("#hidden")) tags.add(0, "#hidden");
            if (hasUapp && !tags.contains("#anyapp")) tags.add(0, "#anyapp");
        }
        return tags;
    }

    @Override
    public final int getAllSeltypes() {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity == null) return 0;
        return FingerFilterBar.collectSeltypes(mainActivity.fingers);
    }

    @Override
    public final AppInfoCache getAppInfoForFilter() {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) return mainActivity.getAppInfoCache();
        return null;
    }

    @Override
    public final int[] getCurrentFilterTags() {
        ArrayList<Integer> tagList = new ArrayList<>();
        tagList.add(0);
        tagList.add(Settings2.PanelSettings.tagColor);
        if (adapter != null && adapter.items != null) {
            for (ActionItem fe : adapter.items) {
                if (fe != null && fe.fileId > 0 && fe.color != 0 &&
                        !tagList.contains(fe.color)) {
                    tagList.add(fe.color);
                }
            }
        }
        int[] copy = new int[tagList.size()];
        int ck = 0;
        // Copies the boxed values into an int array of the same length.
        for (Iterator it = tagList.iterator();
                ck < copy.length; ck++) {
            copy[ck] = (Integer) it.next();
        }
        return copy;
    }

    @Override
    public final int getCurrentRotationForFilter() {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) return mainActivity.rotation;
        return 0;
    }

    @Override
    public final int getCurrentSeltypes() {
        int types = adapter != null ? FingerFilterBar.collectSeltypes(adapter.items) : 0;
        // Bit 8 is added when any entry in the full list is hidden, even if the filter hides it,
        // so that type remains offered in the filter.
        boolean hasHidden = (types & 8) != 0;
        if (!hasHidden) {
            for (ActionItem fe : getMainActivity().fingers) {
                if (fe != null && fe.isHidden()) {
                    types |= 8;
                    break;
                }
            }
        }
        return types;
    }

    @Override
    public final void onFilterChanged() {
        reloadList();
    }

    @Override
    public final boolean onBackPressed() {
        if (isBusy()) {
            if (progressTask == null || progressTask.step > progressTask.maxSteps
                    || !progressTask.cancelled) {
                if (progressTask != null) progressTask.cancel();
                return true;
            }
        }
        if (adapter.selectionMode) {
            adapter.clearSelection(true);
            return true;
        }
        return false;
    }

    @Override
    public final void onFilterSettingsChanged() {}

    /**
     * The number identifies the failing step in processFingers: 16 to 19 on the in-place path and
     * 0 to 3 on the copy path.
     */
    public final void showErrorToast(int resultCode, MainActivity mainActivity) {
        mainActivity.showMessage(getString(R.string.err_failure,
                "code:" + resultCode), 0, 0);
    }

    /**
     * Creates a new entry, or a copy of from, shaped by the current filter so the result appears
     * under it. It saves the entry through saveReplay, then saves and reloads the list and opens
     * the new entry. Returns false only when no activity is attached, and true otherwise whether
     * or not the save worked.
     */
    public final boolean createFinger(ActionItem from) {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity == null) return false;
        ArrayList<ActionItem> file_list = mainActivity.fingers;
        ActionItem f;
        if (from == null) {
            f = new ActionItem();
            // A new entry gets a unique name built from the base string, a fixed flag set and its
            // creation time.
            f.name = Settings2.nextUniqueName(-1, getString(R.string.name_new_finger), file_list, false);
            f.flags = 18350081;
            f.created = System.currentTimeMillis();
        } else {
            f = new ActionItem(0);
            f.copyFrom(from);
            // A copy gains bit 0x100000, and also 0x80000 when its source is not a system file.
            // Its name gets a trailing plus: a source named Tap becomes Tap+.
            f.flags |= 0x100000;
            if (!from.isSystemFile())
                f.flags |= 0x80000;
            f.name = f.name + "+";
            f.updated = System.currentTimeMillis();
        }
        // fileId is zeroed on both paths, so the source's id is not carried into saveReplay; skip,
        // order and repeat are reset.
        f.fileId = 0;
        f.skip = 1;
        f.order = 0;
        f.repeat = 1;
        FingerFilterBar filter = filterBar;
        if (filter != null) {
            // Outside custom mode, the preset's type mask without bit 8 sets the selection type,
            // and its bits 0x1f0 set the tilt flags.
            if (!filter.customMode) {
                int mask = FingerFilterBar.typesOfPreset(filter.preset);
                ActionItem.setSelType(f, mask & ~8);
                int type = mask & 0x1f0;
                // Bits 0x1f0 of the type mask map to the tilt mode in bits 0x6000 together with
                // 0x1000: 16 → 0, 32 → 1, 64 → 2, 128 → 3. A type of 0 or 256 clears 0x1000.
                if (type != 0 && type != 256) {
                    int base = f.flags & ~0x6000;
                    int flags = f.flags = base | 0x1000;
                    if (type == 16) f.flags = flags;
                    else if (type == 32) f.flags = base | 0x3000;
                    else if (type == 64) f.flags = base | 0x5000;
                    else if (type == 128) f.flags = base | 0x7000;
                } else {
                    f.flags &= ~0x1000;
                }
            } else {
                // In custom mode, each of the tag, app and type filters applies only when set. A
                // tag equal to the panel tag color stores color 0. App filter #hidden clears the
                // two low flag bits. Any other app filter sets them to 3 and stores its package as
                // className.
                int itag = filter.tagFilter;
                if (itag != 0) {
                    if (itag == Settings2.PanelSettings.tagColor)
                        f.color = 0;
                    else f.color = itag;
                }
                String mask = filter.appFilter;
                if (mask != null && mask.length() > 0) {
                    if (filter.appFilter.equals("#hidden")) {
                        f.flags &= ~3;
                    } else {
                        String className = AppInfoCache.getPackageOf(filter.appFilter);
                        if (className != null && className.length() > 0) {
                            f.flags = f.flags & ~3 | 3;
                            f.className = className;
                        }
                    }
                }
                int selType = filter.selTypes;
                if (selType != 0) {
                    ActionItem.setSelType(f, selType & ~8);
                    int type = selType & 0x1f0;
                    // Same tilt mapping as in the preset branch above.
                    if (type != 0 && type != 256) {
                        int base = f.flags & ~0x6000;
                        int flags = f.flags = base | 0x1000;
                        if (type == 16) f.flags = flags;
                        else if (type == 32) f.flags = base | 0x3000;
                        else if (type == 64) f.flags = base | 0x5000;
                        else if (type == 128) f.flags = base | 0x7000;
                    } else {
                        f.flags &= ~0x1000;
                    }
                }
            }
        }
        // A source with bit 0x1000 passes it to the copy, whatever the filter cleared.
        if (from != null && (from.flags & 0x1000) == 0x1000) {
            f.flags |= 0x1000;
        }
        // records holds exactly one element: the source item, or null when creating a new entry.
        ArrayList<ActionItem> records = new ArrayList<>();
        if (records.size() == 0) {
            records.add(from);
        }
        long finger_id = ReplayBuilder.saveReplay(f, records, mainActivity.getDatabase(), getResources());
        // Only a positive id from saveReplay leads to saving, the message, the reload and opening
        // the entry; a failed save changes nothing visible.
        if (finger_id > 0) {
            mainActivity.saveFingers(file_list, false);
            mainActivity.showMessage(from == null ? R.string.msg_finger_created : R.string.msg_finger_copied);
            mainActivity.reloadFingers();
            openRecord(finger_id, true);
        }
        return true;
    }

    /**
     * Computes the column count, cell size and side paddings for a layout mode, and returns the
     * shared grid manager with its span count updated. Callers must apply sidePaddingStart and
     * sidePaddingEnd to the RecyclerView themselves.
     */
    public final GridLayoutManager setupLayoutManager(int mode) {
        float density = getDensity();
        int totalWidth = (int) (getResources().getConfiguration().screenWidthDp * density);
        if (mode <= 0) {
            // Mode 0 uses square cells of itemWidth and spreads the leftover width as start
            // padding. Example: 1080px wide with 256px items gives 4 columns, 56px left over and
            // 14px padding.
            columnCount = totalWidth / itemWidth;
            cellHeight = itemWidth;
            cellWidth = itemWidth;
            sidePaddingStart = (totalWidth - itemWidth * columnCount) / columnCount;
            sidePaddingEnd = 0;
        } else {
            int paddingSecond = getResources().getDimensionPixelSize(R.dimen.card_padding_second);
            sidePaddingEnd = getResources().getDimensionPixelSize(R.dimen.card_padding_end) + paddingSecond;
            // Mode 1 is a single column; mode 2 fits as many columns of at least 280dp as the
            // width allows, minimum one. Example: density 2, 1600px wide, 40px end padding gives
            // 1560/560, that is 2 columns of 780px, extra 40, split 20 and 20.
            columnCount = mode == 1 ? 1 : Math.max(1, (int) ((totalWidth - sidePaddingEnd) / (280.f * density)));
            int available = totalWidth - sidePaddingEnd;
            cellWidth = available / columnCount;
            // Cells in modes 1 and 2 are 56dp tall.
            cellHeight = (int) (density * 56.f);
            int extra = (available - cellWidth * columnCount) / columnCount + sidePaddingEnd;
            sidePaddingStart = extra / 2;
            sidePaddingEnd = extra - sidePaddingStart;
        }
        if (gridLayoutManager == null) {
            gridLayoutManager = new GridLayoutManager(getContext(), columnCount) {
                @Override
                public final boolean supportsPredictiveItemAnimations() {
                    // Predictive item animations are turned off for this manager.
                    return false;
                }

                @Override
                public final boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
                    // Forcing every child to the current cell size here lets later mode changes
                    // resize cells without new layout params; the fields are read on each call.
                    lp.width = cellWidth;
                    lp.height = cellHeight;
                    return true;
                }
            };
        } else {
            gridLayoutManager.setSpanCount(columnCount);
        }
        return gridLayoutManager;
    }

    @Override
    public final void onClick(View v) {
        if (v == null) return;
        if (isBusy()) return;
        if (v == actionFab) {
            if (adapter == null) return;
            if (adapter.selectionMode) {
                if (adapter.countSelected() > 0) {
                    ArrayList<ActionItem> selected = adapter.getSelected();
                    // allReadOnly and allHidden start true and are cleared by any entry that
                    // disproves them; the loop stops once both are false.
                    boolean allReadOnly = true, allHidden = true;
                    pendingFinger = null;
                    for (ActionItem f : selected) {
                        if (!f.isHidden()) {
                            allHidden = false;
                            if (!allReadOnly) break;
                        }
                        if (!f.isReadOnly()) {
                            allReadOnly = false;
                            if (!allHidden) break;
                        }
                    }
                    MainActivity mainActivity = getMainActivity();
                    boolean logHistory = Settings2.SystemSettings.isLogHistoryOn(mainActivity != null ? mainActivity.prefs : null);
                    // historyState stays -1 when no checked entry is a visible, unlinked system
                    // file; otherwise it counts those that are always on. A count above 0 offers
                    // clear pin, and 0 offers pin.
                    int historyState = -1;
                    if (logHistory) {
                        for (ActionItem f : selected) {
                            if (f.isSystemFile() && !f.isLinked() && !f.isHidden()) {
                                if (historyState < 0) historyState = 0;
                                if (f.isAlwaysOn()) historyState++;
                            }
                        }
                    }
                    Context context = getContext();
                    ArrayList<PopupMenuHelper.MenuItemData> menuItems = new ArrayList<>();
                    menuItems.add(new PopupMenuHelper.MenuItemData(getText(R.string.action_change_color), R.id.menu_change_color, R.drawable.ic_menu_color));
                    if (!allHidden) {
                        menuItems.add(new PopupMenuHelper.MenuItemData(getText(R.string.action_marks), R.id.menu_process_selected, R.drawable.ic_menu_marks));
                        menuItems.add(new PopupMenuHelper.MenuItemData(getText(R.string.action_view_mode), R.id.menu_open_history, R.drawable.ic_menu_view));
                    }
                    if (!allReadOnly) {
                        menuItems.add(new PopupMenuHelper.MenuItemData(getText(R.string.action_process_finger), R.id.menu_process_finger, R.drawable.ic_menu_convert));
                    }
                    if (historyState >= 0) {
                        PopupMenuHelper.MenuItemData data = new PopupMenuHelper.MenuItemData(getText(R.string.action_pin),
                                historyState > 0 ? R.id.menu_clear_pin : R.id.menu_change_pin, R.drawable.ic_menu_pin, 0, true,
                                true, false, false, 0);
                        menuItems.add(data);
                    }
                    PopupMenuHelper.showPopupMenu(context, null, R.menu.menu_selection, menuItems, null, this, itemSpacing, R.drawable.ic_menu_24dp);
                    return;
                }
                // With nothing checked, the FAB leaves selection mode.
                adapter.clearSelection(true);
                setSelectionMode(false);
            } else {
                setSelectionMode(true);
            }
            return;
        }
        // View.OnClickListener for ItemFingerView
        if (v instanceof ItemFingerView) {
            ItemFingerView itemView = (ItemFingerView) v;
            // In selection mode a tap toggles the check, and unchecking the last entry leaves the
            // mode; outside it a tap opens the entry, passing the show-tag setting as the fallback
            // flag.
            if (adapter != null && adapter.selectionMode) {
                itemView.setChecked(!itemView.isChecked());
                if (adapter.countSelected() <= 0) {
                    setSelectionMode(false);
                }
            } else {
                ActionItem f = itemView.getFinger();
                if (f != null) {
                    openRecord(f.fileId, AppSettings.showTag);
                }
            }
        } else if (v.getId() == R.id.emptyPreferences) {
            getMainActivity().openSection(R.id.action_prefs_finger);
        } else if (v.getId() == R.id.emptyHelpEnable) {
            getMainActivity().showHelp(R.string.help_enable_touch_mode);
        } else if (v.getId() == R.id.footerAdd || v.getId() == R.id.emptyAddFile) {
            boolean isGlobal = v.getId() == R.id.emptyAddFile;
            MainActivity mainActivity = getMainActivity();
            // Without unlimited, three or more entries block any new entry.
            if (!mainActivity.unlimited && mainActivity.fingers.size() >=
                    (mainActivity.unlimited ? 9999 : 3)) {
                mainActivity.showMessage(R.string.err_over_record_limit, 0, R.color.text_warning);
                return;
            }
            // The footer button looks at the filter's types: a filter of exactly type 8 creates an
            // empty entry at once, and any other filter with bit 8 offers a choice popup. The
            // empty-view button always creates a normal entry.
            if (!isGlobal) {
                int type = filterBar.customMode ? filterBar.selTypes : FingerFilterBar.typesOfPreset(filterBar.preset);
                if ((type & 8) == 8) {
                    type = filterBar.customMode ? filterBar.selTypes : FingerFilterBar.typesOfPreset(filterBar.preset);
                    if (type == 8) {
                        createEmptyFinger();
                        return;
                    }
                    DialogCallback callback = new DialogCallback(this);
                    PopupMenuHelper.showMenuAnchored(getContext(), v, getView(), R.menu.dlg_add, null, false, null, callback, 3, R.drawable.ic_menu_24dp);
                    return;
                }
            }
            createFinger(null);
        } else if (v.getId() == R.id.emptyAddRecord) {
            if (isBusy()) return;
            addFile();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // A new configuration can change screenWidthDp, so the grid and paddings are recomputed;
        // itemWidth keeps the value from onCreateView.
        super.onConfigurationChanged(newConfig);
        setupLayoutManager(AppSettings.layoutMode);
        recyclerView.setPadding(sidePaddingStart, 0, sidePaddingEnd, 0);
        updateFab();
        updateFabMargins();
        adapter.notifyDataSetChanged();
    }

    // Applies a tag color picked from the color grid
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Applies a color picked in the grid. The grid's tag holds the entry when the picker was
        // opened from one; otherwise the color goes to every checked entry. The popup closes after
        // any image is clicked.
        if (view == null) return;
        if (view instanceof ImageView) {
            ImageView imgView = (ImageView) view;
            if (imgView.getTag() != null && imgView.getTag() instanceof Integer) {
                int colorConst = (Integer) imgView.getTag();
                Object sourceTag;
                ActionItem f;
                if (parent != null && parent instanceof StrTagGridView
                        && (sourceTag = ((StrTagGridView) parent).getTag()) != null
                        && sourceTag instanceof ActionItem) {
                    f = (ActionItem) sourceTag;
                } else {
                    f = null;
                }
                if (f != null) {
                    if (colorConst != f.color) {
                        f.color = colorConst;
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    ArrayList<ActionItem> selected = adapter.getSelected();
                    if (selected.size() > 0) {
                        for (ActionItem f1 : selected) {
                            if (f1 != null) {
                                f1.color = colorConst;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            PopupMenuHelper.dismiss();
        }
    }

    @Override
    public final boolean onLongClick(View v) {
        boolean isTouchMode;
        if (v == null) return false;
        // A long press on the FAB toggles the drag lock only outside selection mode; other views
        // are not consumed.
        if (v == actionFab && adapter != null && !adapter.selectionMode) {
            AppSettings.dragLocked = !(isTouchMode = AppSettings.dragLocked);
            updateFab();
            return true;
        } else return false;
    }

    // setup help messages in the help dialog and empty view
    public final void fillHelpText(LinearLayout helpView) {
        // Both help texts get a white span whose bounds come from integer resources and are
        // checked against the text length, as in setEmptyState.
        if (helpView == null) return;
        TextView helpText = helpView.findViewById(R.id.help_text_add);
        if (helpText != null) {
            SpannableString help = new SpannableString(getText(R.string.msg_add_file_help));
            int start = getResources().getInteger(R.integer.help_add_start);
            int end = getResources().getInteger(R.integer.help_add_end);
            boolean valid = start >= 0 && end >= 0 && start < end && end <= help.length();
            if (valid) {
                help.setSpan(new ForegroundColorSpan(Color.WHITE), start, end, 0);
            }
            helpText.setText(help);
        }
        helpText = helpView.findViewById(R.id.help_text_version);
        if (helpText != null) {
            SpannableString updateHelp = new SpannableString(getText(R.string.msg_android_version_info));
            int start = getResources().getInteger(R.integer.help_version_start);
            int end = getResources().getInteger(R.integer.help_version_end);
            boolean valid = start >= 0 && end >= 0 && start < end && end <= updateHelp.length();
            if (valid) {
                updateHelp.setSpan(new ForegroundColorSpan(Color.WHITE), start, end, 0);
            }
            helpText.setText(updateHelp);
        }
    }

    @Override
    public final void onFilterUpdated() {
        reloadList();
    }

    public final void setSelectionMode(boolean mode) {
        // Does nothing when the mode is unchanged. A change rebinds every row, since each row
        // shows the mode, and updates the FAB.
        if (adapter == null) return;
        boolean currentMode = adapter.selectionMode;
        if (currentMode == mode) return;
        if (currentMode != mode) {
            adapter.selectionMode = mode;
            adapter.notifyDataSetChanged();
        }
        updateFab();
    }

    /**
     * Converts the stored scripts of each entry in file_list. System files are converted in place;
     * other entries get a converted copy as a new entry. Each entry runs in its own transaction
     * that is committed only on full success. With conti set, each failure is reported; without
     * it, one message at the end names the last entry that did not finish.
     */
    public final void processFingers(ArrayList<ActionItem> file_list, boolean conti) {
        if (file_list.size() <= 0) return;
        // Entries matched by ItemFilter(1) are dropped first, and an empty remainder shows the
        // not-applicable message.
        file_list.removeIf(new ItemFilter(1));
        MainActivity mainActivity = getMainActivity();
        int c = file_list.size();
        if (c <= 0) {
            mainActivity.showMessage(R.string.err_no_applicable_item, 0, 0);
            return;
        }
        // The matcher is loaded and prepared once and shared by every entry's conversion.
        GroupMatcher matcher = new GroupMatcher(false);
        matcher.load(mainActivity.getDatabase(), null, true);
        matcher.prepare();
        EventScript.ConfigBlock config = mainActivity.getConfigBlock();
        file_list.sort(Comparator.comparing(new SortKeyFunction(0)));
        // lastAppName is set only when an entry's block exits through break. Successful and
        // read-only entries continue past it, so it names the last entry that failed.
        String lastAppName = null;

        for (ActionItem f : file_list) {
            if (f.isSystemFile()) {
                // Converts the scripts of the finger in place
                process:
                {
                    if (f.fileId <= 0 || !f.isSystemFile()) break process;
                    if (f.isReadOnly()) continue;
                    MainActivity activity = getMainActivity();
                    if (activity == null) break process;
                    FrepSession historyDb = activity.getDatabase();
                    if (historyDb == null || !historyDb.ensureOpen(500)) {
                        if (conti) activity.showMessage(R.string.err_interrupted, 0, 0);
                        break process;
                    }
                    // From here every exit ends the transaction and the operation; only the
                    // success path below commits first.
                    historyDb.beginTransaction();
                    ArrayList<AppEntry> search_list = new ArrayList<>();
                    AbstractCollection<AppEntry> source = historyDb.loadFunctionSequence(f.fileId, false);
                    if (source == null || source.size() <= 0) {
                        historyDb.endTransaction();
                        historyDb.endOperation();
                        if (conti) showErrorToast(16, activity);
                        break process;
                    }
                    ActionItem linked = null;
                    for (AppEntry ds : source) {
                        search_list.add(ds);
                        // A link to another writable finger stops the conversion of this entry and
                        // names the linked finger.
                        // A step of type 8 plays the macro whose id is its memId.
                        if (ds != null && ds.action != null && ds.action.type == 8) {
                            linked = activity.findFinger(ds.action.memId);
                            if (linked != null && !linked.isReadOnly()) {
                                if (conti) {
                                    String fn = linked.name;
                                    activity.showMessage(getString(R.string.msg_mousetrap_encountered, fn != null ? fn : ""), 0, 0);
                                }
                                historyDb.endTransaction();
                                historyDb.endOperation();
                                break process;
                            }
                        }
                        linked = null;
                    }
                    // Sorting and reindexing before the rows are walked puts the batches below in
                    // step order.
                    Collections.sort(search_list);
                    SecondFrepFragment.reindexItems(search_list);

                    ArrayList<Long> target_memids = new ArrayList<>();
                    ArrayList<SearchEntry> new_records = new ArrayList<>();
                    // Skips rows that are not basic, have no buffer, or already carry the
                    // converted bit 1. Old ids are collected for deletion after success, and each
                    // row gets id 0 and a copied extraInfo, so the stored original is not changed
                    // in place.
                    for (AppEntry r : search_list) {
                        if (r == null || r.rows == null) continue;
                        for (int i = 0, cp = r.rows.size(); i < cp; i++) {
                            SearchEntry nr = r.getRow(i);
                            if (nr == null || !nr.isBasic()) continue;
                            RecordTable.IdRange xd1 = nr.extraInfo;
                            if (xd1 == null || xd1.buf == null) continue;
                            if ((xd1.type & 1) != 0) continue;
                            if (nr.updatedAt > 0) target_memids.add(nr.updatedAt);
                            nr.id = 0;
                            nr.updatedAt = 0; // new ID
                            (nr.extraInfo = new RecordTable.IdRange(nr.extraInfo)).id = 0;
                            // Row type 0 or 1 starts a new batch, and type 0 or 3 closes it and
                            // converts and saves it. Example: types 1, 2, 3 convert as one batch,
                            // while a type 0 row converts alone.
                            if (nr.type == 0 || nr.type == 1) {
                                new_records.clear();
                            }
                            new_records.add(nr);
                            if (nr.type == 0 || nr.type == 3) {
                                int errorCode = applyConvertedBytes(new_records, buildConverter(new_records, matcher, config));
                                if (errorCode != 0) {
                                    historyDb.endTransaction();
                                    historyDb.endOperation();
                                    if (conti) activity.showMessage(errorCode, 0, 0);
                                    break process;
                                }
                                if (saveRecords(historyDb, new_records)) {
                                    new_records.clear();
                                    continue;
                                }
                                historyDb.endTransaction();
                                historyDb.endOperation();
                                if (conti) showErrorToast(17, activity);
                                break process;
                            }
                        }
                    }
                    // The rows changed above are sorted and reindexed again before being copied
                    // into the replacement list.
                    Collections.sort(search_list);
                    SecondFrepFragment.reindexItems(search_list);

                    ItemList records = SecondFrepFragment.copyToList(f, search_list);
                    if (records == null || records.size() <= 0) {
                        historyDb.endTransaction();
                        historyDb.endOperation();
                        if (conti) showErrorToast(18, activity);
                        break process;
                    }
                    long time_start = System.currentTimeMillis();
                    ArrayList<Long> delete_bmp = new ArrayList<>();
                    ArrayList<Long> bmp_links = new ArrayList<>();
                    ArrayList<Long> bmp_archives = new ArrayList<>();
                    HashMap<Long, StrokeGroup> linking_table = new HashMap<>();
                    // Replacing the sequence fills bmp_links and delete_bmp for the cleanup below.
                    // A result of zero or less shows a warning and falls through to the error at
                    // the end.
                    if (historyDb.replaceFunctionSequence(f.fileId, records, bmp_links, delete_bmp) <= 0) {
                        if (conti) getMainActivity().showMessage(records.size() <= 0 ? R.string.err_not_applicable
                                : R.string.err_unable_to_replace, 0, R.color.text_warning);
                    } else {
                        // events0 is the visible row count before grouping and events2 the grouped
                        // row count; with conti set, they are checked against the limits 2560 and
                        // 4096 for a warning.
                        int events0 = ItemList.countVisible(records);
                        historyDb.refreshCache(linking_table, records);
                        StrokeGroup group = records.buildGroup(linking_table);
                        if (historyDb.saveMemSequence(f.fileId, group) > 0) {
                            int events2 = group.rows.size();
                            ActionItem.fillFromGroup(f, group, historyDb, false);
                            f.totalTime = ItemList.totalSize(records);
                            if (time_start > 0) f.updated = time_start;
                            historyDb.updateFinger(f);
                            // For a hidden entry, the entries linked to it are updated as well.
                            if (f.isHidden()) {
                                MacroFlowFragment.updateLinkedEntries(f, historyDb, bmp_links,
                                        delete_bmp, linking_table, group, getMainActivity());
                            }
                            // The order matters: cleanUnusedControls fills bmp_archives, which
                            // deleteUnusedImages then reads.
                            historyDb.deleteOrphanMembins(delete_bmp);
                            historyDb.cleanUnusedControls(bmp_links, bmp_archives);
                            historyDb.deleteUnusedImages(bmp_archives, false);
                            getMainActivity().onFingerUpdated(f);
                            if (conti) {
                                if (events0 > 2560) {
                                    getMainActivity().showMessage(getString(R.string.err_over_limit, events0, 2560, f.name), 0, 0);
                                } else if (events2 > 4096) {
                                    getMainActivity().showMessage(getString(R.string.warn_over_pages, events2, 4096, f.name), 0, 0);
                                }
                            }
                            // The old row ids are removed only now, just before the commit, after
                            // the replacement is stored.
                            historyDb.deleteOrphanMembins(target_memids);
                            historyDb.commitTransaction();
                            historyDb.endTransaction();
                            historyDb.endOperation();
                            activity.notifyFingersChanged();
                            continue;
                        }
                    }
                    historyDb.endTransaction();
                    historyDb.endOperation();
                    if (conti) showErrorToast(19, activity);
                }
                lastAppName = f.name != null ? f.name : "";
                continue;
            }
            // Stores a converted copy of the finger
            process:
            {
                // Only non-system entries with a positive id take the copy path, and read-only
                // entries are skipped.
                if (f.fileId <= 0 || f.isSystemFile()) break process;
                if (f.isReadOnly()) continue;
                MainActivity activity = getMainActivity();
                if (activity == null) break process;
                FrepSession historyDb = activity.getDatabase();
                if (historyDb == null || !historyDb.ensureOpen(500)) {
                    if (conti) activity.showMessage(R.string.err_interrupted, 0, 0);
                    break process;
                }
                historyDb.beginTransaction();
                CursorModel source = historyDb.loadMemSequenceChecked(f.fileId, false);
                if (source == null || source.rows.size() <= 0) {
                    historyDb.endTransaction();
                    historyDb.endOperation();
                    if (conti) showErrorToast(0, activity);
                    break process;
                }
                StrokeGroup group = new StrokeGroup();
                ArrayList<SearchEntry> records = new ArrayList<>();
                // Basic rows with a buffer are copied with id 0 and gather into a batch. A row of
                // type 0 or 3 converts and saves the batch and moves it into the group. Every
                // other row is copied into the group unchanged.
                for (int i = 0, size = source.rows.size(); i < size; i++) {
                    SearchEntry r1 = source.getRow(i);
                    if (r1 == null) continue;
                    if (r1.isBasic()) {
                        RecordTable.IdRange xd1 = r1.extraInfo;
                        if (xd1 != null && xd1.buf != null) {
                            SearchEntry nr = new SearchEntry(r1);
                            nr.id = 0;
                            nr.updatedAt = 0; // new ID
                            (nr.extraInfo = new RecordTable.IdRange(r1.extraInfo)).id = 0;
                            records.add(nr);
                            if (r1.type != 0 && r1.type != 3) continue;
                            int errorCode = applyConvertedBytes(records, buildConverter(records, matcher, config));
                            if (errorCode != 0) {
                                historyDb.endTransaction();
                                historyDb.endOperation();
                                if (conti) activity.showMessage(errorCode, 0, 0);
                                break process;
                            }
                            if (saveRecords(historyDb, records)) {
                                for (SearchEntry r2 : records) {
                                    group.addRow(r2);
                                }
                                records.clear();
                                continue;
                            }
                            historyDb.endTransaction();
                            historyDb.endOperation();
                            if (conti) showErrorToast(1, activity);
                            break process;
                        }
                    }
                    group.addRow(new SearchEntry(r1));
                }
                // The source's fields are snapshotted so the new entry copies them. It gets flag
                // 0x1000000 and the current time as its modified time, and keeps the source's
                // order.
                long orig_image_id = f.startPos;
                String orig_name = f.name;
                String orig_pkg_name = f.packageName;
                String orig_pkg_class = f.className;
                String orig_caption = f.intent;
                int orig_flags = f.flags;
                int orig_enactment = f.skip;
                int orig_position = f.repeat;
                int orig_view_mode = f.attributes;
                int orig_play_count = f.count;
                int orig_step_count = f.totalTime;
                long orig_date = f.created;
                long orig_last_played = f.lastUsed;
                int orig_tag_color = f.color;
                int orig_rotation = f.gtrigger;
                String orig_finger_prop1 = f.tag;
                String orig_finger_prop2 = f.vars;

                long new_id = historyDb.insertFinger(orig_flags | 0x1000000, f.order
                        , orig_enactment, orig_position
                        , orig_view_mode, orig_name, orig_pkg_class, orig_pkg_name
                        , orig_caption, orig_image_id, orig_play_count, orig_step_count
                        , orig_tag_color, orig_date
                        , System.currentTimeMillis()
                        , orig_last_played, orig_rotation
                        , orig_finger_prop1, orig_finger_prop2);
                if (new_id <= 0) {
                    historyDb.endTransaction();
                    historyDb.endOperation();
                    if (conti) showErrorToast(2, activity);
                    break process;
                }
                // The group is tied to the new entry's id before it is inserted.
                group.cursorId = new_id;
                if (historyDb.insertMemSequence(group) > 0) {
                    historyDb.commitTransaction();
                    historyDb.endTransaction();
                    historyDb.endOperation();
                    // After the commit, the activity is told that the source's id was replaced.
                    activity.onFingerReplaced(f.fileId);
                    continue;
                }
                historyDb.endTransaction();
                historyDb.endOperation();
                if (conti) showErrorToast(3, activity);
            }
            lastAppName = f.name != null ? f.name : "";
        }
        mainActivity = getMainActivity();
        // Without conti, a single failure message names the last entry that did not finish; the
        // list is reloaded in either case.
        if (!conti && lastAppName != null)
            mainActivity.showMessage(getString(R.string.err_failure, lastAppName), 0, 0);
        mainActivity.reloadFingers();
    }

    /**
     * Places the banner and lifts the FAB above it. At 480dp width or more the banner is centered,
     * otherwise left aligned. On screens under 392dp with a visible banner, the FAB's bottom
     * margin becomes 50dp; otherwise it equals its right margin. Example: 1080px at density 2.75
     * is about 392.7dp, so no lift.
     */
    public final void updateFabMargins() {
        if (bannerContainer == null || getContext() == null) return;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int fabWidth = 0;
        boolean wide = false;
        if (metrics != null) {
            float dp = metrics.widthPixels / metrics.density;
            wide = dp >= 480.f;
            if (bannerContainer.getVisibility() == View.VISIBLE && !(dp >= 392.f)) {
                fabWidth = (int) (metrics.density * 50.f);
            }
        }
        CoordinatorLayout.LayoutParams cp = (CoordinatorLayout.LayoutParams) bannerContainer.getLayoutParams();
        cp.gravity = (wide ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT) | Gravity.BOTTOM;
        bannerContainer.setLayoutParams(cp);

        ViewGroup.MarginLayoutParams lp = (CoordinatorLayout.LayoutParams) actionFab.getLayoutParams();
        lp.bottomMargin = fabWidth <= 0 ? lp.rightMargin : fabWidth;
        actionFab.setLayoutParams(lp);
    }

    /** A popup closed without a choice leaves the list as it is. */
    @Override
    public final void onDismissed() {
    }

    /**
     * Handles choices from every popup. The owner is taken from pendingFinger and cleared, then
     * stored again only by the submenus. Most actions apply to the checked entries when any exist,
     * and to the owner otherwise.
     */
    @Override
    public final boolean onMenuItemSelected(View anchor, int itemId, CharSequence caption, boolean groupCount) {
        ActionItem menuOwner = pendingFinger;
        pendingFinger = null;
        if (itemId == R.id.menu_delete_confirm) {
            if (adapter.countSelected() <= 0 && menuOwner != null) {
                ArrayList<ActionItem> delete_list = new ArrayList<>();
                delete_list.add(menuOwner);
                confirmDelete(delete_list, false);
            } else {
                confirmDelete(adapter.getSelected(), true);
            }
            return true;
        } else if (itemId == R.id.menu_change_sort) {
            if (anchor != null && anchor instanceof ItemFingerView) {
                MainActivity mainActivity = getMainActivity();
                ActionItem f = ((ItemFingerView) anchor).getFinger();
                // Nothing happens when the activity or the entry is missing.
                if (mainActivity == null || f == null) {

                } else if (!mainActivity.unlimited && mainActivity.fingers.size() >= (
                        mainActivity.unlimited ? 9999 : 3)) {
                    mainActivity.showMessage(R.string.err_over_record_limit, 0, R.color.text_warning);
                } else if (AppSettings.disableNodelete) {
                    createFinger(f);
                } else {
                    LinearLayout message = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.dv_text_message, null);
                    TextView description = message.findViewById(R.id.dialogDescription);
                    if (description != null) {
                        description.setText(R.string.msg_create_event1);
                    }
                    TextView text = message.findViewById(R.id.dialogMessage);
                    if (text != null) {
                        String appName = f.name;
                        text.setText(getString(R.string.msg_create_event2, appName != null ? appName : ""));
                    }
                    CheckBox checkBox = message.findViewById(R.id.dialogCheckBox);
                    if (checkBox != null) {
                        checkBox.setChecked(AppSettings.disableNodelete);
                    }
                    AlertDialog dialog = new AlertDialog.Builder(getMainActivity(), R.style.AlertDialogTheme)
                            .setView(message).setCancelable(true)
                            .setOnCancelListener(new FingerCancelListener(this))
                            .setNegativeButton(R.string.action_cancel, new DialogClickListener4(this))
                            .setPositiveButton(R.string.action_copy, new FingerConfirmListener(this, f, checkBox))
                            .create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialogsAllowed = false;
                    dialog.show();
                    TextView button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (button != null) button.setTextColor(getResources().getColor(R.color.text_warning));
                }
            }
            return true;
        } else if (itemId == R.id.menu_export) {
            if (isBusy()) return true;
            exportRecords();
            return true;
        } else if (itemId == R.id.menu_change_color) {
            pendingFinger = menuOwner;
            // The picker's tag holds the entry when opened from an item view; null makes
            // onItemClick color every checked entry.
            StrTagGridView colorPicker = (StrTagGridView) LayoutInflater.from(getContext()).inflate(R.layout.dv_grid_colors, null);
            colorPicker.setTagAdapter(2);
            if (anchor != null && anchor instanceof ItemFingerView) {
                colorPicker.setTag(((ItemFingerView) anchor).getFinger());
            } else {
                colorPicker.setTag(null);
            }
            colorPicker.setOnItemClickListener(this);
            if (anchor == null) {
                Context context = getContext();
                PopupMenuHelper.showWindowAt(Gravity.BOTTOM | Gravity.RIGHT, 0, itemSpacing, context, colorPicker, null);
            } else {
                PopupMenuHelper.showBelowAnchor(colorPicker, null, anchor, getView());
            }
            return true;
        } else if (itemId == R.id.menu_process_selected) {
            pendingFinger = menuOwner;
            if (anchor == null) {
                PopupMenuHelper.showPopupMenu(getContext(), null, R.menu.menu_finger_marks, null, null, this, itemSpacing, R.drawable.ic_menu_24dp);
            } else {
                PopupMenuHelper.showMenuAnchored(getContext(), anchor, getView(), R.menu.menu_finger_marks, null, false, null, this, 3, R.drawable.ic_menu_24dp);
            }
            return true;
        } else if (itemId == R.id.menu_open_history) {
            pendingFinger = menuOwner;
            if (anchor == null) {
                PopupMenuHelper.showPopupMenu(getContext(), null, R.menu.menu_finger_view, null, null, this, itemSpacing, R.drawable.ic_menu_24dp);
            } else {
                PopupMenuHelper.showMenuAnchored(getContext(), anchor, getView(), R.menu.menu_finger_view, null, false, null, this, 3, R.drawable.ic_menu_24dp);
            }
            return true;
        } else if (itemId == R.id.menu_process_finger) {
            if (adapter.countSelected() <= 0 && menuOwner != null) {
                ArrayList<ActionItem> process_list = new ArrayList<>();
                process_list.add(menuOwner);
                processFingers(process_list, true);
            } else {
                // conti is true only for a single target, so several entries report errors once at
                // the end instead of per step.
                processFingers(adapter.getSelected(), adapter.countSelected() == 1);
            }
            return true;
        } else if (itemId == R.id.menu_change_pin || itemId == R.id.menu_clear_pin) {
            if (adapter.countSelected() <= 0 && menuOwner != null) {
                setPinnedFlag(menuOwner, itemId == R.id.menu_change_pin);
            } else {
                ArrayList<ActionItem> selected = adapter.getSelected();
                boolean pinned = itemId == R.id.menu_change_pin;
                if (selected.size() > 0) for (ActionItem f : selected) {
                    setPinnedFlag(f, pinned);
                }
            }
            // Pin changes go through setPinnedFlag, which skips entries that cannot be pinned; the
            // list is redrawn either way.
            adapter.notifyDataSetChanged();
            return true;
        } else if (itemId == R.id.menu_unmark_selected) {
            adapter.clearSelection(true);
            setSelectionMode(false);
            return true;
        } else if (itemId == R.id.menu_marks_clear || itemId == R.id.menu_saved
                || itemId == R.id.menu_disable_autorun || itemId == R.id.menu_no_color) {
            if (adapter.countSelected() <= 0 && menuOwner != null) {
                setFlagByMenu(menuOwner, itemId);
            } else {
                // Each checked entry gets the same flag change through ConsumerAdapter.
                adapter.getSelected().forEach(new ConsumerAdapter(this, itemId, 0));
            }
            adapter.notifyDataSetChanged();
            return true;
        } else if (itemId == R.id.menu_view_default || itemId == R.id.menu_unsorted
                || itemId == R.id.menu_view_linked || itemId == R.id.menu_view_unlinked
                || itemId == R.id.menu_view_orphan) {
            if (adapter.countSelected() <= 0 && menuOwner != null) {
                setSortMode(menuOwner, itemId);
            } else {
                adapter.getSelected().forEach(new ConsumerAdapter(this, itemId, 1));
            }
            adapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * Confirms a delete. It first warns when other entries refer to the ones being deleted;
     * otherwise, with the no-delete setting on, it disables them through toggleDisabled, else it
     * asks for confirmation. An empty list does nothing.
     */
    public final void confirmDelete(ArrayList<ActionItem> selected, boolean multiple_confirmed) {
        if (selected.size() == 0) return;
        MainActivity mainActivity = getMainActivity();
        if (mainActivity == null) return;

        // Only entries matched by ItemFilter(2) are checked for ids that refer to them, gathered
        // from queryEditIdsForMem within one transaction.
        List<ActionItem> unsafeEntries = (List<ActionItem>) selected.stream()
                .filter(new ItemFilter(2)).collect(Collectors.toList());
        if (unsafeEntries != null && unsafeEntries.size() > 0) {
            TreeSet<Long> unsafeReplayingEntries = new TreeSet<>();
            FrepSession historyDb = mainActivity.getDatabase();
            if (historyDb != null && historyDb.ensureOpen(500)) {
                historyDb.beginTransaction();
                for (ActionItem f : unsafeEntries) {
                    unsafeReplayingEntries.addAll(historyDb.queryEditIdsForMem(f.fileId));
                }
                historyDb.endTransaction();
                historyDb.endOperation();
            }
            // Entries being deleted themselves are no concern
            for (ActionItem f : selected) {
                if (f == null) continue;
                unsafeReplayingEntries.remove(f.fileId);
            }
            if (unsafeReplayingEntries.size() > 0) for (Iterator i = unsafeReplayingEntries.iterator(); i.hasNext(); ) {
                Long cur_id = (Long) i.next();
                // Ids that are null, negative or not present in the activity's list are dropped,
                // so the warning names only real entries.
                if (cur_id == null || cur_id < 0 || mainActivity.findFinger(cur_id) == null) {
                    i.remove();
                }
            }
            if (unsafeReplayingEntries.size() > 0) {
                String message = getText(R.string.msg_warn_replaying_finger) + "\n";
                MainActivity activity = getMainActivity();
                if (activity != null) {
                    int c = 0;
                    for (Long id : unsafeReplayingEntries) {
                        if (id == null || id < 0) continue;
                        ActionItem e = activity.findFinger(id);
                        if (e == null) continue;
                        c++;
                        // At most five names are listed; the sixth adds two dots and stops.
                        // Example: seven referring entries show five names then the dots.
                        if (c > 5) message += "..";
                        else message += " " + e.name;
                        if (c > 5) break;
                    }
                    AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme).setIcon(R.drawable.ic_warning_red_24dp)
                            .setTitle(R.string.action_delete_warning).setMessage(message)
                            .setCancelable(true)
                            .setOnCancelListener(new DialogCancelListener3(this, multiple_confirmed, 0))
                            .setNegativeButton(R.string.action_cancel, new DialogClickListener3(this, multiple_confirmed, 0))
                            .setPositiveButton(R.string.action_delete, new PositiveListener(2, this, selected))
                            .create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialogsAllowed = false;
                    dialog.show();
                    TextView button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (button != null) button.setTextColor(getResources().getColor(R.color.text_font_color));
                }
                // After the warning the method returns; the deletion then continues only through
                // the warning's delete button.
                return;
            }
        }

        if (AppSettings.disableNodelete) {
            toggleDisabled(selected);
            return;
        }

        String message;
        if (selected.size() == 1 && selected.get(0) != null) {
            String appName = selected.get(0).name;
            // One entry puts its name before the single-delete text; several use the plural text.
            message = appName + getText(R.string.msg_delete_single_finger);
        } else {
            message = getText(R.string.msg_delete_fingers).toString();
        }

        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(
                R.layout.dv_text_message, null);
        TextView text = linearLayout.findViewById(R.id.dialogMessage);
        if (text != null) {
            text.setText(message);
        }
        CheckBox checkBox = linearLayout.findViewById(R.id.dialogCheckBox);
        if (checkBox != null) {
            checkBox.setChecked(AppSettings.disableNodelete);
        }
        AlertDialog dialog = new AlertDialog.Builder(mainActivity, R.style.AlertDialogTheme).setView(linearLayout)
                .setCancelable(true)
                .setOnCancelListener(new DialogCancelListener3(this, multiple_confirmed, 1))
                .setNegativeButton(R.string.action_cancel, new DialogClickListener3(this, multiple_confirmed, 1))
                .setPositiveButton(R.string.action_delete, new OnSaveClick(this, selected, checkBox, 3))
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialogsAllowed = false;
        dialog.show();
        TextView button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) button.setTextColor(getResources().getColor(R.color.text_font_color));
    }

    public final void updateAdBanner() {
        MainActivity mainActivity = getMainActivity();
        // Puts the banner into its container and then adjusts the FAB margins, which depend on
        // whether the banner is visible.
        FrameLayout layout = bannerContainer;
        if (layout != null && mainActivity != null) {
            AdController adController = mainActivity.adController;
            if (adController != null) {
                // The view shown where the ad failed to load takes the place of the banner until
                // an ad loads; with neither the container is cleared.
                boolean preferNative = !adController.adLoaded;
                if (preferNative && adController.fallbackView != null || adController.adView != null) {
                    View ad = preferNative && adController.fallbackView != null ? adController.fallbackView : adController.adView;
                    AdController.showView(layout, ad);
                } else {
                    AdController.showView(layout, null);
                }
            }
            // Margins are recomputed after the banner changes, because the FAB lift depends on the
            // banner's visibility.
            updateFabMargins();
            if (bannerContainer != null && bannerContainer.getVisibility() == View.VISIBLE) {
                // With a visible banner, the scroll container inside the empty view is shown.
                View scroll = emptyView.findViewById(R.id.scrollMainContainer);
                if (scroll != null) scroll.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void createEmptyFinger() {
        // Creates and opens an empty entry, with a unique name, a fixed flag set and its creation
        // time. records holds a single null, so saveReplay gets no source item.
        ActionItem file = new ActionItem();
        file.fileId = 0;
        file.order = 0;
        MainActivity mainActivity = getMainActivity();
        if (mainActivity == null) {
            file.name = getString(R.string.name_empty_finger) + "0";
        } else {
            ArrayList<ActionItem> file_list = mainActivity.fingers;
            file.name = Settings2.nextUniqueName(-1, getString(R.string.name_empty_finger), file_list, true);
        }
        file.flags = 22544385;
        file.skip = 1;
        file.created = System.currentTimeMillis();
        file.repeat = 1;
        ArrayList<ActionItem> records = new ArrayList<>();
        if (records.size() == 0) {
            records.add(null);
        }
        long finger_id = ReplayBuilder.saveReplay(file, records, getMainActivity().getDatabase(), getResources());
        if (finger_id > 0) {
            mainActivity = getMainActivity();
            mainActivity.saveFingers(mainActivity.fingers, false);
            getMainActivity().showMessage(R.string.msg_empty_created);
            getMainActivity().reloadFingers();
            openRecord(finger_id, true);
        }
    }

    /**
     * Binds adapter.items, the same list reloadList refills, with one footer always appended.
     * Checked state lives in selectedMap, keyed by entry. View types are 0 for a row, 1 for the
     * footer, 2 for a grid row and 3 for a grid footer.
     */
    public final class FingerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements ItemFingerView.Listener {
        public LayoutInflater inflater = null;
        /**
         * A loaded id of zero or less rebinds everything; otherwise only rows whose startPos
         * equals the loaded id rebind.
         */
        public final BitmapCache.LoadListener refreshListener = new BitmapCache.LoadListener() {
            @Override
            public final void onLoaded(long id, String filename) {
                if (id <= 0) notifyDataSetChanged();
                else for (int i = 0, count = items.size(); i < count; i++) {
                    if (items.get(i) != null && items.get(i).startPos == id) {
                        notifyItemChanged(i);
                    }
                }
            }
        };
        public final ArrayList<ActionItem> items;
        public final HashMap<ActionItem, Boolean> selectedMap;
        public final int thumbWidth;
        public final int cardHeight;
        public final boolean showFooter;
        public boolean selectionMode;
        public boolean useGrid;
        public final int titleWidth;
        public final int subtitleWidth;
        public final int badgeWidth;

        /**
         * Widths are derived from thumbWidth in dp steps. Example: density 2 and thumbWidth 500
         * give title 476, subtitle 470 and badge 386.
         */
        public FingerAdapter(ArrayList<ActionItem> init_items, int thumbWidth, int cardHeight, boolean useGrid) {
            items = init_items;
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            selectedMap = new HashMap<>();
            this.thumbWidth = thumbWidth;
            this.cardHeight = cardHeight;
            showFooter = true;
            selectionMode = false;
            this.useGrid = useGrid;
            double r = getDensity();
            this.titleWidth = thumbWidth - (int) (12.0 * r);
            subtitleWidth = thumbWidth - (int) (15.0 * r);
            badgeWidth = thumbWidth - (int) (r * 57.0);
        }

        /**
         * Only refreshes the item view; holders of other types, such as the footer, are ignored.
         */
        public static void recycleHolder(RecyclerView.ViewHolder holder) {
            if (holder == null || !(holder instanceof FingerViewHolder)) return;
            ItemFingerView item = ((FingerViewHolder) holder).getItemView();
            if (item != null) item.refresh();
        }

        /**
         * Records the check and updates the FAB so its icon and count follow the selection.
         */
        @Override
        public final void onCheckChanged(ItemFingerView finger, boolean selected) {
            selectedMap.put(finger.getFinger(), selected);
            updateFab();
        }

        @Override
        public final void onItemClick(ItemFingerView finger) {
            if (finger == null || finger.getFinger() == null) return;
            if (!finger.isChecked()) {
                // Code 5 for grid cells and 0 for rows is passed to computePosition.
                int code = useGrid ? 5 : 0;
                ActionItem f = finger.getFinger();
                if (f != null) {
                    pendingFinger = f;
                    int pinState;
                    if (f.isSystemFile() && !f.isLinked() && !f.isHidden()) {
                        MainActivity mainActivity = getMainActivity();
                        if (Settings2.SystemSettings.isLogHistoryOn(mainActivity != null ? mainActivity.prefs : null)) {
                            pinState = f.isAlwaysOn() ? 1 : 0;
                        } else {
                            pinState = -1;
                        }
                    } else {
                        pinState = -1;
                    }
                    ArrayList menuItems1 = buildMenuItems(pinState, !f.isHidden(), !f.isReadOnly(), false);
                    ArrayList menuItems2 = buildMenuItems(pinState, !f.isHidden(), !f.isReadOnly(), true);
                    Context context = getContext();
                    View root = getView();
                    if (context != null) {
                        Dialog current = PopupMenuHelper.dialog;
                        if (current == null || !current.isShowing()) {
                            int[] pos = PopupMenuHelper.computePosition(context, finger, root, code);
                            PopupMenuHelper.showMenuWithItems(context, finger, R.menu.menu_finger_item, menuItems1, false, null, menuItems2,
                                    FingerListFragment.this, pos[0], pos[1], pos[2], R.drawable.ic_menu_24dp);
                        }
                    }
                }
            } else {
                finger.setChecked(false);
                if (adapter.countSelected() <= 0) setSelectionMode(false);
            }
        }

        @Override
        public final boolean onItemLongClick(ItemFingerView finger) {
            if (finger == null || finger.getFinger() == null) {
                return false;
            } else if (!finger.isChecked()) {
                if (!selectionMode) {
                    if (!selectionMode) {
                        selectionMode = true;
                        notifyDataSetChanged();
                    }
                    touchHelper.attachToRecyclerView(null);
                }
                finger.setChecked(true);
            } else {
                finger.setChecked(false);
                if (adapter.countSelected() <= 0) setSelectionMode(false);
            }
            return true;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view;
            // Footer views connect their add button to the fragment's onClick; entry views send
            // item events to this adapter and clicks to the fragment.
            if (viewType == 1 || viewType == 3) {
                view = inflater.inflate(viewType == 3 ? R.layout.row_finger_footer_grid :
                        R.layout.row_finger_footer, viewGroup, false);
                FooterViewHolder holder = new FooterViewHolder(view);
                View bt = view != null ? view.findViewById(R.id.footerAdd) : null;
                if (bt != null) bt.setOnClickListener(FingerListFragment.this);
                return holder;
            }
            view = inflater.inflate(viewType == 2 ? R.layout.row_finger_grid : R.layout.row_finger, viewGroup, false);
            ItemFingerView item = (ItemFingerView) view;
            item.setListener(this);
            item.setOnClickListener(FingerListFragment.this);
            return new FingerViewHolder(item);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The footer's add button is hidden in selection mode.
            if (viewHolder instanceof FooterViewHolder) {
                FooterViewHolder footer = (FooterViewHolder) viewHolder;
                boolean selectMode = this.selectionMode;
                View bt = footer.itemView != null ? footer.itemView.findViewById(R.id.footerAdd) : null;
                if (bt != null) bt.setVisibility(selectMode ? View.GONE : View.VISIBLE);
                return;
            }
            ItemFingerView itemView = viewHolder instanceof FingerViewHolder ?
                    ((FingerViewHolder) viewHolder).getItemView() : null;
            MainActivity mainActivity = itemView != null ? getMainActivity() : null;
            if (mainActivity == null) return;
            ActionItem f = items.get(position);
            itemView.setDisplayRotation(mainActivity.rotation);
            itemView.setFinger(f);
            int titleWidth = this.titleWidth;
            int width = this.thumbWidth;
            int fgWidth = this.subtitleWidth;
            int bgWidth = this.badgeWidth;
            itemView.cellWidth = width;
            itemView.titleWidth = titleWidth;
            itemView.subtitleWidth = fgWidth;
            itemView.badgeWidth = bgWidth;
            itemView.setTriggerVisibility(triggerVisibility);
            String label = AppInfoCache.makeKey(f.packageName, f.className);
            Drawable drawable = mainActivity.getAppInfoCache().getIcon(label);
            // getIcon queued a missing icon; the loader runs for it.
            mainActivity.getAppInfoCache().startLoading();
            // Thumbnails load only in list mode. An entry without an image shows the default icon.
            // A cached bitmap is used directly, and a placeholder is shown when the cache has one.
            // Otherwise the view is hidden and the image loads, and refreshListener rebinds the
            // row once it arrives.
            if (!useGrid) {
                int size = cardHeight;
                BitmapCache cache = mainActivity.getBitmapCache();
                if (f.startPos <= 0) itemView.setIconResource(R.drawable.ic_finger_24dp, Math.min(bgWidth, fgWidth), size);
                else {
                    String b_key = BitmapCache.buildKeyForId(width, width, f.startPos, true);
                    DecodedImage scaled = cache.get(b_key);
                    if (scaled != null && scaled.bitmap != null) {
                        itemView.setThumbnail(scaled.bitmap, size);
                    } else {
                        int placeHolder = cache.getPlaceholder(b_key);
                        if (placeHolder != 0) itemView.setIconResource(placeHolder, Math.min(bgWidth, fgWidth), size);
                        else {
                            if (itemView.thumbnailView != null) itemView.thumbnailView.setVisibility(View.INVISIBLE);
                            BitmapCache.LoadListener listener = this.refreshListener;
                            FrepSession db = mainActivity.getDatabase();
                            cache.load(b_key, listener, db, f.startPos, true, thumbWidth, thumbWidth);
                        }
                    }
                }
            }
            Boolean isSelected = selectedMap.get(f);
            itemView.setMenuVisibility(true);
            itemView.selectionMode = selectionMode;
            itemView.setInitialCheckState(isSelected != null ? isSelected : false);
            itemView.appIcon = drawable;
            itemView.refresh();
        }

        @Override
        public final int getItemViewType(int position) {
            // The footer is always the last position, after every entry.
            if (showFooter && position == getItemCount() - 1)
                return useGrid ? 3 : 1;
            return useGrid ? 2 : 0;
        }

        @Override
        public final int getItemCount() {
            // The count includes the footer, so entries sit at positions 0 to size minus 1 and the
            // footer at size.
            return items.size() + (showFooter ? 1 : 0);
        }

        /**
         * Without notify, only the map is cleared; reloadList relies on that and notifies the
         * adapter itself afterwards.
         */
        public final void clearSelection(boolean notify) {
            if (selectedMap != null) selectedMap.clear();
            if (notify) {
                notifyDataSetChanged();
                setSelectionMode(false);
            }
        }

        /**
         * Entries with a fileId of 0 or less never count, even when marked in selectedMap.
         */
        public final int countSelected() {
            boolean selected;
            int count = 0;
            for (int i = 0, size = items.size(); i < size; i++) {
                ActionItem f = items.get(i);
                if (f.fileId <= 0) continue;
                Boolean b = selectedMap.get(f);
                selected = b != null && b;
                if (selected) count++;
            }
            return count;
        }

        /**
         * Returns the checked entries in list order, skipping those with a fileId of 0 or less.
         */
        public final ArrayList<ActionItem> getSelected() {
            ArrayList<ActionItem> selectedItems = new ArrayList<>();
            for (int i = 0, size = items.size(); i < size; i++) {
                ActionItem f = items.get(i);
                if (f.fileId <= 0) continue;
                Boolean b = selectedMap.get(f);
                boolean selected = b != null && b;
                if (selected) selectedItems.add(f);
            }
            return selectedItems;
        }
    }

    public final class FingerViewHolder extends RecyclerView.ViewHolder {
        /**
         * Returns the item view, or null when the holder wraps another view type.
         */
        public final ItemFingerView getItemView() {
            if (itemView instanceof ItemFingerView)
                return (ItemFingerView) itemView;
            return null;
        }

        public FingerViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holds the footer row, which has no entry behind it.
     */
    public final class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View view) {
            super(view);
        }
    }
}
