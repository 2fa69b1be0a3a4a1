package com.welralio.secondfrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The action panel (issue 10), from the app's start: a new macro flow, its step editor, a step
 * added or selected, its editor in the panel, the edit stored when the user leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionPanelTest {

    MainActivity activity;

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        View v = activity.findViewById(id);
        assertNotNull(activity.getResources().getResourceEntryName(id), v);
        assertTrue(v.performClick());
        idle();
    }

    MacroFlowFragment flow() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MacroFlowFragment) return (MacroFlowFragment) f;
        }
        return null;
    }

    /** Starts the app, makes a macro flow, opens its step editor and adds a step with the panel's button. */
    ActionMenuFragment addStep(int addButton) {
        FrepSession.instance = null; // a new database for each test's app
        PopupMenuHelper.dialog = null;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.welralio.secondfrep/.FingerAccService");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        click(R.id.emptyAddFile);
        click(R.id.sff_add);
        click(addButton);
        return flow().functionPanel;
    }

    /** The OK of the dialog shown last. */
    void answer(int which) {
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getButton(which).performClick());
        idle();
    }

    /** Picks the row of that title in the popup menu shown. */
    void pick(CharSequence title) {
        final ViewGroup content = PopupMenuHelper.dialog.findViewById(android.R.id.content);
        final ListView list = (ListView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.toString().equals(String.valueOf(((MenuSupport.MenuItemData) list.getItemAtPosition(i)).title))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    /** Back until the list shows, then the macro's steps as stored; the step of that type. */
    ControlTable.Control leaveAndLoad(int type) {
        return leaveAndLoadStep(type).action;
    }

    AppEntry leaveAndLoadStep(int type) {
        final long fid = flow().fid;
        while (flow() != null) {
            activity.onBackPressed();
            idle();
        }
        final FrepSession db = activity.getDatabase();
        assertTrue(db.ensureOpen(500));
        final ItemList list = db.loadFunctionSequence(fid, false);
        db.endOperation();
        for (AppEntry e : list) {
            if (e.action != null && e.action.type == type) return e;
        }
        throw new AssertionError("no step of type " + type);
    }

    @Test
    public void keyStepTakesTheKeyTapped() {
        final ActionMenuFragment panel = addStep(R.id.amf_add_key);
        final GridView grid = panel.editorView.findViewById(R.id.key_grid);
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        idle();
        assertEquals(KeyEvent.KEYCODE_HOME, leaveAndLoad(7).reservedInt);
    }

    @Test
    public void variableStepTakesTheLineTyped() {
        final ActionMenuFragment panel = addStep(R.id.amf_add_variable);
        panel.editorView.findViewById(R.id.var_add).performClick();
        final DVVarContent body = ((UnitEditorControl) panel.editorView).varContentView;
        body.nameView.setText("v2");
        body.primaryTarget.setText("5");
        body.opView.setText("+");
        body.secondaryTarget.setText("v1");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("v1=num:0\nv2=num:5 + v1", leaveAndLoad(14).content);
    }

    @Test
    public void switchStepTakesItsConditionAndIndices() {
        final ActionMenuFragment panel = addStep(R.id.amf_add_switch);
        panel.editorView.findViewById(R.id.switch_line).performClick();
        final DVVarContent body = ((UnitEditorControl) panel.editorView).varContentView;
        body.primaryTarget.setText("v1");
        body.opView.setText(">");
        body.secondaryTarget.setText("2");
        answer(DialogInterface.BUTTON_POSITIVE);
        final EditText indices = panel.editorView.findViewById(R.id.switch_indices);
        indices.requestFocus();
        indices.setText("1");
        indices.clearFocus();
        final AppEntry step = leaveAndLoadStep(18);
        assertEquals("num:v1 > 2", step.action.content);
        assertEquals("1", step.indexCsv);
    }

    /** A step of the list tapped opens in the panel; its seconds field sets the wait. */
    @Test
    public void selectedWaitStepTakesTheSecondsTyped() {
        addStep(R.id.amf_add_wait);
        final androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.sff_list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        final ActionMenuFragment panel = flow().functionPanel;
        assertEquals(0, panel.item.orderKey);
        final EditText seconds = panel.editorView.findViewById(R.id.EditSec);
        assertEquals("5.0", seconds.getText().toString());
        panel.editorView.findViewById(R.id.ViewSecSettings).performClick();
        seconds.setText("2.5");
        panel.editorView.findViewById(R.id.ViewSecSettings).performClick();
        idle();
        assertEquals(2500, leaveAndLoad(0).timeout);
    }
}
