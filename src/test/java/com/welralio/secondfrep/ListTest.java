package com.welralio.secondfrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The macro list from the app's start: each job driven from MainActivity, then the rules
 * the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListTest {
    MainActivity activity;
    ActivityController<MainActivity> controller;

    @Before
    public void reset() {
        FrepSession.instance = null;
        PopupMenuHelper.dialog = null;
        AppSettings.showHistory = false;
        AppSettings.disableNodelete = false;
        AppSettings.dragLocked = false;
        Settings2.SystemSettings.logTraceShot = false;
    }

    /** Starts the app; with the service on the empty list offers its add buttons. */
    MainActivity start(boolean serviceOn) {
        if (serviceOn) {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.welralio.secondfrep/.FingerAccService");
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** The app's database before the start, to store macros in as the recorder does. */
    static FrepSession database() {
        final FrepSession db = FrepSession.getInstance(RuntimeEnvironment.getApplication(), null);
        assertTrue(db.ensureOpen(500));
        return db;
    }

    /** A recorded macro of one swipe, with the picture image (or -1). */
    static long storeMacro(FrepSession db, String name, long image) {
        final long id = db.insertFinger(0, 0, 0, 1, 0, name, "cls." + name, "pkg." + name, "", image,
                0, 0, 0, 1000L, 0, 0, 0, "", "");
        final StrokeGroup group = new StrokeGroup();
        group.cursorId = id;
        group.addRow(EngineTest.recordedStep(EngineTest.SWIPE));
        assertTrue(db.saveSequenceItems(group));
        assertTrue(db.saveMemSequence(id, group) > 0);
        return id;
    }

    /**
     * A stored 40x30 picture: PNG bytes in its row, or with inFile a screenshot turned a quarter
     * in a JPEG file, flagged as ReplayBuilder stores a non-PNG shot.
     */
    static long storeImage(FrepSession db, boolean inFile) throws Exception {
        final Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(inFile ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, bytes);
        if (inFile) {
            final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes.toByteArray());
            }
            return db.importScreenshot(file.getAbsolutePath(), false, 1, 1, 0);
        }
        final Selections.AppRef ref = new Selections.AppRef();
        ref.width = 40;
        ref.height = 30;
        ref.setData(1, bytes.toByteArray());
        return db.saveImage(ref, false);
    }

    /** Starts with the named recorded macros stored. */
    MainActivity startWith(String... names) {
        final FrepSession db = database();
        for (String name : names) storeMacro(db, name, -1);
        db.endOperation();
        return start(true);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the list's background threads and runs what they post. */
    void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(40);
            idle();
        }
    }

    FingerListFragment list() {
        return (FingerListFragment) activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.section_list));
    }

    /** Lays the window out as a 1080x1920 screen, so the list has its rows. */
    RecyclerView rows() {
        final View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return list().recyclerView;
    }

    ItemFingerView row(int position) {
        return (ItemFingerView) rows().findViewHolderForAdapterPosition(position).itemView;
    }

    String message() {
        final TextView text = activity.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text.getText().toString();
    }

    /** Picks an entry of the list's options menu. */
    void option(int id) {
        list().onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /** Clicks the row or header button of the open popup menu with that id. */
    void clickMenu(int id) {
        final ViewGroup rows = PopupMenuHelper.dialog.findViewById(R.id.popup_menu_wrapper);
        final View button = rows.findViewWithTag(Integer.valueOf(id));
        if (button != null) {
            button.performClick();
            idle();
            return;
        }
        for (int i = 0; i < rows.getChildCount(); i++) {
            final View row = rows.getChildAt(i);
            if (row instanceof StrMenuItemView && ((StrMenuItemView) row).getMenuId() == id) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no menu row " + id);
    }

    /** Presses a button of the dialog shown last. */
    void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Back from the editor that a new macro opens (its step editor first). */
    void back() {
        for (int i = 0; i < 3 && !(activity.getCurrentSection() instanceof FingerListFragment); i++) {
            activity.onBackPressed();
            idle();
        }
    }

    /** The settings' sub-screen on show. */
    PreferenceFragmentCompat settingsScreen() {
        return (PreferenceFragmentCompat) ((SecondFrepSettingsFragment) activity.getCurrentSection())
                .getChildFragmentManager().findFragmentById(R.id.settings_prefs);
    }

    /** The stored value of a column of one macro. */
    static long column(String column, long id) {
        final Cursor c = FrepSession.instance.database.rawQuery("SELECT " + column + " FROM finger WHERE _id=?",
                new String[]{String.valueOf(id)});
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    static int count(String table) {
        final Cursor c = FrepSession.instance.database.rawQuery("SELECT COUNT(*) FROM " + table, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void opensOnTheListWithItsHelp() {
        start(false);
        final FingerListFragment list = list();
        assertNotNull(list);
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
        assertEquals(View.VISIBLE, list.emptyView.findViewById(R.id.emptyHelp).getVisibility());
        assertEquals(View.GONE, list.recyclerView.getVisibility());
    }

    @Test
    public void createsFromTheButtonAndTheAddMenuWithinTheFreeLimit() {
        start(true);
        assertEquals(View.VISIBLE, list().emptyView.findViewById(R.id.emptyDescription).getVisibility());
        list().emptyView.findViewById(R.id.emptyAddFile).performClick();
        idle();
        assertTrue(activity.getCurrentSection() instanceof MacroFlowFragment);
        back();
        assertEquals(1, activity.fingers.size());
        rows().findViewById(R.id.footerAdd).performClick();
        clickMenu(R.id.dlg_add_empty);
        back();
        // under a filter of the third tilt mode the new macro takes that mode and keeps its binding
        final FingerFilterBar filter = list().filterBar;
        filter.customMode = true;
        filter.selTypes = 1 | 64;
        filter.setFilterActive(true);
        rows().findViewById(R.id.footerAdd).performClick();
        back();
        assertEquals(3, activity.fingers.size());
        ActionItem tilted = null;
        for (ActionItem f : activity.fingers) if ((f.flags & 0x1000) != 0) tilted = f;
        assertEquals(2, tilted.getOrientation());
        assertEquals(1, tilted.flags & 3);
        assertTrue(filter.matches(tilted, 7));
        assertEquals(3, count("finger"));
        rows().findViewById(R.id.footerAdd).performClick();
        assertEquals(activity.getString(R.string.err_over_record_limit), message());
        assertEquals(3, activity.fingers.size());
    }

    @Test
    public void selectsColoursFlagsAndSortsMacrosAndKeepsThemOnSave() {
        startWith("a", "b");
        assertTrue(row(0).performLongClick());
        row(1).performClick();
        assertEquals(2, list().adapter.countSelected());
        list().actionFab.performClick();
        clickMenu(R.id.menu_change_color);
        final StrTagGridView colours = find(PopupMenuHelper.dialog.getWindow().getDecorView(), StrTagGridView.class);
        colours.performItemClick(colours.getAdapter().getView(2, null, colours), 2, 0);
        idle();
        final int colour = StrTagGridView.TAG_COLORS[1];
        assertEquals(colour, activity.fingers.get(0).color);
        assertEquals(colour, activity.fingers.get(1).color);
        option(3);
        assertFalse(list().adapter.selectionMode);

        row(0).menuButton.performClick();
        clickMenu(R.id.menu_process_selected);
        clickMenu(R.id.menu_saved);
        row(0).menuButton.performClick();
        clickMenu(R.id.menu_open_history);
        clickMenu(R.id.menu_view_linked);
        final ActionItem a = activity.fingers.get(0);
        assertEquals(0x200000, a.flags & 0x200000);
        assertEquals(0x400, a.attributes & 0xf00);
        option(1);
        assertEquals(colour, column("i_color", a.fileId));
        assertEquals(0x200000, column("i_type", a.fileId) & 0x200000);
        assertEquals(0x400, column("i_drive", a.fileId) & 0xf00);
    }

    @Test
    public void pinsAMacroWhenTheHistoryIsLogged() {
        start(true);
        // The switch of the system settings screen
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_prefs_finger));
        idle();
        SettingsTest.click(settingsScreen(), "screen_system");
        SettingsTest.click(settingsScreen(), "sys_logtraceshot");
        back();
        list().emptyView.findViewById(R.id.emptyAddFile).performClick();
        idle();
        back();
        row(0).menuButton.performClick();
        clickMenu(R.id.menu_change_pin);
        assertTrue(activity.fingers.get(0).isAlwaysOn());
        row(0).menuButton.performClick();
        clickMenu(R.id.menu_clear_pin);
        assertFalse(activity.fingers.get(0).isAlwaysOn());
    }

    @Test
    public void reordersByDragging() {
        startWith("a", "b", "c");
        final RecyclerView rows = rows();
        final String first = activity.fingers.get(0).name;
        final View from = row(0);
        final View to = row(2);
        final long t = SystemClock.uptimeMillis();
        final float x = from.getLeft() + from.getWidth() / 2f;
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from.getTop() + 10, 0));
        list().touchHelper.startDrag(rows.getChildViewHolder(from));
        for (int i = 1; i <= 10; i++) {
            final float y = from.getTop() + 10 + (to.getBottom() - from.getTop()) * i / 10f;
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y, 0));
            rows();
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, to.getBottom(), 0));
        idle();
        assertEquals(first, list().adapter.items.get(2).name);
        option(1);
        option(2);
        assertEquals(first, list().adapter.items.get(2).name);
    }

    @Test
    public void deletesAfterTheConfirmationAndTheSave() {
        final long kept = startWithIds("kept", "gone")[0];
        row(1).menuButton.performClick();
        clickMenu(R.id.menu_delete_confirm);
        assertEquals("gone will be deleted.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.msg_disabled_finger, 1), message());
        assertEquals(1, list().adapter.items.size());
        option(2);
        assertEquals(2, list().adapter.items.size());
        row(1).menuButton.performClick();
        clickMenu(R.id.menu_delete_confirm);
        answer(AlertDialog.BUTTON_POSITIVE);
        option(1);
        assertEquals(1, count("finger"));
        assertEquals(kept, column("_id", kept));
    }

    @Test
    public void clearsTheDatabase() throws Exception {
        startWith("a", "b");
        option(6);
        answer(AlertDialog.BUTTON_POSITIVE);
        settle();
        assertEquals(0, count("finger"));
        assertEquals(0, count("memseq"));
        assertEquals(View.VISIBLE, list().emptyView.getVisibility());
        assertEquals(activity.getString(R.string.msg_database_cleared), message());
    }

    @Test
    public void restoresFlaggedScreenshotsWithItsProgress() throws Exception {
        final FrepSession db = database();
        final long shot = storeImage(db, true);
        storeMacro(db, "a", shot);
        db.endOperation();
        start(true);
        option(13);
        controller.pause().resume();
        assertNotNull(list().progressTask);
        assertEquals(activity.getString(R.string.msg_start_progress_thum, 0, 1), message());
        settle();
        assertNull(list().progressTask);
        final Selections.AppRef ref = new Selections.AppRef();
        assertTrue(FrepSession.instance.loadImageWithData(ref, shot));
        assertNull(ref.fileName);
        final Bitmap picture = FrepSession.decodeBitmap(0, 0, ref, false).bitmap;
        assertEquals(30, picture.getWidth());
        assertEquals(40, picture.getHeight());
        // The stored row is no longer flagged: the next return to the list stores nothing.
        controller.pause().resume();
        assertNull(list().progressTask);
    }

    @Test
    public void convertsTheRecordedScriptsOfTheSelectedMacros() {
        final long[] old = startWithIds("a", "b");
        final FrepSession db = FrepSession.instance;
        final long oldMembin = db.loadMemSequenceChecked(old[0], false).getRow(0).extraInfo.id;
        assertTrue(row(0).performLongClick());
        row(1).performClick();
        list().actionFab.performClick();
        clickMenu(R.id.menu_process_finger);
        assertEquals(2, count("finger"));
        assertEquals(-1, column("_id", old[0]));
        assertEquals(-1, column("_id", old[1]));
        final ActionItem copy = activity.fingers.get(0);
        assertEquals("a", copy.name);
        assertEquals("cls.a", copy.className);
        assertEquals("pkg.a", copy.packageName);
        final SearchEntry step = db.loadMemSequenceChecked(copy.fileId, false).getRow(0);
        assertTrue(step.extraInfo.id != oldMembin);
        assertEquals(1, step.extraInfo.type);
    }

    @Test
    public void loadsTheThumbnails() throws Exception {
        final FrepSession db = database();
        storeMacro(db, "a", storeImage(db, false));
        db.endOperation();
        start(true);
        rows();
        settle();
        final ImageView thumbnail = row(0).thumbnailView;
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        assertEquals(40, ((android.graphics.drawable.BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void copiesAfterTheQuestionAndTheFreeLimitRefusesCopiesAndImports() {
        startWith("a", "b");
        row(0).menuButton.performClick();
        clickMenu(R.id.menu_change_sort);
        answer(AlertDialog.BUTTON_POSITIVE);
        back();
        assertEquals(3, count("finger"));
        assertNotNull(activity.findFinger(activity.fingers.get(2).fileId));
        boolean copied = false;
        for (ActionItem f : activity.fingers) copied |= "a+".equals(f.name);
        assertTrue(copied);

        row(0).menuButton.performClick();
        clickMenu(R.id.menu_change_sort);
        assertEquals(activity.getString(R.string.err_over_record_limit), message());
        option(7);
        assertEquals(activity.getString(R.string.err_over_record_limit), message());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(3, count("finger"));
    }

    @Test
    public void backCancelsTheRunningRestoreAndStaysOnTheList() throws Exception {
        final FrepSession db = database();
        storeMacro(db, "a", storeImage(db, true));
        db.endOperation();
        start(true);
        option(13);
        controller.pause().resume();
        final FrepSession.Progress task = list().progressTask;
        activity.onBackPressed();
        assertTrue(task.cancelled);
        assertFalse(activity.isFinishing());
        settle();
        assertTrue(activity.getCurrentSection() instanceof FingerListFragment);
    }

    /** Starts with the named recorded macros stored; returns their ids. */
    long[] startWithIds(String... names) {
        final FrepSession db = database();
        final long[] ids = new long[names.length];
        for (int i = 0; i < names.length; i++) ids[i] = storeMacro(db, names[i], -1);
        db.endOperation();
        start(true);
        return ids;
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
