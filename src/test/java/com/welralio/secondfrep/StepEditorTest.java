package com.welralio.secondfrep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The step editor, driven from the app's start on EditorTest's macro flow ("first" with
 * two swipes, "second" with one): steps added, inserted, deleted, moved and put into a sub-folder;
 * touches scaled and moved; waits changed; the steps saved and shown again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StepEditorTest {
    final EditorTest app = new EditorTest();
    MacroFlowFragment editor;

    @Before
    public void setUp() {
        app.setUp();
    }

    /** Opens the macro flow from the list and its step editor from the settings pane. */
    SecondFrepFragment steps() {
        editor = app.open();
        EditorTest.click(EditorTest.pane(editor), R.id.text_fragment_editor_state);
        SecondFrepFragment f = (SecondFrepFragment) editor.getChildFragmentManager().findFragmentByTag("maf_sequence");
        EditorTest.layout(f.listView);
        return f;
    }

    static ArrayList<String> titles(SecondFrepFragment f) {
        ArrayList<String> list = new ArrayList<>();
        for (AppEntry e : f.listAdapter.rows) list.add(e.title);
        return list;
    }

    static void assertRows(SecondFrepFragment f, String... titles) {
        assertArrayEquals(titles, titles(f).toArray());
    }

    /** Ticks the rows at the positions, after dropping the selection. */
    static void select(SecondFrepFragment f, int... positions) {
        f.clearSelection(true, false, false);
        EditorTest.layout(f.listView);
        for (int p : positions) {
            ((DragListAdapter.Holder) f.listView.findViewHolderForAdapterPosition(p)).check.performClick();
        }
    }

    /** A drag of the row at from to the place of the row at to, as the touch helper does it. */
    static void drag(SecondFrepFragment f, int from, int to) {
        EditorTest.layout(f.listView);
        RecyclerView.ViewHolder a = f.listView.findViewHolderForAdapterPosition(from);
        f.listAdapter.touchCallback.onMove(f.listView, a, f.listView.findViewHolderForAdapterPosition(to));
        f.listAdapter.touchCallback.clearView(f.listView, a);
        EditorTest.idle();
    }

    /** The action panel's button id for a new step after the selection. */
    void add(SecondFrepFragment f, int button) {
        EditorTest.click(f.getView(), R.id.sff_add);
        EditorTest.click(editor.functionPanel.getView(), button);
        editor.hideFunctionPanel();
        EditorTest.idle();
    }

    /** The x of the touches of the step's recorded swipes. */
    static float[] xs(AppEntry step) {
        for (SearchEntry row : step.rows) {
            if (row.extraInfo != null && row.extraInfo.abuf != null) {
                return GestureBuilder.fromBytes(row.extraInfo.abuf).strokes.get(0).strokes.get(0).xs;
            }
        }
        return null;
    }

    // --- the jobs

    @Test
    public void opensTheStepEditorOfAMacro() {
        SecondFrepFragment f = steps();
        assertRows(f, "first", "second");
        EditorTest.layout(f.listView);
        assertEquals("0.3 s", ((DragListAdapter.Holder) f.listView.findViewHolderForAdapterPosition(0)).detail.getText().toString());
        // Back returns to the settings pane
        app.act.onBackPressed();
        EditorTest.idle();
        assertNull(editor.getChildFragmentManager().findFragmentByTag("maf_sequence"));
        assertNotNull(EditorTest.pane(editor));
    }

    @Test
    public void addsInsertsDeletesAndMovesStepsAndMakesASubFolder() {
        SecondFrepFragment f = steps();
        String wait = app.act.getString(R.string.step_type0), key = app.act.getString(R.string.step_type7);
        add(f, R.id.amf_add_wait);
        assertRows(f, "first", "second", wait);
        select(f, 0);
        add(f, R.id.amf_add_key);
        assertRows(f, "first", key, "second", wait);
        select(f, 2);
        EditorTest.click(f.getView(), R.id.sff_delete);
        EditorTest.answer(DialogInterface.BUTTON_POSITIVE);
        assertRows(f, "first", key, wait);
        drag(f, 2, 0);
        assertRows(f, wait, "first", key);
        // a sub-folder of the two last steps takes their place
        select(f, 1, 2);
        EditorTest.click(f.getView(), R.id.sff_folder);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text1)).setText("sub");
        EditorTest.answer(DialogInterface.BUTTON_POSITIVE);
        assertRows(f, wait, "sub");
        assertEquals(8, f.listAdapter.rows.get(1).action.type);
        ActionItem folder = app.act.fingers.get(app.act.fingers.size() - 1);
        assertEquals("sub", folder.name);
        assertEquals(folder.fileId, f.listAdapter.rows.get(1).action.memId);
        FrepSession db = app.act.getDatabase();
        assertTrue(db.ensureOpen(500));
        ItemList inFolder = db.loadFunctionSequence(folder.fileId, false);
        db.endOperation();
        assertEquals(2, inFolder.size());
    }

    @Test
    public void scalesAndMovesTheTouchesOfTheSelectedSteps() {
        SecondFrepFragment f = steps();
        select(f, 0);
        EditorTest.click(f.getView(), R.id.sff_coords);
        DVEditCoords coords = EditorTest.inDialog(DVEditCoords.class);
        // the screen is 320 wide here: half as wide, then 32 (a tenth) to the right
        ((EditText) coords.findViewById(R.id.coords_scale_x)).setText("0.5");
        ((EditText) coords.findViewById(R.id.coords_offset_x)).setText("32");
        EditorTest.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.act.getString(R.string.coords_done), app.message());
        assertRows(f, "first", "second");
        assertArrayEquals(new float[]{0.35f, 0.4f}, xs(f.listAdapter.rows.get(0)), 0.002f);
        assertArrayEquals(new float[]{0.5f, 0.6f, 0.7f}, xs(f.listAdapter.rows.get(1)), 0.002f);
    }

    @Test
    public void changesTheirWaitTimesInOneGo() {
        SecondFrepFragment f = steps();
        select(f, 0);
        EditorTest.click(f.getView(), R.id.sff_wait);
        DVEditWait wait = EditorTest.inDialog(DVEditWait.class);
        ((EditText) wait.findViewById(R.id.wait_value)).setText("0.5");
        ((RadioButton) wait.findViewById(R.id.wait_mode_add)).setChecked(true);
        EditorTest.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.act.getString(R.string.waits_done), app.message());
        // the changed copy follows the original, which stays marked (skipped)
        assertRows(f, "first", "first", "second");
        assertTrue(f.listAdapter.rows.get(0).isMarked());
        RecordTable.IdRange before = f.listAdapter.rows.get(0).rows.get(1).extraInfo, after = f.listAdapter.rows.get(1).rows.get(1).extraInfo;
        // the second touch comes 500 ms later
        assertEquals(before.recTime + 500, after.recTime);
    }

    @Test
    public void savesAndShowsTheChangesWhenOpenedAgain() {
        SecondFrepFragment f = steps();
        add(f, R.id.amf_add_wait);
        drag(f, 2, 0);
        shadowOf(app.act).clickMenuItem(1);
        EditorTest.idle();
        app.close();
        assertRows(steps(), app.act.getString(R.string.step_type0), "first", "second");
    }

    // --- the rules they rest on

    @Test
    public void theSelectionCommandsAskForASelection() {
        SecondFrepFragment f = steps();
        EditorTest.click(f.getView(), R.id.sff_delete);
        assertEquals(app.act.getString(R.string.sff_nothing_selected), app.message());
        assertRows(f, "first", "second");
    }

    @Test
    public void aDropOfOneOfSeveralSelectedStepsMovesThemAllAfterAQuestion() {
        SecondFrepFragment f = steps();
        add(f, R.id.amf_add_wait);
        String wait = app.act.getString(R.string.step_type0);
        select(f, 0, 1);
        drag(f, 0, 2);
        EditorTest.answer(DialogInterface.BUTTON_POSITIVE);
        assertRows(f, wait, "first", "second");
    }

    @Test
    public void aDeleteWithDontAskAgainAsksNoMore() {
        SecondFrepFragment f = steps();
        select(f, 0);
        EditorTest.click(f.getView(), R.id.sff_delete);
        Dialog question = ShadowDialog.getLatestDialog();
        ((CheckBox) question.findViewById(R.id.dialog_check)).setChecked(true);
        EditorTest.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(AppSettings.confirmDelete);
        select(f, 0);
        EditorTest.click(f.getView(), R.id.sff_delete);
        assertSame(question, ShadowDialog.getLatestDialog());
        assertEquals(0, f.listAdapter.rows.size());
        AppSettings.confirmDelete = true;
    }

    @Test
    public void nothingChangesWithoutATransformOrOutsideTheRange() {
        SecondFrepFragment f = steps();
        select(f, 0);
        EditorTest.click(f.getView(), R.id.sff_coords);
        EditorTest.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.act.getString(R.string.coords_no_change), app.message());
        EditorTest.click(f.getView(), R.id.sff_wait);
        DVEditWait wait = EditorTest.inDialog(DVEditWait.class);
        ((EditText) wait.findViewById(R.id.wait_min)).setText("10");
        ((EditText) wait.findViewById(R.id.wait_value)).setText("1");
        EditorTest.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.act.getString(R.string.waits_none), app.message());
        assertArrayEquals(new float[]{0.5f, 0.6f}, xs(f.listAdapter.rows.get(0)), 0.002f);
        assertRows(f, "first", "second");
    }

    @Test
    public void aMacroWithoutStepsIsNotSaved() {
        SecondFrepFragment f = steps();
        AppSettings.confirmDelete = false;
        select(f, 0, 1);
        EditorTest.click(f.getView(), R.id.sff_delete);
        AppSettings.confirmDelete = true;
        shadowOf(app.act).clickMenuItem(1);
        EditorTest.idle();
        assertEquals(app.act.getString(R.string.timing_chart_none), app.message());
        app.close();
        assertRows(steps(), "first", "second");
    }
}
