package com.welralio.secondfrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The macro editor, driven from the app's start: a macro opened from the list, its app
 * and settings changed, saved when the editor pauses and shown again on reopening; the preview
 * played; the initial variables set. StepEditorTest uses its set-up and helpers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    MainActivity act;
    /** Two swipes 200 ms apart in one recording. */
    static final int[][] TWO_SWIPES = {{0, 3, 47, 0}, {0, 3, 57, 5}, {0, 3, 53, 500}, {0, 3, 54, 1000}, {0, 0, 0, 0},
            {20, 3, 53, 600}, {0, 0, 0, 0}, {20, 3, 57, -1}, {0, 0, 0, 0},
            {200, 3, 57, 6}, {0, 3, 53, 500}, {0, 3, 54, 1000}, {0, 0, 0, 0},
            {20, 3, 53, 600}, {0, 0, 0, 0}, {20, 3, 57, -1}, {0, 0, 0, 0}};
    /** A macro flow of two recorded macros: "first" (two swipes) and "second" (one). */
    long flowId;
    long firstId;

    @Before
    public void setUp() {
        if (FrepSession.instance != null) FrepSession.instance.close();
        FrepSession.instance = null;
        PopupMenuHelper.dialog = null;
        AppSettings.confirmDelete = true;
        FrepSession db = FrepSession.getInstance(RuntimeEnvironment.getApplication(), null);
        assertTrue(db.ensureOpen(500));
        ArrayList<ActionItem> sources = new ArrayList<>();
        sources.add(EngineTest.storeRecording(db, "first", EngineTest.recordedStep(TWO_SWIPES)));
        sources.add(EngineTest.storeRecording(db, "second", EngineTest.recordedStep(EngineTest.SWIPE)));
        db.endOperation();
        firstId = sources.get(0).fileId;
        ActionItem flow = new ActionItem(0);
        flow.name = "flow";
        flow.flags = 0x180000;
        flow.vars = "n=num:1";
        flowId = ReplayBuilder.saveReplay(flow, sources, db, RuntimeEnvironment.getApplication().getResources());
        // the user has turned the app's accessibility service on
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.welralio.secondfrep/.FingerAccService");
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    /** Taps the macro in the list; returns its editor. */
    MacroFlowFragment open(long id) {
        RecyclerView list = act.findViewById(R.id.fingerRecyclerView);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (v instanceof ItemFingerView && ((ItemFingerView) v).getFinger().fileId == id) v.performClick();
        }
        idle();
        return (MacroFlowFragment) act.getCurrentSection();
    }

    MacroFlowFragment open() {
        return open(flowId);
    }

    static View pane(MacroFlowFragment editor) {
        return editor.getChildFragmentManager().findFragmentByTag("maf_setting").getView();
    }

    static void click(View root, int id) {
        View v = root.findViewById(id);
        assertEquals("shown: " + v, View.VISIBLE, v.getVisibility());
        v.performClick();
        idle();
    }

    /** Taps the cell of a grid or list that shows item. */
    static void pick(AdapterView<?> grid, Object item) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (item.equals(grid.getAdapter().getItem(i))) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                idle();
                return;
            }
        }
        fail("no " + item);
    }

    /** Taps an item of the popup menu that shows. */
    static void popup(int menuId) {
        ViewGroup items = PopupMenuHelper.dialog.findViewById(R.id.popup_menu_wrapper);
        for (int i = 0; i < items.getChildCount(); i++) {
            View v = items.getChildAt(i);
            if (v instanceof StrMenuItemView && ((StrMenuItemView) v).getMenuId() == menuId) {
                v.performClick();
                idle();
                return;
            }
        }
        fail("no menu item " + menuId);
    }

    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T> T inDialog(Class<T> type) {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type);
    }

    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    String message() {
        return ((TextView) act.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    ActionItem stored(long id) {
        FrepSession db = act.getDatabase();
        assertTrue(db.ensureOpen(500));
        ActionItem f = db.loadFinger(id);
        db.endOperation();
        return f;
    }

    /** Back until the list shows again. */
    void close() {
        for (int i = 0; i < 5 && act.getCurrentSection() instanceof MacroFlowFragment; i++) {
            act.onBackPressed();
            idle();
        }
        assertTrue(act.getCurrentSection() instanceof FingerListFragment);
    }

    // --- the jobs

    @Test
    public void opensAMacroFromTheList() {
        MacroFlowFragment editor = open();
        assertEquals(flowId, editor.currentEntry.fileId);
        assertEquals("flow", act.getSupportActionBar().getSubtitle());
        assertEquals(act.getString(R.string.info_entry_classtype_empty_1), text(pane(editor), R.id.text_fragment_editor_group_app));
        assertNotNull(editor.previewFragment.getTrackView().replayer);
        assertFalse(act.isFinishing());
    }

    @Test
    public void changesItsApp() throws Exception {
        View v = pane(open());
        click(v, R.id.button_list_application);
        AdapterView<?> grid = v.findViewById(R.id.layout_fragment_app_grid);
        pick(grid, "#none");
        assertEquals(act.getString(R.string.info_entry_classtype_empty_1), text(v, R.id.text_fragment_editor_group_app));
        pick(grid, "#anyapp");
        assertEquals(act.getString(R.string.type_1_message_otherapp), text(v, R.id.text_fragment_editor_group_app));
        // the apps of the recent macros
        pick(grid, "@pkg.second");
        assertEquals("pkg.second", text(v, R.id.text_fragment_editor_group_app));
        // another from the app selector
        pick(grid, "#other");
        final StrAppSelectorView selector = inDialog(StrAppSelectorView.class);
        // the app is picked once the cache's thread has loaded the selector's labels
        PlayerTest.await(() -> !selector.cache.loading);
        pick(selector.listView, "@com.welralio.secondfrep");
        assertEquals("SecondFrep", text(v, R.id.text_fragment_editor_group_app));
        close();
        ActionItem f = stored(flowId);
        assertEquals("com.welralio.secondfrep", f.packageName);
        assertEquals(3, f.flags & 3);
        assertEquals("SecondFrep", text(pane(open()), R.id.text_fragment_editor_group_app));
    }

    @Test
    public void changesItsSettingsSavedOnPauseAndShownAgain() throws Exception {
        // the always-on switch shows while the player runs
        ShadowSettings.setCanDrawOverlays(true);
        EntryPointsTest.startFromTheMenu(act);
        MacroFlowFragment editor = open();
        View v = pane(editor);
        click(v, R.id.button_list_application);
        pick((AdapterView<?>) v.findViewById(R.id.layout_fragment_app_grid), "#anyapp");
        // the count bar: start mode, no limit, then 5 typed in
        click(v, R.id.button_editor_count_spinner);
        click(v, R.id.layout_fragment_editor_start_mode);
        click(v, R.id.button_editor_count_infinite);
        assertEquals(-1, editor.currentEntry.count);
        click(v, R.id.button_editor_count_edit);
        ((EditText) v.findViewById(R.id.field_editor_count)).setText("5");
        click(v, R.id.button_editor_count);
        // type, colour tag, group
        click(v, R.id.text_fragment_editor_type);
        pick((AdapterView<?>) v.findViewById(R.id.layout_fragment_sort_grid), 4);
        click(v, R.id.image_fragment_editor_group_tag);
        pick((AdapterView<?>) v.findViewById(R.id.layout_fragment_tag_grid), StrTagGridView.TAG_COLORS[3]);
        click(v, R.id.button_editor_group_edit);
        ((EditText) v.findViewById(R.id.field_editor_group)).setText("work");
        click(v, R.id.button_editor_group_edit);
        // tilt on, its mode from the long-press menu; screen mode from its menu
        click(v, R.id.layout_fragment_editor_custom_window);
        v.findViewById(R.id.layout_fragment_editor_custom_window).performLongClick();
        idle();
        popup(R.id.menu_item_bar_vertical);
        click(v, R.id.button_scr_bar);
        popup(R.id.menu_item_screenmode_mono);
        // pixel mode, reverse, always on, notification and its condition
        click(v, R.id.button_fg_bar_decoration);
        click(v, R.id.button_fg_vertical_reverse);
        click(v, R.id.button_fg_bar_enabled);
        click(v, R.id.field_editor_notice);
        click(v, R.id.button_editor_notice);
        close();

        ActionItem f = stored(flowId);
        assertEquals(5, f.count);
        assertEquals(2, f.skip);
        assertEquals(4, ActionItem.getType(f));
        assertEquals(StrTagGridView.TAG_COLORS[3], f.color);
        assertEquals("work", f.tag);
        assertEquals(0x5000, f.flags & 0x7000);
        assertEquals(256, f.getScreenMode());
        assertEquals(16, f.attributes & 0x30);
        assertEquals(0x800, f.flags & 0x800);
        assertTrue(f.isAlwaysOn());
        assertEquals(0x280, f.flags & 0x6c0);

        v = pane(open());
        assertEquals("5", text(v, R.id.field_editor_count));
        assertEquals("work", text(v, R.id.field_editor_group));
        assertEquals(act.getString(R.string.info_entry_type_4), text(v, R.id.text_fragment_editor_type));
        assertEquals(act.getString(R.string.info_entry_tilt_status, 180), text(v, R.id.text_fragment_editor_attitude));
        assertEquals(act.getString(R.string.info_entry_screenmode_full), text(v, R.id.text_fragment_editor_mode));
        assertEquals(act.getString(R.string.info_entry_pixelmode_0), text(v, R.id.button_fg_bar_decoration));
        assertTrue(((CompoundButton) v.findViewById(R.id.button_fg_vertical_reverse)).isChecked());
        assertTrue(((CompoundButton) v.findViewById(R.id.button_fg_bar_enabled)).isChecked());
        assertEquals(act.getString(R.string.info_entry_notify_alert), text(v, R.id.field_editor_notice));
        assertEquals(act.getString(R.string.info_entry_notify_condition_noerror), text(v, R.id.button_editor_notice));
    }

    @Test
    public void playsThePreviewOfItsSteps() throws InterruptedException {
        MAPartsTrackAnimView track = open().previewFragment.getTrackView();
        Bitmap trace = track.scaledBitmap.bitmap;
        assertEquals(0, drawn(trace));
        long now = SystemClock.uptimeMillis();
        track.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        track.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(track.animating);
        // frames come every 33 ms until the steps are drawn; playback follows the wall clock
        for (int i = 0; i < 300 && track.animating; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        }
        assertFalse(track.animating);
        assertTrue(track.replayer.finished);
        assertTrue(drawn(trace) > 100);
    }

    static int drawn(Bitmap b) {
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                if (b.getPixel(x, y) != 0) n++;
            }
        }
        return n;
    }

    @Test
    public void setsTheInitialVariables() {
        MacroFlowFragment editor = open();
        click(pane(editor), R.id.text_fragment_editor_state);
        click(editor.getChildFragmentManager().findFragmentByTag("maf_sequence").getView(), R.id.sff_vars);
        DVInitVar vars = inDialog(DVInitVar.class);
        assertEquals(1, vars.rows.size());
        assertEquals("n=num:1", vars.rows.get(0).getText().toString());
        vars.rows.get(0).setText("n=num:7");
        answer(DialogInterface.BUTTON_POSITIVE);
        close();
        assertEquals("n=num:7", stored(flowId).vars);
    }

    // --- the rules they rest on

    @Test
    public void aRecordedMacroIsTurnedIntoANewMacroFlowForTheStepEditor() {
        MacroFlowFragment editor = open(firstId);
        click(pane(editor), R.id.text_fragment_editor_state);
        // the list opens the new flow, whose one step plays the recording
        MacroFlowFragment flow = (MacroFlowFragment) act.getCurrentSection();
        assertNotEquals(firstId, flow.currentEntry.fileId);
        assertTrue(flow.currentEntry.isMacroFlow());
        SecondFrepFragment steps = (SecondFrepFragment) flow.getChildFragmentManager().findFragmentByTag("maf_sequence");
        assertEquals(1, steps.listAdapter.rows.size());
        assertEquals("first", steps.listAdapter.rows.get(0).title);
        assertEquals(4, act.fingers.size());
    }

    @Test
    public void revertDropsTheUnsavedChanges() {
        MacroFlowFragment editor = open();
        View v = pane(editor);
        click(v, R.id.button_editor_count_spinner);
        click(v, R.id.button_editor_count_infinite);
        shadowOf(act).clickMenuItem(2);
        idle();
        assertEquals("1", text(v, R.id.field_editor_count));
        close();
        assertEquals(0, stored(flowId).count);
    }

    @Test
    public void theCountFieldTakesZeroAsOnceAndEmptyAsNoLimit() {
        MacroFlowFragment editor = open();
        View v = pane(editor);
        EditText count = v.findViewById(R.id.field_editor_count);
        click(v, R.id.button_editor_count_spinner);
        click(v, R.id.button_editor_count_edit);
        count.setText("0");
        click(v, R.id.button_editor_count);
        assertEquals(1, editor.currentEntry.count);
        click(v, R.id.button_editor_count_edit);
        count.setText("");
        click(v, R.id.button_editor_count);
        assertEquals(-1, editor.currentEntry.count);
    }

    @Test
    public void theAlwaysOnSwitchWaitsForTheService() {
        Settings.Secure.putString(act.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        act.refreshStatus();
        View v = pane(open());
        click(v, R.id.button_list_application);
        pick((AdapterView<?>) v.findViewById(R.id.layout_fragment_app_grid), "#anyapp");
        assertEquals(View.GONE, v.findViewById(R.id.button_fg_bar_enabled).getVisibility());
    }
}
